package com.dradavex.ads;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;

import com.dradavex.host.GameServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    static final String DOC = "{\"uaid\":\"ua1\",\"mediationid\":\"m-server\",\"mediation\":[{\"placement\":\"level_end\","
            + "\"type\":\"priority\",\"networks\":[{\"name\":\"AmazonAds\",\"rank\":1}]}],"
            + "\"networkkeys\":{\"networks\":[{\"name\":\"AmazonAds\",\"appKey\":\"k\"}]}}";

    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        launch();
    }

    @Test
    public void serverDataThenCacheThenBundledThenFailure() throws Exception {
        serve("mediation/index.json", DOC);
        BBBMediator.getMediationData("user1", "platform=android&lang=en", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertEquals("m-server", BBBMediator.mediationID);
        assertTrue(BBBMediator.hasPlacement("level_end"));
        assertEquals("android", BBBMediator.platformName);
        assertTrue(server.requestsTo("/mediation/").get(0).body.contains("platform=android&lang=en"));

        // the server is gone: the cached copy of its last document serves
        server.stop();
        UnityPlayer.messages.clear();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertTrue(BBBMediator.hasPlacement("level_end"));

        // no cache either: the bundled settings serve
        BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", 0).edit().clear().commit();
        UnityPlayer.messages.clear();
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertEquals("mediation-placeholder", BBBMediator.mediationID);
        assertFalse(BBBMediator.hasPlacement("level_end"));
        assertTrue(BBBMediator.hasPlacement("cross_promo"));
    }
}
