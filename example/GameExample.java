/*
 * Drives the game's startup under Robolectric and prints what the engine is told. It writes
 * mediation, NewsFlash and image files into a temporary folder, serves them with GameServer and
 * points the libraries' system properties at that server. It then launches MasterPlayerActivity
 * and runs mediation, ad loading and showing, NewsFlash and auth in that order. After each call it
 * idles the main looper until UnityPlayer.messages holds the awaited success or failure name. The
 * shared printed counter makes sure each message is printed once.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.dradavex.googleplay.GooglePlayAuth;
import com.dradavex.host.GameNative;
import com.dradavex.host.GameServer;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the engine's part. It launches the game activity as Android does, serves the game's
 * servers from a folder on 127.0.0.1, calls what a game calls first and prints what the engine is told
 * (UnitySendMessage) and every call into the game's native code.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the next UnityPlayer message to print; print advances it, so repeated calls from
     * waitUntil never print a message twice.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        Path root = Files.createTempDirectory("game-server");
        write(root, "mediation/index.json", ("{\"uaid\":\"ua-example\",\"mediationid\":\"example\",\"mediation\":["
                + "{\"placement\":\"level_end\",\"type\":\"priority\",\"networks\":[{\"name\":\"AmazonAds\",\"rank\":1}]},"
                + "{\"placement\":\"cross_promo\",\"type\":\"priority\",\"networks\":[{\"name\":\"NewsFlash\",\"rank\":1}]}],"
                + "\"networkkeys\":{\"networks\":[{\"name\":\"AmazonAds\",\"appKey\":\"example-key\"},{\"name\":\"NewsFlash\"}]}}").getBytes("UTF-8"));
        write(root, "newsflash", ("[{\"title\":\"Another game\",\"body\":\"Try it\",\"image_url\":\"promo.png\","
                + "\"icon_url\":\"promo.png\",\"advertiser_data\":{\"call_to_action\":\"Play\"}}]").getBytes("UTF-8"));
        write(root, "assets/promo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png")));
        GameServer server = new GameServer(root.toFile());
        System.out.println("server stand-in at " + server.start());
        System.setProperty("bbb.mediation.url", server.url("/mediation/"));
        System.setProperty("bbb.brandedad.url", server.url("/pixel?iu="));
        // NewsFlashConstants reads these properties once, when the class is first used, so they
        // must be set before any NewsFlash call.
        System.setProperty("newsflash.url", server.url("/newsflash"));
        System.setProperty("newsflash.asset.url", server.url("/assets/"));
        System.setProperty("newsflash.reporting.url", server.url("/report"));

        // setup() runs the activity through its launch lifecycle, as Android would on start.
        ActivityController<MasterPlayerActivity> game = Robolectric.buildActivity(MasterPlayerActivity.class).setup();
        System.out.println("launched " + game.get().getLocalClassName());

        // Each step waits for either its success or its failure name, so a failed step still ends
        // the wait and the next step runs.
        BBBMediator.getMediationData("player-1", "platform=android&lang=en", true);
        waitFor("mediationSucceeded", "mediationFailed");
        BBBMediator.loadPlacement("level_end", "");
        waitFor("adDidLoad", "adDidFailLoad");
        BBBMediator.showPlacement("level_end", "", true, false);
        waitFor("adDidDismiss", "adDidFailShow");
        BBBNewsFlash.loadNewsFlash("cross_promo", "");
        waitFor("imageDataDownloadComplete", "newsFlashJsonDataFailed");
        // Auth is awaited by a new entry in GameNative.calls rather than an engine message; the
        // size is taken before the request, so only later calls count.
        int calls = GameNative.calls.size();
        GooglePlayAuth.requestAuthCode(true);
        waitUntil(() -> GameNative.calls.size() > calls);

        // Finishing and then tearing down lets the activity's cleanup run; the idle and print that
        // follow show any messages sent during it.
        game.get().finish();
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        print();
        System.out.println("activity finished: " + game.get().isFinishing());
        server.stop();
    }

    private static void write(Path root, String path, byte[] content) throws Exception {
        // Creates parent folders first, for nested paths such as mediation/index.json.
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), content);
    }

    /** Runs the game until the engine is told one of methods. */
    private void waitFor(String... methods) throws InterruptedException {
        List<String> wanted = Arrays.asList(methods);
        // Only messages added from here on count, so a matching message from an earlier step
        // cannot end this wait at once.
        int from = UnityPlayer.messages.size();
        waitUntil(() -> {
            synchronized (UnityPlayer.messages) {
                // m[1] is the method name, as print shows it in object.method(argument) form.
                return UnityPlayer.messages.stream().skip(from).anyMatch(m -> wanted.contains(m[1]));
            }
        });
    }

    /** Runs the main looper, printing each new message to the engine, until done or 15 s have passed. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout the loop simply ends without an error, and the run carries on to its next
        // step.
        long end = System.currentTimeMillis() + 15000;
        boolean finished = false;
        while (!finished && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread, such as AsyncTask results, before the
            // check; the short sleep lets background work move on.
            shadowOf(Looper.getMainLooper()).idle();
            finished = done.getAsBoolean();
            print();
            Thread.sleep(10);
        }
    }

    private void print() {
        // The size is read on every pass, so messages added while printing are printed too.
        while (printed < UnityPlayer.messages.size()) {
            String[] m = UnityPlayer.messages.get(printed++);
            System.out.println("engine: " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
    }
}
