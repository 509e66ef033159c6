package com.dradavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradavex.host.GameNative;
import com.dradavex.host.GameServer;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the engine's and the system's part in the tests: the server stand-in with the settings
 * pointed at it, the launched game activity, and what the game was told.
 */
public final class GameHost {
    public static GameServer server;
    public static File serverRoot;

    /** Starts the server stand-in on an empty folder and points every server setting at it. */
    public static GameServer startServer() throws IOException {
        serverRoot = Files.createTempDirectory("server").toFile();
        server = new GameServer(serverRoot);
        server.start();
        System.setProperty("bbb.mediation.url", server.url("/mediation/"));
        System.setProperty("bbb.brandedad.url", server.url("/pixel?iu="));
        System.setProperty("newsflash.url", server.url("/newsflash"));
        System.setProperty("newsflash.asset.url", server.url("/assets/"));
        System.setProperty("newsflash.reporting.url", server.url("/report"));
        return server;
    }

    /** Puts a file for the server stand-in to serve at path. */
    public static void serve(String path, byte[] content) throws IOException {
        File file = new File(serverRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    public static void serve(String path, String content) throws IOException {
        serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the game activity as Android does, after forgetting earlier messages and calls. */
    public static ActivityController<MasterPlayerActivity> launch() {
        UnityPlayer.messages.clear();
        GameNative.calls.clear();
        return Robolectric.buildActivity(MasterPlayerActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** The payloads of every message the engine got for method, oldest first. */
    public static List<String> messages(String method) {
        List<String> result = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) result.add(m[2]);
            }
        }
        return result;
    }

    /** Waits for the engine to get a message for method and returns the newest payload, or null. */
    public static String awaitMessage(String method) {
        await(() -> !messages(method).isEmpty());
        List<String> all = messages(method);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
