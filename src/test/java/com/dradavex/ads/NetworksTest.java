/*
 * Drives each ad network adapter end to end against a mediation document served from a temporary
 * server. setUp builds that document from the BAD and SERVED tables plus KEYS, launches the game
 * and waits for the mediator to accept it. Tests then call BBBMediator as the engine does and
 * check the engine messages it sends back, which play and awaitMessage read from the shared
 * message list. The native-ad test also plays Android's DownloadManager, completing requests and
 * broadcasting their ends by hand.
 */
package com.dradavex.ads;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dradavex.host.GameServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each network through its SDK stand-in, native ads, Tapjoy points and actions. */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    /** placement, network, network type, param key, param value: one placement per adapter and ad type. */
    static final String[][] SERVED = {
        {"adcolony", "AdColony", "video", "placement_id", "zone-1"},
        {"applovin_inter", "AppLovin", "interstitial", "placement_id", "al-inter"},
        {"applovin_reward", "AppLovin", "reward", "placement_id", "al-reward"},
        {"amazon", "AmazonAds", "interstitial", "", ""},
        {"ss_video", "Supersonic", "video", "placement_id", "ss-video"},
        {"ss_inter", "Supersonic", "interstitial", "placement_id", "ss-inter"},
        {"ss_offerwall", "Supersonic", "list", "placement_id", "ss-wall"},
        {"tapjoy", "Tapjoy", "reward", "", ""},
        {"vungle", "Vungle", "video", "placement", "vungle-1"},
        {"vungle2", "Vungle", "video", "placement", "vungle-2"},
        {"native", "AppLovin", "native", "placement_id", "al-native"}};
    /** Misconfigured networks, tried in this order: missing ids (202), then unknown ad types (200). */
    static final String BAD = "{'placement':'bad','type':'priority','networks':[{'name':'AppLovin','rank':7},"
            + "{'name':'Supersonic','rank':6,'type':'video'},{'name':'Vungle','rank':5,'type':'video'},"
            + "{'name':'AdColony','rank':4,'type':'video'},"
            + "{'name':'AdColony','rank':3,'type':'interstitial','params':{'placement_id':'zone-1'}},"
            + "{'name':'AppLovin','rank':2,'type':'video','params':{'placement_id':'al-video'}},"
            + "{'name':'Supersonic','rank':1,'type':'reward','params':{'placement_id':'ss-reward'}}]}";
    /**
     * AppLovin gets an entry with no key at all; the other five each carry one key, under the
     * field name used for that network here.
     */
    static final String KEYS = "'networkkeys':{'networks':[{'name':'AdColony','appID':'ac-app'},{'name':'AppLovin'},"
            + "{'name':'AmazonAds','appKey':'amazon-key'},{'name':'Supersonic','appKey':'ss-key'},"
            + "{'name':'Tapjoy','sdkKey':'tj-key'},{'name':'Vungle','appID':'vungle-app'}]}";

    GameServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Written with single quotes and turned into JSON at the end; BAD comes first and each
        // SERVED row adds a priority placement with one rank-1 network, so the adcolony row
        // becomes
        // {"placement":"adcolony","type":"priority","networks":[{"name":"AdColony","rank":1,"type":"video","params":{"placement_id":"zone-1"}}]},
        // while the amazon and tapjoy rows get params {"":""}.
        StringBuilder doc = new StringBuilder("{'uaid':'u','mediationid':'m-networks','mediation':[" + BAD);
        for (String[] p : SERVED) {
            doc.append(",{'placement':'" + p[0] + "','type':'priority','networks':[{'name':'" + p[1]
                    + "','rank':1,'type':'" + p[2] + "','params':{'" + p[3] + "':'" + p[4] + "'}}]}");
        }
        // Swapping every single quote for a double quote works only while no value in the tables
        // contains an apostrophe.
        serve("mediation/index.json", doc.append("]," + KEYS + "}").toString().replace('\'', '"'));
        activity = launch().get();
        // The document is served before this fetch, and waiting for mediationSucceeded makes every
        // test start with all placements parsed.
        BBBMediator.getMediationData("user1", "platform=android", true);
        assertNotNull(awaitMessage("mediationSucceeded"));
        shadowOf(Looper.getMainLooper()).idle(); // SDK set-ups posted while the document was parsed
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads and shows a placement as the engine does and expects load, show and dismiss from its network. */
    static void play(String placement, String network) {
        // Clearing first means awaitMessage returns this placement's payload and adDidShow holds
        // only this round's shows, of which the last check demands exactly one.
        UnityPlayer.messages.clear();
        BBBMediator.loadPlacement(placement, "");
        assertEquals(placement + "&" + network, awaitMessage("adDidLoad"));
        BBBMediator.showPlacement(placement, "", true, false);
        assertEquals(placement + "&" + network, awaitMessage("adDidDismiss"));
        assertEquals(Collections.singletonList(placement + "&" + network), messages("adDidShow"));
    }

    @Test
    public void eachNetworkLoadsShowsAndDismissesThroughItsSdk() {
        // NewsFlash as a mediation network needs the NewsFlash server's content: left to the NewsFlash tests.
        for (String[] p : Arrays.copyOf(SERVED, SERVED.length - 1)) play(p[0], p[1]);

        // Two Vungle placements loading at once each hear their own availability update.
        UnityPlayer.messages.clear();
        // Both loads go out before any waiting, so the two Vungle requests overlap; the await
        // below passes only once two adDidLoad messages have arrived.
        BBBMediator.loadPlacement("vungle", "");
        BBBMediator.loadPlacement("vungle2", "");
        assertTrue(await(() -> messages("adDidLoad").size() == 2));

        // The user closes a rewarded video at 40%: the show fails as incomplete, with no completed view.
        com.applovin.adview.c_2.watched = 40;
        UnityPlayer.messages.clear();
        BBBMediator.loadPlacement("applovin_reward", "");
        assertNotNull(awaitMessage("adDidLoad"));
        BBBMediator.showPlacement("applovin_reward", "", true, false);
        // A failed show adds its code after placement and network: placement&network&code.
        assertEquals("applovin_reward&AppLovin&207", awaitMessage("adDidFailShow"));
        assertTrue(messages("adDidDismiss").isEmpty());
        com.applovin.adview.c_2.watched = 100;
    }

    @Test
    public void missingIdsAndUnknownAdTypesFailWithTheirCodes() throws Exception {
        UnityPlayer.messages.clear();
        BBBMediator.loadPlacement("bad", "");
        // Every network fails, so the load ends with 101 and an empty network field between the
        // two ampersands.
        assertEquals("bad&&101", awaitMessage("adDidFailLoad"));
        String report = awaitMessage("sendReport");
        // Report payloads start with routing fields, so the JSON is cut out from the first brace;
        // attempted lists networks in the order tried, here rank 7 down to 1.
        JSONArray attempted = new JSONObject(report.substring(report.indexOf('{'))).getJSONArray("attempted");
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < attempted.length(); i++) {
            codes.add(attempted.getJSONObject(i).getString("network") + " " + attempted.getJSONObject(i).getInt("code"));
        }
        // Entries without params get 202 whatever their type; AdColony interstitial, AppLovin
        // video and Supersonic reward have params but an ad type their network does not take here,
        // so they get 200.
        assertEquals(Arrays.asList("AppLovin 202", "Supersonic 202", "Vungle 202", "AdColony 202",
                "AdColony 200", "AppLovin 200", "Supersonic 200"), codes);
    }

    @Test
    public void nativeAdPublishedAtOnceWithLocalImagesAndAfterBothDownloadsWithRemoteOnes() throws Exception {
        UnityPlayer.messages.clear();
        BBBMediator.loadPlacement("native", "");
        assertEquals("native&AppLovin", awaitMessage("adDidLoad"));
        JSONObject ad = new JSONObject(BBBMediator.getNativePlacementJson("native")).getJSONArray("ad_list").getJSONObject(0);
        // A file: path means the images were local, so the ad is published without any download.
        assertTrue(ad.getString("main_path").startsWith("file:"));
        BBBMediator.reportNativeAdImpression(ad.getInt("id"), "native");
        // The impression is reported asynchronously, hence the await; the click is checked at once
        // as a started VIEW intent for the click address.
        assertTrue(await(() -> !server.requestsTo("/applovin/impression").isEmpty()));
        BBBMediator.reportNativeAdClick(ad.getInt("id"), "native");
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(server.url("/applovin/click"), click.getDataString());
        // The adapter is taken from the loaded native ad so the test can call its SDK callback
        // directly below.
        BBBAppLovin appLovin = (BBBAppLovin) BBBNativeAdManager.getInstance().getNativeAdPlacement("native").getNativeAds().get(0).getNetwork();
        BBBMediator.getNativeIconImgData("native"); // the game takes the ad

        // The SDK hands over an ad whose images are on the server: DownloadManager fetches them.
        byte[] main = {1, 2, 3, 4, 5}, icon = {6, 7};
        serve("img/main.png", main);
        serve("img/icon.png", icon);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setAccessible lets the test call this four-string constructor whatever its visibility;
        // the arguments passed below are main image, icon, impression and click addresses in that
        // order.
        Constructor<com.applovin.b.a_2> make = com.applovin.b.a_2.class.getDeclaredConstructor(String.class, String.class, String.class, String.class);
        make.setAccessible(true);
        UnityPlayer.messages.clear();
        appLovin.onNativeAdsLoaded(Arrays.asList(make.newInstance(server.url("/img/main.png"), server.url("/img/icon.png"),
                server.url("/applovin/impression"), server.url("/applovin/click"))));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Both images are remote, so one DownloadManager request is queued for each.
        assertEquals(2, downloads.getRequestCount());
        // Request ids are taken to be 0 and 1; adDidLoad must still be absent before each
        // completion, so the ad waits for both files, not just the first.
        for (long id = 0; id < 2; id++) { // play DownloadManager: fetch, store, report done
            assertTrue(messages("adDidLoad").isEmpty());
            DownloadManager.Request request = downloads.getRequest(id);
            File file = new File(activity.getCacheDir(), "download" + id);
            // The bytes are fetched from the request's address into the cache folder, and that
            // file is then set as the request's destination.
            Files.write(file.toPath(), new URL(shadowOf(request).getUri().toString()).openStream().readAllBytes());
            request.setDestinationUri(Uri.fromFile(file));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Idling runs the DOWNLOAD_COMPLETE receiver on the main looper before the next round
            // checks for adDidLoad.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("native&AppLovin", awaitMessage("adDidLoad"));
        ad = new JSONObject(BBBMediator.getNativePlacementJson("native")).getJSONArray("ad_list").getJSONObject(0);
        assertEquals(server.url("/img/main.png"), ad.getString("main_url"));
        assertArrayEquals(main, BBBMediator.getNativeMainImgData("native"));
        assertArrayEquals(icon, BBBMediator.getNativeIconImgData("native"));

        // A local main image and a remote icon: only the icon is downloaded (to the file fetched above).
        String local = Uri.fromFile(new File(activity.getCacheDir(), "download0")).toString();
        // Only the icon is remote now, so exactly one more request is expected, the third, with id
        // 2.
        appLovin.onNativeAdsLoaded(Arrays.asList(make.newInstance(local, server.url("/img/icon.png"),
                server.url("/applovin/impression"), server.url("/applovin/click"))));
        assertEquals(3, downloads.getRequestCount());
        // No fetch this time: download1 already holds the icon bytes.
        downloads.getRequest(2).setDestinationUri(Uri.fromFile(new File(activity.getCacheDir(), "download1")));
        shadowOf(downloads.getRequest(2)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id must be a long extra, 2L; an int extra under the same key would not be found by a
        // long lookup.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        // No idle follows this broadcast, so await runs the looper until the second adDidLoad
        // arrives.
        assertTrue(await(() -> messages("adDidLoad").size() == 2));
        ad = new JSONObject(BBBMediator.getNativePlacementJson("native")).getJSONArray("ad_list").getJSONObject(0);
        assertEquals(local, ad.getString("main_path"));
        assertArrayEquals(icon, BBBMediator.getNativeIconImgData("native"));
    }

    @Test
    public void tapjoyBalanceReachesTheEngineAndActionsReachTapjoy() {
        BBBMediator.getTapjoyPoints();
        // The first balance is kept for comparison; the payload is the balance as a decimal
        // integer.
        int before = Integer.parseInt(awaitMessage("sendTapjoyPoints"));
        play("tapjoy", "Tapjoy"); // a completed view credits the user
        BBBMediator.getTapjoyPoints();
        assertTrue(Integer.parseInt(awaitMessage("sendTapjoyPoints")) > before);

        // The call is checked through the Tapjoy log, which must hold the action name level_5.
        BBBMediator.completeAction("Tapjoy", "level_5");
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("actionComplete level_5")));
    }
}
