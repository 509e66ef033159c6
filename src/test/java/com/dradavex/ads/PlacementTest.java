/*
 * Checks how BBBMediator picks, loads, shows, caps and reports placements, using the DOC document
 * served and fetched in setUp before every test. Tests call the mediator as the engine does and
 * read back engine messages: expect waits for one exact payload, and reports parses the JSON
 * inside sendReport messages. Failure payloads here take the form placement&&code, with no network
 * between the ampersands.
 */
package com.dradavex.ads;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacementTest {
    // "fall" lists its lower rank first; Vungle without a placement id fails with 202 (missing data).
    static final String DOC = "{\"uaid\":\"ua1\",\"mediationid\":\"m1\",\"mediation\":["
            + "{\"placement\":\"fall\",\"type\":\"priority\",\"networks\":[{\"name\":\"AmazonAds\",\"rank\":1},{\"name\":\"Vungle\",\"rank\":2}]},"
            + "{\"placement\":\"pct\",\"type\":\"percent\",\"networks\":[{\"name\":\"Vungle\",\"rank\":50},{\"name\":\"AppLovin\",\"rank\":50}]},"
            + "{\"placement\":\"capped\",\"type\":\"priority\",\"frequency\":[{\"value\":1,\"unit\":\"minute\"}],"
            + "\"capping\":[{\"value\":1,\"unit\":\"day\"}],\"networks\":[{\"name\":\"AmazonAds\",\"rank\":1}]},"
            + "{\"placement\":\"slow\",\"type\":\"priority\",\"networks\":[{\"name\":\"Vungle\",\"rank\":2,\"params\":{\"placement\":\"v1\"}},{\"name\":\"AmazonAds\",\"rank\":1}]},"
            + "{\"placement\":\"solo\",\"type\":\"priority\",\"networks\":[{\"name\":\"Vungle\",\"rank\":1,\"params\":{\"placement\":\"v2\"}}]}],"
            + "\"networkkeys\":{\"networks\":[{\"name\":\"AmazonAds\",\"appKey\":\"k\"},{\"name\":\"Vungle\",\"appID\":\"vg\"},{\"name\":\"AppLovin\"}]}}";

    Activity activity;

    @Before
    public void setUp() throws Exception {
        startServer();
        serve("mediation/index.json", DOC);
        activity = launch().get();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
    }

    /**
     * The assertion message carries method and payload; await gives up after ten seconds.
     */
    static void expect(String method, String payload) {
        assertTrue(method + " " + payload, await(() -> messages(method).contains(payload)));
    }

    /** The ClarkKent reports sent to the engine for event and placement, oldest first. */
    static List<JSONObject> reports(String event, String placement) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (String m : messages("sendReport")) {
            // Every sendReport message must start with the fixed prefix, whose 18 characters are
            // cut off to leave the JSON: ad_report&ad_data&{"event":"load",...} gives
            // {"event":"load",...}.
            assertTrue(m, m.startsWith("ad_report&ad_data&{"));
            JSONObject r = new JSONObject(m.substring("ad_report&ad_data&".length()));
            if (r.getString("event").equals(event) && r.getString("placement").equals(placement)) result.add(r);
        }
        return result;
    }

    @Test
    public void priorityPlacementFallsThroughByRankThenShowsAndReports() throws Exception {
        assertTrue(BBBMediator.hasPlacement("fall"));
        BBBMediator.loadPlacement("fall", "");
        // Vungle, rank 2, is tried first although listed second and fails with 202 for lack of a
        // placement id; AmazonAds, rank 1, then loads.
        expect("adDidLoad", "fall&AmazonAds");
        assertTrue(BBBMediator.isPlacementLoaded("fall"));

        JSONObject load = reports("load", "fall").get(0);
        assertEquals("m1", load.getString("mediationid"));
        assertEquals("AmazonAds", load.getString("network"));
        // 213 marks a successful load, and attempted lists only the network that failed before it,
        // not the winner.
        assertEquals(213, load.getInt("code"));
        JSONArray attempted = load.getJSONArray("attempted");
        assertEquals(1, attempted.length());
        assertEquals("Vungle", attempted.getJSONObject(0).getString("network"));
        assertEquals(202, attempted.getJSONObject(0).getInt("code"));

        BBBMediator.showPlacement("fall", "", true, false);
        expect("adDidShow", "fall&AmazonAds");
        expect("adDidDismiss", "fall&AmazonAds");
        // A dismissed ad is used up, so the placement is no longer loaded; 214 then marks the
        // successful show.
        assertFalse(BBBMediator.isPlacementLoaded("fall"));
        assertEquals(214, reports("show", "fall").get(0).getInt("code"));
        assertEquals("AmazonAds", reports("dismiss", "fall").get(0).getString("network"));
    }

    @Test
    public void percentPlacementTriesEachNetworkOnceThenFailsWith101() throws Exception {
        // twice: a failed load clears the attempt marks, so the second load tries both again
        BBBMediator.loadPlacement("pct", "");
        BBBMediator.loadPlacement("pct", "");
        // Each of the two calls ends with 101 after both networks fail with 202.
        assertEquals(2, messages("adDidFailLoad").stream().filter("pct&&101"::equals).count());
        List<JSONObject> sent = reports("load", "pct");
        assertEquals(2, sent.size());
        for (JSONObject r : sent) {
            assertEquals(101, r.getInt("code"));
            JSONArray attempted = r.getJSONArray("attempted");
            HashSet<String> names = new HashSet<String>();
            for (int i = 0; i < attempted.length(); i++) {
                names.add(attempted.getJSONObject(i).getString("network"));
                assertEquals(202, attempted.getJSONObject(i).getInt("code"));
            }
            // Neither network appears twice within a report and both appear in each, so the second
            // load retried them.
            assertEquals(2, attempted.length());
            assertEquals(new HashSet<String>(List.of("Vungle", "AppLovin")), names);
        }
    }

    @Test
    public void unknownPlacementAndShowWithoutPreload() throws Exception {
        BBBMediator.loadPlacement("nope", "");
        BBBMediator.showPlacement("nope", "", false, false);
        // An unknown placement fails with 102 on load and on show alike.
        assertTrue(messages("adDidFailLoad").contains("nope&&102"));
        assertTrue(messages("adDidFailShow").contains("nope&&102"));
        assertFalse(BBBMediator.hasPlacement("nope"));

        BBBMediator.showPlacement("fall", "", true, false);
        // A fresh setUp leaves fall unloaded, so a show with these arguments fails with 212 rather
        // than loading.
        assertTrue(messages("adDidFailShow").contains("fall&&212"));
        assertEquals(212, reports("show", "fall").get(0).getInt("code"));

        // without preload: the indicator comes up, the placement loads, then shows
        BBBMediator.showPlacement("fall", "", false, true);
        View indicator = activity.findViewById(activity.getResources().getIdentifier("progressBar", "id", activity.getPackageName()));
        assertNotNull(indicator);
        // The indicator must be visible right after the call, before any waiting, and gone once
        // the show message has arrived.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        expect("adDidLoad", "fall&AmazonAds");
        expect("adDidShow", "fall&AmazonAds");
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void impressionCapAndFrequencyIntervalKeptInPreferences() throws Exception {
        BBBMediator.loadPlacement("capped", "");
        expect("adDidLoad", "capped&AmazonAds");
        BBBMediator.showPlacement("capped", "", true, false);
        expect("adDidDismiss", "capped&AmazonAds");

        // one impression a day: the cap is reached (checked before the frequency interval)
        assertFalse(BBBMediator.hasPlacement("capped"));
        BBBMediator.loadPlacement("capped", "");
        assertTrue(messages("adDidFailLoad").contains("capped&&103"));

        // an expired cap window starts again at zero impressions; the one-minute interval still holds
        long now = System.currentTimeMillis();
        // Keys are the placement name plus a suffix; moving the cap start back 86400000 ms (24
        // hours) and one second expires the window, so impressions reset to 0, but the frequency
        // start is still recent, so the load fails with 104 instead.
        BBBMediator.adSettings.edit().putLong("cappedCapStartTime", now - 86400000L - 1000).commit();
        BBBMediator.loadPlacement("capped", "");
        assertTrue(messages("adDidFailLoad").contains("capped&&104"));
        assertEquals(0, BBBMediator.adSettings.getInt("cappedImpressions", -1));

        // 61000 ms ago is past the one-minute interval of 60000 ms, so the placement is available
        // again and a second load succeeds.
        BBBMediator.adSettings.edit().putLong("cappedFrequencyStartTime", now - 61000).commit();
        assertTrue(BBBMediator.hasPlacement("capped"));
        BBBMediator.loadPlacement("capped", "");
        assertTrue(await(() -> messages("adDidLoad").stream().filter("capped&AmazonAds"::equals).count() == 2));
    }

    @Test
    public void loadTimeoutFallsThroughToNextNetwork() throws Exception {
        // The Vungle SDK drops its listeners while "slow" waits, so "slow" never hears of its ad.
        BBBMediator.loadPlacement("slow", "");
        // Clearing happens after slow's Vungle request went out; solo's load still brings
        // adDidLoad from Vungle, while slow's Vungle attempt ends with code 100 and AmazonAds
        // serves it.
        BBBVungle.vunglePub.clearEventListeners();
        BBBMediator.loadPlacement("solo", "");
        expect("adDidLoad", "solo&Vungle");
        // expect waits at most ten seconds, so slow's load timeout must run out within that for
        // the fall-through to be seen.
        expect("adDidLoad", "slow&AmazonAds");
        JSONObject load = reports("load", "slow").get(0);
        assertEquals("AmazonAds", load.getString("network"));
        assertEquals("Vungle", load.getJSONArray("attempted").getJSONObject(0).getString("network"));
        assertEquals(100, load.getJSONArray("attempted").getJSONObject(0).getInt("code"));
    }
}
