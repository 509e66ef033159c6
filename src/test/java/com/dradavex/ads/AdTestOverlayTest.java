package com.dradavex.ads;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdTestOverlayTest {
    Activity activity;

    View view(String id) {
        return activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tapText(String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        tap(found.get(0));
    }

    String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void overlayDrivesPlacementsLogLevelAndKeys() throws Exception {
        startServer();
        activity = launch().get();
        serve("mediation/index.json", "{\"test_mode\":true," + MediationTest.DOC.substring(1));
        BBBMediator.getMediationData("tester", "platform=android", true);
        // test_mode in fresh server data opens the overlay on its main screen
        assertTrue(await(() -> view("ad_test_logs") != null));

        // main screen, placement list, the placement's screen: load, show, show without preload
        tap(view("ad_test_show"));
        tapText("level_end");
        assertEquals("level_end", text("ad_placement_title"));
        tap(view("ad_test_load"));
        assertTrue(await(() -> text("ad_text_log").contains("Load succeeded")));
        tap(view("ad_test_show"));
        assertTrue(await(() -> text("ad_text_log").contains("Ad dismissed")));
        tap(view("ad_test_show_nopreload"));
        assertTrue(await(() -> messages("adDidDismiss").size() == 2));
        assertEquals("Networks = AmazonAds\nRequested: Load placement\nResponse : Load succeeded on network = AmazonAds\n"
                + "Requested: Show placement\nResponse : Show succeed on network = AmazonAds\nResponse : Ad dismissed = AmazonAds\n"
                + "Requested: Show placement w/o preload \nResponse : Load succeeded on network = AmazonAds\n"
                + "Response : Show succeed on network = AmazonAds\nResponse : Ad dismissed = AmazonAds\n", text("ad_text_log"));
        // reports of a test user say so
        assertTrue(messages("sendReport").get(0).startsWith("ad_report&ad_data&"));
        assertTrue(messages("sendReport").get(0).contains("\"tester\":true"));

        // back to the list: show keys writes the network keys to the log, flush reports
        tap(view("ad_test_back"));
        tap(view("ad_test_show_keys"));
        assertTrue(ShadowLog.getLogsForTag("BBBAdTest").stream().anyMatch(l -> l.msg.contains("{\"name\":\"AmazonAds\",\"appKey\":\"k\"}")));
        tap(view("ad_test_flush_reports"));

        // back to the main screen, the log-level screen sets the logger level
        tap(view("ad_test_hide"));
        tap(view("ad_test_logs"));
        tapText("Level 4");
        assertEquals(4, BBBLogger.getLevel());
        assertNotNull(view("ad_test_logs"));

        // delete removes the overlay
        tap(view("ad_test_delete"));
        assertNull(view("ad_test_show"));

        // show keys on data without network keys does not crash: the list stays up
        serve("mediation/index.json", "{\"test_mode\":true,\"uaid\":\"ua1\",\"mediationid\":\"m2\",\"mediation\":[]}");
        BBBMediator.getMediationData("tester", "platform=android", true);
        assertTrue(await(() -> view("ad_test_logs") != null));
        tap(view("ad_test_show"));
        tap(view("ad_test_show_keys"));
        assertNotNull(view("ad_test_show_keys"));
    }
}
