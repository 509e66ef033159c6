/*
 * Checks PlatformAndroid and VFSTools against Robolectric's Android: app paths, identifiers, the
 * advertising id, SharedPreferences-backed storage, directory creation and web links. It also
 * covers disk figures from shadowed StatFs and how the activity hands the back key to the game
 * through GameNative. Each test launches the game activity first, and constructing PlatformAndroid
 * makes it the instance GetInstance returns.
 */
package com.dradavex.platform;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dradavex.VFSTools.VFSTools;
import com.dradavex.host.GameNative;
import com.dradavex.host.ShadowActivityEvents;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void platformServices() {
        MasterPlayerActivity activity = launch().get();
        Context app = activity.getApplicationContext();
        // ANDROID_ID is set before PlatformAndroid is built.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        PlatformAndroid platform = new PlatformAndroid(activity);
        assertSame(platform, PlatformAndroid.GetInstance());
        assertEquals(app.getFilesDir().getAbsolutePath(), platform.GetFilePath());
        assertEquals(app.getCacheDir().getAbsolutePath(), platform.GetCachePath());
        assertEquals(app.getApplicationInfo().sourceDir, platform.getApkPath());
        assertEquals("a1b2", platform.getAndroidID());
        assertEquals("com.dradavex.unitygame", platform.getPackage());
        assertEquals("1.0", platform.getVersion());
        // The language comes back as a three-letter code.
        assertEquals("eng", platform.GetCurrentLocaleLang());

        // the advertising id, looked up at once, then again in the background
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The cached id equals what the client returns now.
        assertEquals(adId, platform.getCachedGoogleAdvertisingId());
        PlatformAndroid.setGoogleAdvertisingId(null);
        PlatformAndroid.fetchGoogleAdvertisingId(app);
        // After clearing, the fetch runs in the background and refills mGoogleAdId, hence the
        // wait.
        assertTrue(await(() -> adId.equals(PlatformAndroid.mGoogleAdId)));

        // writing replaces the whole store; reading keeps only its strings
        Hashtable<String, String> kvps = new Hashtable<String, String>();
        kvps.put("user", "ann");
        kvps.put("token", "t1");
        platform.writeSecureStorage("vault", kvps);
        kvps.clear();
        kvps.put("token", "t2");
        // The second write holds only token, so user from the first write is gone afterwards.
        platform.writeSecureStorage("vault", kvps);
        // An int put straight into the same preferences file must not appear in what is read.
        app.getSharedPreferences("vault", 0).edit().putInt("count", 3).commit();
        Hashtable<String, String> read = new Hashtable<String, String>();
        read.put("stale", "x");
        // Reading also removes what the target table held, so "stale" is gone and the result is
        // just token=t2.
        platform.readSecureStorage("vault", read);
        assertEquals(Collections.singletonMap("token", "t2"), read);

        String nested = app.getFilesDir() + "/saves/slot1/game.dat";
        // Both saves and slot1 are missing and get created.
        assertTrue(platform.CreateParentDirs(nested));
        assertTrue(new File(nested).getParentFile().isDirectory());

        platform.launchWebpage("http://127.0.0.1/help");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/help", web.getDataString());
    }

    @Test
    public void diskFiguresAndPaths() {
        MasterPlayerActivity activity = launch().get();
        // true names the data directory, false external storage; 1,000,000 blocks of 4096 bytes overflow an int
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 0, 256000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 0, 512);
        // Figures are in MiB with 4096-byte blocks: 1,000,000 × 4096 = 4,096,000,000 bytes, about
        // 3906.25 MiB, truncated to 3906. Free space counts the 256,000 available blocks (1000
        // MiB), not the zero free ones.
        assertEquals(3906, VFSTools.totalDiskSpace(true));
        assertEquals(1000, VFSTools.freeDiskSpace(true));
        // External storage: 2048 × 4096 bytes is 8 MiB in total, and 512 × 4096 is 2 MiB free.
        assertEquals(8, VFSTools.totalDiskSpace(false));
        assertEquals(2, VFSTools.freeDiskSpace(false));
        assertEquals(activity.getFilesDir().toString(), VFSTools.getSaveDir(activity, false));
        String documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        assertEquals(documents, VFSTools.getPublicDir());
        // The name passed is not appended, so "any" yields the documents directory itself.
        assertEquals(documents, new PlatformAndroid(activity).GetDocumentFilePath("any"));
    }

    @Test
    public void backKeyAsksTheGame() {
        MasterPlayerActivity activity = launch().get();
        // the game answers false: the key is left to the activity, which tracks it and stays open
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The one call recorded is the game being asked.
        assertEquals(Collections.singletonList("onBackPressedEvent"), GameNative.calls);
        assertFalse(activity.isFinishing());
        // a held key's repeats and other keys are left to the system without asking
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 1, 1));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Neither the repeat nor the menu key adds a call.
        assertEquals(1, GameNative.calls.size());

        // the game's true answer keeps the activity open; its false lets it finish
        ShadowActivityEvents.handlesBack = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowActivityEvents.handlesBack = false;
        activity.onBackPressed();
        // Each onBackPressed asks the game once: one call from the key press plus these two makes
        // three.
        assertEquals(3, GameNative.calls.size());
        assertTrue(activity.isFinishing());
    }
}
