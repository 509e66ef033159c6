package com.dradavex.ads;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dradavex.host.GameServer;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    static final String DOC = "{\"uaid\":\"ua1\",\"mediationid\":\"m-server\",\"mediation\":[{\"placement\":\"level_end\","
            + "\"type\":\"priority\",\"networks\":[{\"name\":\"AmazonAds\",\"rank\":1}]}],"
            + "\"networkkeys\":{\"networks\":[{\"name\":\"AmazonAds\",\"appKey\":\"k\"}]}}";

    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // the mediator keeps the install record of an earlier test's app
        BBBMediator.settings = null;
        BBBMediator.isFirstSession = false;
    }

    /** The app's preferences file that the ad code names after the package. */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + name, 0);
    }

    @Test
    public void serverDataThenCacheThenBundled() throws Exception {
        launch();
        serve("mediation/index.json", DOC);
        BBBMediator.getMediationData("user1", "platform=android&lang=en", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertEquals("m-server", BBBMediator.mediationID);
        assertTrue(BBBMediator.hasPlacement("level_end"));
        assertEquals("android", BBBMediator.platformName);
        assertTrue(server.requestsTo("/mediation/").get(0).body.contains("platform=android&lang=en"));

        // a document that does not parse: the cached copy of the last good one serves
        serve("mediation/index.json", "<html>busy</html>");
        UnityPlayer.messages.clear();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertEquals("m-server", BBBMediator.mediationID);

        // the server is gone: the cached copy serves
        server.stop();
        UnityPlayer.messages.clear();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertTrue(BBBMediator.hasPlacement("level_end"));

        // no cache either: the bundled settings serve
        prefs(".bbb.networkCache").edit().clear().commit();
        UnityPlayer.messages.clear();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertEquals("mediation-placeholder", BBBMediator.mediationID);
        assertFalse(BBBMediator.hasPlacement("level_end"));
        assertTrue(BBBMediator.hasPlacement("cross_promo"));
    }

    @Test
    public void adsStartWithTheGame() {
        // what the last session stored: the logger level and the network list
        prefs(".bbb.loggerlevel").edit().putInt("bbb.loggerlevel", 3).commit();
        prefs(".bbb.networkCache").edit().putString("bbb.networkCache", "{\"networkkeys\":{\"networks\":["
                + "{\"name\":\"Tapjoy\",\"sdkKey\":\"k\",\"GcmSenderID\":\"cached-sender\"}]}}").commit();
        Activity activity = launch().get();
        assertSame(activity, BBBAds.getActivity());
        assertSame(activity.getApplicationContext(), BBBAds.getContext());
        assertEquals(3, BBBLogger.getLevel());
        // Tapjoy starts from the cached list and gets its GCM sender once connected
        assertTrue(await(() -> ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("setGcmSender cached-sender"))));
    }

    @Test
    public void firstInstallStartsOnlyOptedInNetworksUntilMediationData() throws Exception {
        // a later start: every network starts, here from a cached list without keys
        prefs("bbb.install").edit().putBoolean(RuntimeEnvironment.getApplication().getPackageName(), false).commit();
        prefs(".bbb.networkCache").edit().putString("bbb.networkCache", "{\"networkkeys\":{\"networks\":["
                + "{\"name\":\"Tapjoy\",\"sdkKey\":\"\"},{\"name\":\"AmazonAds\",\"appKey\":\"\"}]}}").commit();
        launch();
        assertTrue(await(() -> !Tapjoy.isConnected()));

        // a fresh install: only Tapjoy (enabled on first install) starts, from the bundled list
        prefs("bbb.install").edit().clear().commit();
        prefs(".bbb.networkCache").edit().clear().commit();
        launch();
        assertTrue(await(Tapjoy::isConnected));

        // mediation data replays the start for the others: AmazonAds gets its app key and fills
        serve("mediation/index.json", DOC);
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        BBBMediator.loadPlacement("level_end", "");
        assertEquals("level_end&AmazonAds", awaitMessage("adDidLoad"));
    }

    @Test
    public void brandedAdImpressionFollowsOneRedirect() {
        launch();
        server.redirect("/pixel", server.url("/landing"));
        BBBMediator.sendBrandedAdImpression("", "123");
        BBBMediator.sendBrandedAdImpression("ent1", null);
        BBBMediator.sendBrandedAdImpression("ent1", "123");
        assertTrue(await(() -> !server.requestsTo("/landing").isEmpty()));
        List<GameServer.Request> pixel = server.requestsTo("/pixel");
        assertEquals(1, pixel.size());
        assertEquals("GET", pixel.get(0).method);
        assertEquals("iu=ent1&sz=1x1&c=123", pixel.get(0).query);
    }

    @Test
    public void loggerLevelIsKeptForTheNextStart() {
        launch();
        BBBLogger.setLevel(4);
        launch();
        assertEquals(4, BBBLogger.getLevel());
    }
}
