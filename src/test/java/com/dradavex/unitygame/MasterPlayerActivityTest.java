/*
 * Checks that MasterPlayerActivity passes each lifecycle and input callback to every activity
 * proxy named in the application's meta-data, and that deep-link intents reach the game as JSON
 * messages. The first test registers two recorder proxies whose static methods append to one
 * shared list. It then drives the activity through Robolectric's controller and compares that list
 * with the expected sequence, in which each call appears twice. The second test feeds three VIEW
 * intents and reads the messages sent under sendDeepLinkMsg.
 */
package com.dradavex.unitygame;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.googleplay.GooglePlayAuth;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayerActivityTest {
    /** A proxy registered as the manifest's are; its subclass is a second proxy sharing its record. */
    public static class Recorder {
        /**
         * Static, so it outlives each test and must be cleared first; SecondRecorder inherits
         * these methods, so calls through either proxy land here.
         */
        static final List<String> calls = new ArrayList<String>();

        public static void onCreate(Bundle state, Activity activity) { calls.add("create"); }
        public static void onStart() { calls.add("start"); }
        public static void onResume() { calls.add("resume"); }
        public static void onPause() { calls.add("pause"); }
        public static void onStop() { calls.add("stop"); }
        public static void onRestart() { calls.add("restart"); }
        public static void onDestroy() { calls.add("destroy"); }
        public static void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }
        public static void onActivityResult(int request, int result, Intent data) { calls.add("result " + request); }
        public static void onBackPressed() { calls.add("back"); }
        /**
         * Puts k=v so the later restore records "restore v", which shows the saved bundle came
         * back.
         */
        public static void onSaveInstanceState(Bundle out) { calls.add("save"); out.putString("k", "v"); }
        public static void onRestoreInstanceState(Bundle state) { calls.add("restore " + state.getString("k")); }
        public static void onConfigurationChanged(Configuration config) { calls.add("config " + config.orientation); }
        public static boolean onKeyDown(int keyCode, KeyEvent event) {
            calls.add("key " + keyCode);
            // Only KEYCODE_A (29) is claimed; any other key returns false, so the activity goes on
            // to the next proxy.
            return keyCode == KeyEvent.KEYCODE_A;
        }
    }

    /**
     * Declares nothing of its own, so every forwarded call is recorded twice, once through each
     * proxy.
     */
    public static class SecondRecorder extends Recorder {
    }

    @Test
    public void lifecycleReachesEveryProxy() {
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dradavex.unitygame").applicationInfo.metaData;
        metaData.putString(Recorder.class.getName(), "UnityPlayerActivityProxy");
        // The lowercase value still yields a proxy, as the doubled calls below show, so the value
        // is matched without regard to case.
        metaData.putString(SecondRecorder.class.getName(), "unityplayeractivityproxy");
        // A class that does not exist; only the two recorders' calls are expected, so it is passed
        // over without failing the launch.
        metaData.putString("com.dradavex.NoSuchProxy", "UnityPlayerActivityProxy");
        Recorder.calls.clear();
        ActivityController<MasterPlayerActivity> controller = launch();
        MasterPlayerActivity activity = controller.get();

        // the manifest's proxies were found and created
        assertSame(activity, BBBAds.getActivity());
        assertNotNull(GooglePlayAuth.getInstance());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // ORIENTATION_LANDSCAPE is 2, recorded as "config 2".
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The restart step gives onRestart then onStart, and resume gives onResume, hence restart,
        // start, resume in the expected list.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("game.AGAIN"));
        Intent pick = new Intent("game.PICK");
        activity.startActivityForResult(pick, 7);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.restoreInstanceState(state);
        // the first proxy answering true consumes the key; a key nobody takes goes to every proxy
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        activity.onBackPressed();
        controller.pause().stop().destroy();

        String[] each = {"create", "start", "resume", "config 2", "pause", "stop", "restart", "start", "resume",
                "intent game.AGAIN", "result 7", "save", "restore v"};
        List<String> expected = new ArrayList<String>();
        // Each call is recorded once per recorder, in the order the activity issued them.
        for (String call : each) expected.addAll(Arrays.asList(call, call));
        // Key A (29) appears once because the first recorder consumed it, while key B (30) appears
        // twice. These are followed by back and the final pause, stop and destroy, each doubled.
        expected.addAll(Arrays.asList("key 29", "key 30", "key 30", "back", "back", "pause", "pause", "stop", "stop", "destroy", "destroy"));
        assertEquals(expected, Recorder.calls);
    }

    @Test
    public void deepLinksReachTheGameNewestFirst() {
        // The message list is static, so messages from earlier tests are dropped first.
        UnityPlayer.messages.clear();
        ActivityController<MasterPlayerActivity> controller = Robolectric.buildActivity(MasterPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bbbgame://open/store/offer?item=gem&n=3"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbgame://open/reward?coins=5")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/other?x=1")));
        // Three calls give two messages, newest first, and the https link yields none. The action
        // is the URI's last path segment, and each query value becomes a string parameter.
        for (int i = 0; i < 3; i++) BBBDeepLink.handleDeepLink();
        assertEquals(Arrays.asList("{\"action\":\"reward\",\"params\":{\"coins\":\"5\"}}",
                "{\"action\":\"offer\",\"params\":{\"item\":\"gem\",\"n\":\"3\"}}"), messages("sendDeepLinkMsg"));
    }
}
