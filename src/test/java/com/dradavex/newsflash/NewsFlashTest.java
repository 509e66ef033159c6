/*
 * Exercises NewsFlash cross-promotion ads end to end against one local HTTP server shared by the
 * whole class. serveList publishes a mediation index that routes "cross_promo" to NewsFlash,
 * together with the three-ad list and the images. startGame then launches the game and fetches
 * mediation data, which configures NewsFlash. It also resets the server's request log and the ad
 * cache, so each test starts with no cached placement. Tests trigger loads and shows through
 * BBBNewsFlash and check the UnityPlayer messages, the placement JSON, the inflated views and the
 * requests the server receives.
 */
package com.dradavex.newsflash;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
    // Gamma (a video ad) fails on its icon; Alpha and Beta are plain ads with images.
    static final String LIST = "[{\"title\":\"Gamma\",\"body\":\"g\",\"image_url\":\"c.png\",\"icon_url\":\"broken.png\","
            + "\"advertiser_data\":{\"video\":{\"url\":\"https://video.example/watch?v=1\"}}},"
            + "{\"title\":\"Alpha\",\"body\":\"a\",\"image_url\":\"a.png\",\"icon_url\":\"i.png\",\"advertiser_data\":{"
            + "\"call_to_action\":\"Play\",\"image_checksum\":\"ck-a\",\"report_params\":\"ad=1&action=x\","
            + "\"click_url\":\"https://store.example/alpha\"}},"
            + "{\"title\":\"Beta\",\"body\":\"b\",\"image_url\":\"b.png\",\"icon_url\":\"i.png\",\"advertiser_data\":{"
            + "\"call_to_action\":\"Go\",\"report_params\":\"ad=2\",\"click_url\":\"bbbgame://promo/open?item=7\"}}]";
    /**
     * Raw bytes of two drawables served as images, kept so that image data read back can be
     * compared byte for byte.
     */
    static byte[] png1, png2;
    Activity activity;

    @BeforeClass
    public static void serveList() throws Exception {
        // NewsFlash reads its server settings once, so one server serves the whole class.
        startServer();
        png1 = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        png2 = Files.readAllBytes(Paths.get("src/main/res/drawable/closebutton.png"));
        serve("mediation/index.json", "{\"uaid\":\"u\",\"mediationid\":\"m\",\"mediation\":[{\"placement\":\"cross_promo\","
                + "\"type\":\"priority\",\"networks\":[{\"name\":\"NewsFlash\",\"rank\":1}]}],"
                + "\"networkkeys\":{\"networks\":[{\"name\":\"NewsFlash\"}]}}");
        serve("newsflash", LIST);
        serve("assets/a.png", png1);
        serve("assets/b.png", png2);
        serve("assets/c.png", png2);
        serve("assets/i.png", png2);
        // Gamma's icon redirects to a local port the fetch cannot complete, which produces the
        // image failure.
        server.redirect("/assets/broken.png", "http://127.0.0.1:1/");
    }

    /** Starts the game and gets mediation data, as a game does; that configures NewsFlash. */
    @Before
    public void startGame() {
        activity = launch().get();
        BBBMediator.getMediationData("user1", "", true);
        // Blocks until the mediation callback arrives, since NewsFlash is configured from that
        // data.
        assertNotNull(awaitMessage("mediationSucceeded"));
        assertTrue(NewsFlash.isConfigured());
        // the class shares one server and the ads cached so far
        server.requests.clear();
        NativeAdManager.getInstance().clearAllNativeAds();
    }

    static void load(String placement, String params) {
        // Completions accumulate across loads, so the count before the call is taken in order to
        // wait for exactly one more.
        int done = messages("imageDataDownloadComplete").size();
        BBBNewsFlash.loadNewsFlash(placement, params);
        assertTrue(await(() -> messages("imageDataDownloadComplete").size() > done));
    }

    View view(String name) {
        // Resolves an id from its resource name and searches the activity's whole window.
        // findViewById gives null when the view is not on screen, which the close checks rely on.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    View view(View in, String name) {
        // The same lookup, limited to one list row.
        return in.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    static String lastReport() {
        List<String> all = messages("sendReport");
        // Returns the newest sendReport message, and throws when none has been sent yet.
        return all.get(all.size() - 1);
    }

    static JSONArray ads(String placement) throws Exception {
        // Reads the ad_list array of a cached placement; an uncached placement yields "", which
        // JSONObject rejects.
        return new JSONObject(BBBNewsFlash.getNativePlacementJson(placement)).getJSONArray("ad_list");
    }

    @Test
    public void loadReportsImagesWaitsWhenBusyAndClearCacheRefetches() throws Exception {
        // a failed image is reported and the next ad still loads
        load("news", "who=Zo\u00eb");
        // All three ads are kept although Gamma's icon fails: two image successes and one failure.
        // The non-ASCII parameter arrives unchanged in the request body.
        assertEquals(Arrays.asList("news"), messages("newsFlashJsonDataDownloaded"));
        assertEquals(Arrays.asList("news", "news"), messages("newsFlashImageDataDownloaded"));
        assertTrue(messages("newsFlashImageDataFailed").get(0).startsWith("news&image download failed"));
        assertTrue(server.requestsTo("/newsflash").get(0).body.matches("placement=news&.*load_images=true&who=Zo\u00eb&androidID=.*"));
        assertEquals(3, ads("news").length());
        assertTrue(lastReport().startsWith("news_report&news_data&{\"event\":\"load\",\"placement\":\"news\""));
        // The report lists the network attempts, and codes 301 and 213 must both appear.
        assertTrue(lastReport().contains("\"attempted\":[{\"network\":\"NewsFlash\",\"code\":301"));
        assertTrue(lastReport().contains("\"network\":\"NewsFlash\",\"code\":213"));

        // the second request waits as next up; start/range pick the ads
        UnityPlayer.messages.clear();
        // Sent back to back, so "card" queues behind "cross_promo" and their completions come in
        // that order.
        BBBNewsFlash.loadNewsFlash("cross_promo", "start=1");
        BBBNewsFlash.loadNewsFlash("card", "start=2&range=1");
        assertTrue(await(() -> messages("imageDataDownloadComplete").size() == 2));
        assertEquals(Arrays.asList("cross_promo", "card"), messages("imageDataDownloadComplete"));
        assertTrue(messages("sendReport").get(0).contains("\"event\":\"load\",\"placement\":\"cross_promo\""));
        // start is a zero-based index into the list: start=1 gives Alpha and Beta, while start=2
        // with range=1 gives Beta alone.
        assertEquals(2, ads("cross_promo").length());
        assertEquals("Alpha", ads("cross_promo").getJSONObject(0).getString("title"));
        assertEquals(1, ads("card").length());
        assertEquals("Beta", ads("card").getJSONObject(0).getString("title"));

        // a cached placement completes without a request; clear_cache fetches it again
        load("card", "");
        // Three fetches so far (news, cross_promo and card); the cached card adds none.
        assertEquals(3, server.requestsTo("/newsflash").size());
        load("card", "clear_cache=true");
        assertEquals(4, server.requestsTo("/newsflash").size());
        load("card", "clear_all=true");
        assertEquals(5, server.requestsTo("/newsflash").size());
        // clear_all dropped every cached placement, so news has no JSON left.
        assertEquals("", BBBNewsFlash.getNativePlacementJson("news"));
        // an image with a known checksum was stored once and is not fetched again
        assertEquals(1, server.requestsTo("/assets/a.png").size());

        // a placement without ads fails as itself while the next request waits
        serve("newsflash", "[]");
        UnityPlayer.messages.clear();
        // The server now returns an empty list, so "none" loads no ads while "card" waits behind
        // it.
        BBBNewsFlash.loadNewsFlash("none", "");
        BBBNewsFlash.loadNewsFlash("card", "");
        assertTrue(await(() -> !messages("imageDataDownloadComplete").isEmpty()));
        // LIST is restored before the assertions, so later loads in the class get ads again.
        serve("newsflash", LIST);
        // The first report still names the empty placement, as a load event for "none".
        assertTrue(messages("sendReport").get(0).contains("\"event\":\"load\",\"placement\":\"none\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded for real, so an icon never fetched fails
    public void showsListFeatureCardAndVideo() throws Exception {
        // With start=1 the placement holds Alpha and Beta; one fills the feature and the list
        // holds the other, hence a count of one.
        load("cross_promo", "start=1");
        BBBNewsFlash.showNewsFlash("cross_promo");
        assertTrue(await(() -> ((ListView) view("scrollviewwithfeature_portrait_listView")).getCount() == 1));
        assertTrue(lastReport().contains("\"event\":\"show\",\"placement\":\"cross_promo\""));
        view("scrollviewwithfeature_portrait_closeBtn").performClick();
        // Closing removes the whole layout, so its root view is no longer found.
        assertNull(view("scrollviewwithfeature_portrait_native"));
        assertTrue(lastReport().contains("\"event\":\"dismiss\",\"placement\":\"cross_promo\""));

        // rows the list recycles are bound anew, also one whose icon could not be fetched
        JSONArray reordered = new JSONArray(LIST);
        reordered.put(reordered.remove(0)); // Alpha, Beta, Gamma
        // With Gamma moved last and no start given, the reload holds three ads and the list gets
        // two rows, Beta and Gamma.
        serve("newsflash", reordered.toString());
        load("cross_promo", "clear_cache=true");
        serve("newsflash", LIST);
        BBBNewsFlash.showNewsFlash("cross_promo");
        ListView list = (ListView) view("scrollviewwithfeature_portrait_listView");
        assertTrue(await(() -> list.getCount() == 2));
        // A row is built for position 1 (Gamma), reused for position 0 (Beta), then rebound to
        // Gamma. The null icon shows that rebinding drops Beta's image when Gamma's icon was never
        // fetched.
        View row = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, row, list);
        assertEquals("Beta", ((TextView) view(row, "scrollviewwithfeature_portrait_listItem_titleText")).getText().toString());
        list.getAdapter().getView(1, row, list);
        assertNull(((ImageView) view(row, "scrollviewwithfeature_portrait_listItem_gameIcon")).getDrawable());
        // Tapping a row's button opens that ad in the feature view.
        view(row, "scrollviewwithfeature_portrait_listItem_gameBtn").performClick();
        assertEquals("Gamma", ((TextView) view("featureview_portrait_title")).getText().toString());
        view("featureview_portrait_closeBtn").performClick();
        // The feature is closed first, then the list.
        view("scrollviewwithfeature_portrait_closeBtn").performClick();

        // one ad: the feature alone; a list shown just before reads its ads while they are cleared
        List<Runnable> listTask = new ArrayList<>();
        // The task the list uses to read its ads is captured instead of run, then the default
        // executor is restored.
        ShadowPausedAsyncTask.overrideExecutor(listTask::add);
        BBBNewsFlash.showNewsFlash("cross_promo");
        ShadowPausedAsyncTask.overrideExecutor(null);
        int done = messages("imageDataDownloadComplete").size();
        // This load clears the cache and keeps one ad (start=1, range=1 gives Alpha). The captured
        // task runs while that load is under way.
        BBBNewsFlash.loadNewsFlash("cross_promo", "start=1&range=1&clear_cache=true");
        listTask.get(0).run();
        assertTrue(await(() -> messages("imageDataDownloadComplete").size() > done));
        // The list opened before the reload is closed, and the next show finds a single ad and
        // opens only the feature.
        view("scrollviewwithfeature_portrait_closeBtn").performClick();
        BBBNewsFlash.showNewsFlash("cross_promo");
        assertNotNull(view("featureview_portrait_native"));
        view("featureview_portrait_actionBtn").performClick();
        // The action button reports a click event.
        assertTrue(lastReport().contains("\"event\":\"clicked\",\"placement\":\"cross_promo\""));
        view("featureview_portrait_closeBtn").performClick();
        assertNull(view("featureview_portrait_native"));

        // another placement: a card, or the video of a video ad
        load("news", "");
        // Without start the news list is Gamma, Alpha, Beta; index 1 is Alpha, whose call to
        // action is "Play".
        BBBNewsFlash.showNewsFlashById("news", ads("news").getJSONObject(1).getInt("id"));
        assertEquals("Play", ((TextView) view("fullscreenview_portrait_actionBtn")).getText().toString());
        assertTrue(lastReport().contains("\"event\":\"show\",\"placement\":\"news\""));
        view("fullscreenview_portrait_closeBtn").performClick();
        assertNull(view("fullscreenview_portrait_native"));
        assertTrue(lastReport().contains("\"event\":\"dismiss\",\"placement\":\"news\""));
        // Dropping the earlier started intents makes the next read return the video intent.
        shadowOf(activity).clearNextStartedActivities();
        // Index 0 is Gamma, whose advertiser data holds a video URL, so a viewer intent for that
        // URL is started and a show is still reported.
        BBBNewsFlash.showNewsFlashByIndex("news", 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example/watch?v=1", video.getDataString());
        assertTrue(lastReport().contains("\"event\":\"show\",\"placement\":\"news\""));
        // the impressions of the feature and the card and the click reached the reporting URL
        assertTrue(await(() -> server.requestsTo("/report").size() == 3));
    }

    @Test
    public void nativeDataImagesAndTracking() throws Exception {
        // start=1 puts Alpha at index 0 and Beta at index 1.
        load("native_news", "start=1");
        JSONObject json = new JSONObject(BBBNewsFlash.getNativePlacementJson("native_news"));
        assertEquals("native_news", json.getString("placement_name"));
        JSONObject alpha = json.getJSONArray("ad_list").getJSONObject(0);
        assertEquals("Play", alpha.getString("action"));
        // Alpha's main image a.png is png1 and its icon i.png is png2, both returned as raw bytes.
        assertArrayEquals(png1, BBBNewsFlash.getNativeMainImgData("native_news", 0));
        assertArrayEquals(png2, BBBNewsFlash.getNativeIconImgData("native_news", 0));

        BBBNewsFlash.reportNativeAdImpression(alpha.getInt("id"), "native_news");
        assertTrue(await(() -> server.requestsTo("/report").size() == 1));
        // The impression sends one request to the reporting URL and a report carrying code 303;
        // the click below does the same with 304.
        assertTrue(lastReport().contains("\"code\":303"));
        shadowOf(activity).clearNextStartedActivities();
        BBBNewsFlash.reportNativeAdClick(alpha.getInt("id"), "native_news");
        assertTrue(await(() -> server.requestsTo("/report").size() == 2));
        assertTrue(lastReport().contains("\"code\":304"));
        // The click also opens Alpha's click_url in a viewer.
        assertEquals("https://store.example/alpha", shadowOf(activity).getNextStartedActivity().getDataString());
        // The request body is Alpha's report_params with the action value replaced:
        // "ad=1&action=x" becomes ad=1 with action=impression, and action=click for the click.
        assertEquals(Map.of("ad", "1", "action", "impression"), NewsFlash.splitQuery(server.requestsTo("/report").get(0).body));
        assertEquals(Map.of("ad", "1", "action", "click"), NewsFlash.splitQuery(server.requestsTo("/report").get(1).body));

        // a bbb link goes to the game as a deep link
        BBBNewsFlash.reportNativeAdClick(json.getJSONArray("ad_list").getJSONObject(1).getInt("id"), "native_news");
        assertEquals("{\"action\":\"open\",\"params\":{\"item\":\"7\"}}", awaitMessage("sendDeepLinkMsg"));

        // such a link tapped while a load is in flight leaves that load alone
        BBBNewsFlash.loadNewsFlash("other", "start=1");
        // The deep link arrives between two loads, and both still complete with their own ranges:
        // "other" has Alpha and Beta, "third" Beta alone.
        BBBNewsFlash.reportNativeAdClick(json.getJSONArray("ad_list").getJSONObject(1).getInt("id"), "native_news");
        BBBNewsFlash.loadNewsFlash("third", "start=2&range=1");
        assertTrue(await(() -> messages("imageDataDownloadComplete").containsAll(Arrays.asList("other", "third"))));
        assertEquals(2, ads("other").length());
        assertEquals(1, ads("third").length());
    }

    @Test
    public void newsFlashServesAMediationPlacement() {
        // The mediation index routes cross_promo to NewsFlash, so load, show and dismiss each
        // report "placement&network".
        BBBMediator.loadPlacement("cross_promo", "");
        assertEquals("cross_promo&NewsFlash", awaitMessage("adDidLoad"));
        BBBMediator.showPlacement("cross_promo", "", true, false);
        assertEquals("cross_promo&NewsFlash", awaitMessage("adDidShow"));
        view("scrollviewwithfeature_portrait_closeBtn").performClick();
        assertEquals("cross_promo&NewsFlash", awaitMessage("adDidDismiss"));
    }
}
