/*
 * Mediates ad placements for an Android app: it fetches a JSON mediation config, builds
 * per-placement lists of network objects created by reflection, and reports outcomes through
 * BBBAds callbacks. A background AsyncTask posts device and game parameters to the mediation
 * server, then falls back to a cached copy in SharedPreferences and then to a bundled raw resource
 * before parsing into the shared placements list. loadPlacement picks a network by priority or
 * weighted random rank and starts a 5 s timeout. The networks' callbacks then retry the next
 * network, record the loaded one, or report the result. Impression caps and frequency windows
 * persist in SharedPreferences keyed by placement name, and lifecycle calls are forwarded by
 * reflection to each network class listed under networkkeys in the config.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one mediator per process; placements is filled on the
 * AsyncTask's background thread while loads, shows and network callbacks read it from other
 * threads.
 */
public class BBBMediator {

    private static final String LOG_TAG = "BBBMediator";
    /**
     * Time a network gets to report its load before startLoadTimer's TimeoutTask fails it with
     * MEDIATION_LOAD_TIMEOUT and the next network is tried.
     */
    private static final long LOAD_TIMEOUT = 5000; // in milliseconds (5000 ms == 5.0s)
    private static final long LOG_LEVEL_TIMEOUT = 86400000;  // in milliseconds (86400000 ms == 24.0h or 1days)
    private static final String testplacement = "test_placement";
    /**
     * Mediation endpoint; when the bbb.mediation.url system property is set, its value replaces
     * this for the POST in AsyncMediationDataGetter.
     */
    private static final String baseURL = "https://mediation-server.example/mediation/";
    /**
     * Prefix for branded impression pings; the entity string is appended directly after it, and
     * the bbb.brandedad.url system property can replace this prefix.
     */
    private static final String brandedAdBaseURL = "https://pubads.g.doubleclick.net/gampad/ad?iu=/718/pixeltester/";
    /**
     * Sent as the mv parameter, both in deviceParams and at the head of paramsFromGame.
     */
    private static final int MEDIATION_VERSION = 2;
    /**
     * Set by setUserId before each mediation request and passed to every network's init, so
     * networks created from that response see the current id.
     */
    private static String userID = "";
    private static boolean isTestUser = false;
    /**
     * Rebuilt from scratch on the mediation background thread for each request; it holds the
     * device half of the POST body, shaped like mv=2&androidID=...&osVersion=....
     */
    public static String deviceParams = "";
    /**
     * Built by getMediationData as "mv=2&" followed by the game's raw parameters; the POST body
     * instead appends those raw parameters to deviceParams.
     */
    public static String paramsFromGame = "";
    /**
     * Value of the platform=... entry parsed from the game's parameters; it keeps its previous
     * value when a later request has no such entry.
     */
    public static String platformName = "";
    /**
     * uaID and mediationID come from the top-level uaid and mediationid keys of the last JSON that
     * loadPlacementsFromJSON parsed.
     */
    public static String uaID = "";
    public static String mediationID = "";

    /**
     * Both views exist only while an indicator is on screen: startLoadingIndicator creates them
     * when both are null, and endLoadingIndicator removes them and sets them back to null on the
     * main thread.
     */
    private static ProgressBar loadingIndicator;
    private static LinearLayout indicatorLayout;

    //stores settings for placements that must persist such as capping/freq
    public static SharedPreferences adSettings = null;

    //list of placements (from mediation)
    private static volatile List<Placement> placements = new CopyOnWriteArrayList<Placement>();

    //used for first install stuff:
    public static SharedPreferences settings = null;
    /**
     * Raw text of the mediation config last fetched or loaded; empty means none, in which case
     * getNetworkString falls back to the cache and then the bundled resource. The lifecycle
     * dispatch and onBackPressed read its networkkeys section.
     */
    public static String networkString = "";
    /**
     * True while the app runs its first session after install; set by checkFirstSession and
     * cleared by checkFirstInstall after the held-back lifecycle calls are replayed.
     */
    public static boolean isFirstSession = false;

    /**
     * Runs on the Timer's own thread, not the main thread. It sends the network down the same
     * loadFailed path a network error would take, carrying the original load parameter so the
     * retry uses it.
     */
    private static class TimeoutTask extends TimerTask {
        private BBBNetwork network;
        private String loadParam;
        public TimeoutTask(BBBNetwork network, String loadParam) {
            this.network = network;
            this.loadParam = loadParam;
        }

        public void run() {
            BBBLogger.log(3, LOG_TAG, "Ad network (" + network.name
                    + ") load timed out, trying next available network");
            loadFailed(network, new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_LOAD_TIMEOUT), loadParam);
        }
    }

    /**
     * Sends one GET to record a branded ad impression; params[0] is the entity path and params[1]
     * the timestamp. Only the status code is checked and the body is never read.
     */
    private static class AsyncBrandedAdImpressionSender extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // Example: entity "abc" and timestamp "123" give "abc&sz=1x1&c=123", which is
                // appended as-is to the base URL.
                String urlParams = params[0] + "&sz=1x1&c=" + params[1];

                String urlString = System.getProperty("bbb.brandedad.url", brandedAdBaseURL) + urlParams;

                BBBLogger.log(3, LOG_TAG, "Sending branded ad impression to: " + urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // setFollowRedirects is a static HttpURLConnection setting, so it changes redirect
                // handling for every connection the process opens afterwards, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                connection.setRequestMethod("GET");

                // When the response is still a 301 or 302, the Location header is opened once as a
                // fresh GET and the first connection is closed; no further redirect is chased by
                // hand.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {

                    String redirectUrl = connection.getHeaderField("Location");

                    url = new URL(redirectUrl);
                    connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    BBBLogger.log(3, LOG_TAG, "Redirecting to: " + redirectUrl);
                }

                // A failed ping is only logged; nothing is retried or reported to BBBAds.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "Response Code: " + connection.getResponseCode());
                    Log.e(LOG_TAG, "Response Message: " + connection.getResponseMessage());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + e.toString() + " stack: ", e);
            }
            // The catch does not return, so the disconnect runs after both the success path and
            // the exception path.
            if (connection != null)
                connection.disconnect();
            return null;
        }
    }

    /**
     * Runs the whole mediation fetch off the main thread; params[0] is the game's parameter
     * string. Data is tried from the server, then the cached copy, then the bundled raw resource.
     * The first source that parses calls BBBAds.mediationSucceeded, and if none parses,
     * mediationFailed is called.
     */
    private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String ... params) {
            // deviceParams is reset first so repeated requests do not accumulate values from
            // earlier ones.
            deviceParams = "";
            deviceParams = deviceParams.concat("mv=" + MEDIATION_VERSION);
            deviceParams = deviceParams.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
            deviceParams = deviceParams.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
            deviceParams = deviceParams.concat("&gameVersion=" + BBBDeviceDataGrabber.getGameVersionName());
            deviceParams = deviceParams.concat("&versionCode=" + BBBDeviceDataGrabber.getGameVersionCode());
            deviceParams = deviceParams.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
            deviceParams = deviceParams.concat("&device=" + BBBDeviceDataGrabber.getDevice());
            deviceParams = deviceParams.concat("&model=" + BBBDeviceDataGrabber.getModel());
            deviceParams = deviceParams.concat("&userLocation=" + BBBDeviceDataGrabber.getUserLocation());


            HttpURLConnection connection = null;
            try {
                //Connect to our servers and get the response
                BBBLogger.log(3, LOG_TAG, "Getting Mediation");
                // When the bbb.mediation.url system property is present, it overrides baseURL.
                URL url = new URL(System.getProperty("bbb.mediation.url", baseURL));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Example body: deviceParams "mv=2&androidID=..." followed by
                // "&platform=android&lang=en" when the game passed "platform=android&lang=en"; an
                // empty game string adds nothing.
                String postParams = deviceParams;
                if (params[0].length() > 0)
                    postParams += "&" + params[0];

                BBBLogger.log(3, LOG_TAG, "mediation parameters: " + postParams);
                // Content-Length and the written bytes both come from getBytes() with the default
                // charset, so they agree.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(postParams.getBytes().length));
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postParams.getBytes());
                wr.flush();
                wr.close();

                // The whole response is read line by line and rejoined with \n, so a trailing
                // newline is added even if the server sent none; JSON parsing ignores it.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                String mediationString = "";
                while ((line = br.readLine()) != null) {
                    mediationString = mediationString.concat(line + "\n");
                }
                is.close();
                br.close();

                BBBLogger.log(4, LOG_TAG, "Mediation String recieved: " + mediationString);

                // networkString takes the raw response before parsing, so it holds the server text
                // even when parsing fails; the fallbacks below then replace it.
                networkString = mediationString;

                // The server copy is cached only when it parses, and placements is already filled
                // by the time mediationSucceeded is called.
                if (loadPlacementsFromJSON(mediationString)) {
                    BBBAds.mediationSucceeded();

                    //when mediation succeeds, we cache the given ad network preferences in shared preferences:
                    BBBLogger.log(3, LOG_TAG, "Caching Ad Network Preferences");
                    // The cache lives in the <package>.bbb.networkCache preferences file under key
                    // bbb.networkCache; onCreate, getNetworkString and both fallback chains read
                    // the same entry.
                    SharedPreferences sharedPref = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.networkCache", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("bbb.networkCache", mediationString);
                    // commit blocks until the write is done; this code runs on the background
                    // thread.
                    editor.commit();

                    try {
                        JSONObject jsonObj = new JSONObject(mediationString);
                        if (jsonObj != null) {
                            // A top-level test_mode key with any value shows the test overlay
                            // listing every placement's networks and marks the reporter's user as
                            // a test user. This happens only for a server response, not for cached
                            // or bundled data.
                            if (jsonObj.has("test_mode")) {
                                BBBAdTest.createUIOverlay(getTestPlacements());
                                BBBReporter.setIsTestUser(true);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
                    }
                } else { //if we fail to get good data or any data from the server, we retrieve the last stored ad network preferences
                    // loadPlacementsFromJSON cleared placements when it threw on the server text,
                    // so the cache parse starts from an empty list.
                    BBBLogger.log(3, LOG_TAG, "Corrupted data from network, trying cached network preferences");
                    SharedPreferences sharedPref = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.networkCache", Context.MODE_PRIVATE);
                    // A missing cache entry yields "", which fails to parse and moves on to the
                    // bundled resource.
                    mediationString = sharedPref.getString("bbb.networkCache", "");
                    networkString = mediationString;
                    if (loadPlacementsFromJSON(mediationString)) {
                        BBBLogger.log(3, LOG_TAG, "Mediation succeeded");
                        BBBAds.mediationSucceeded();
                    } else { //if we fail to get cached data, we finally resort to the local data
                        BBBLogger.log(3, LOG_TAG, "Corrupted data from network, no cached preferences, using local JSON data");
                        // The last resort is R.raw.settings; getLocalMedJSON returns "" if that
                        // read fails.
                        mediationString = getLocalMedJSON();
                        networkString = mediationString;
                        if (loadPlacementsFromJSON(mediationString)) {
                            BBBLogger.log(3, LOG_TAG, "Mediation succeeded");
                            BBBAds.mediationSucceeded();
                        }
                        else {
                            // networkString is emptied so getNetworkString later retries the cache
                            // and bundled resource instead of returning text that did not parse.
                            networkString = "";
                            BBBLogger.log(3, LOG_TAG, "Mediation failed");
                            BBBAds.mediationFailed();
                        }
                    }
                }
            } catch (Exception e1) {
                // Any exception while connecting, writing or reading lands here and runs the same
                // cache-then-bundled chain as a parse failure, without the test_mode check.
                BBBLogger.log(2, LOG_TAG, "Failure to recieve network data from server, trying cached network preferences");
                SharedPreferences sharedPref = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.networkCache", Context.MODE_PRIVATE);
                String mediationString = sharedPref.getString("bbb.networkCache", "");
                networkString = mediationString;
                if (loadPlacementsFromJSON(mediationString)) {
                    BBBLogger.log(3, LOG_TAG, "Mediation succeeded");
                    BBBAds.mediationSucceeded();
                } else {
                    BBBLogger.log(3, LOG_TAG, "Failure to recieve network data from server and cache, using local JSON data");
                    mediationString = getLocalMedJSON();
                    networkString = mediationString;
                    if (loadPlacementsFromJSON(mediationString)) {
                        BBBLogger.log(3, LOG_TAG, "Mediation succeeded");
                        BBBAds.mediationSucceeded();
                    } else {
                        BBBLogger.log(3, LOG_TAG, "Mediation Failed");
                        BBBAds.mediationFailed();
                    }
                }
            }
            if (connection != null)
                connection.disconnect();
            return null;
        }
    }

    /**
     * On the first call after install, this stores false in the install flag and then, on the main
     * thread, replays onCreate, onStart and onResume. At that point isFirstSession is still true
     * and firstInstall() now returns false. canCallSystemEventForEachNetwork therefore passes only
     * networks whose enableOnFirstInstall is false, so those held back at app start finally get
     * their lifecycle calls, while networks that were already started are skipped.
     */
    private static void checkFirstInstall() {
        if (firstInstall()) {
            BBBLogger.log(2, LOG_TAG, "This is first install");
            if (settings == null) {
                settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.install", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = settings.edit();
            // The flag is keyed by the package name inside the <package>bbb.install preferences
            // file; storing false is what makes firstInstall() return false from now on.
            editor.putBoolean(BBBAds.getContext().getPackageName(), false);
            editor.commit();
            BBBAds.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onCreate();
                    onStart();
                    onResume();

                    // onCreate above calls checkFirstSession, which leaves an already-true
                    // isFirstSession unchanged, so it is cleared only here after the replay.
                    if (isFirstSession) {
                        BBBLogger.log(3, LOG_TAG, "isFirstSession is now false");
                        isFirstSession = false;
                    }
                }
            });
        }
    }

    //used in this class to check for first install
    private static boolean firstInstall() {
        // Opens the install preferences lazily; a missing entry defaults to true, so a fresh
        // install reads as first install until checkFirstInstall stores false.
        if (settings == null) {
            settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.install", Context.MODE_PRIVATE);
        }
        BBBLogger.log(3, LOG_TAG, "Is this first install?: " + settings.getBoolean(BBBAds.getContext().getPackageName(), true));
        return settings.getBoolean(BBBAds.getContext().getPackageName(), true);
    }

    /**
     * Entry point for fetching mediation. It runs checkFirstInstall first, optionally clears
     * placements, and starts a fetch only when placements is empty, so a second call without
     * clearing only logs a warning. The user id is stored before the async task starts so that
     * networks built from the response are initialized with it.
     */
    public static void getMediationData(final String userId, final String mediationParams, final boolean cleanDataBeforeMediation) {
        checkFirstInstall();

        if (placements != null) {
            if (cleanDataBeforeMediation) {
                clearMediationData();
            }
            if (placements.isEmpty()) {
                BBBLogger.log(3, LOG_TAG, "getMediationData");

                setUserId(userId);
                // Example: mediationParams "platform=android&lang=en" gives paramsFromGame
                // "mv=2&platform=android&lang=en".
                paramsFromGame = "mv=" + MEDIATION_VERSION + "&" + mediationParams;
                BBBLogger.log(3, LOG_TAG, "paramsFromGame " + paramsFromGame);

                //get our platform:
                if(mediationParams.contains("&")){
                    // Parsing runs only when there is at least one "&", so a lone
                    // "platform=android" is not parsed. An entry such as "platform=a=b" splits
                    // into three parts and is skipped.
                    String[] subString = mediationParams.split("&");
                    for(int i = 0; i < subString.length; i++){
                        if(subString[i].contains("=")){
                            String[] tagContent = subString[i].split("=");
                            if(tagContent.length == 2 && tagContent[0].equals("platform")){
                                platformName = tagContent[1];
                            }

                        }
                    }
                }
                if (platformName.equals("")){
                    BBBLogger.log(2, LOG_TAG, "Platform name could not be parsed");
                }

                //starts the AsyncTask from the main thread:
                BBBAds.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The AsyncTask is created and executed on the main thread, as the
                        // framework class requires, while doInBackground does the fetch on a
                        // worker thread.
                        new AsyncMediationDataGetter().execute(mediationParams);
                    }
                });
            } else {
                Log.w(LOG_TAG, "Clear mediation data before downloading new stuff");
            }
        }
    }

    /**
     * Both strings are checked before anything is posted; null or empty input only logs and sends
     * nothing.
     */
    public static void sendBrandedAdImpression(final String entity, final String timestamp) {
        if (entity == null || entity.isEmpty()) {
            BBBLogger.log(2, LOG_TAG, "Null or empty string found for entity");
        } else if(timestamp == null || timestamp.isEmpty()) {
            BBBLogger.log(2, LOG_TAG, "Null or empty string found for timestamp");
        } else {
            BBBAds.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new AsyncBrandedAdImpressionSender().execute(entity, timestamp);
                }
            });
        }
    }

    /**
     * Adds a centered ProgressBar, inside a LinearLayout filling the activity, on top of the
     * existing content. Nothing happens when an indicator already exists, and the views are built
     * on the main thread.
     */
    private static void startLoadingIndicator() {
        BBBLogger.log(3, LOG_TAG, "startLoadingIndicator");
        if (loadingIndicator == null && indicatorLayout == null) {
            BBBAds.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = BBBAds.getActivity();
                    indicatorLayout = new LinearLayout(activity);
                    loadingIndicator = new ProgressBar(activity);
                    // getIdentifier returns 0 when the app has no progressBar id resource, so the
                    // view then gets id 0.
                    int id = BBBAds.getActivity().getResources().getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
                    loadingIndicator.setId(id);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    indicatorLayout.addView(loadingIndicator, llParams);
                    indicatorLayout.setGravity(Gravity.CENTER);
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    activity.addContentView(indicatorLayout, rlParams);
                }
            });
        }
    }

    /**
     * When no indicator exists, the posted Runnable does nothing, which is why the failure paths
     * can call this unconditionally.
     */
    private static void endLoadingIndicator() {
        BBBLogger.log(3, LOG_TAG, "endLoadingIndicator");
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(loadingIndicator != null){
                    loadingIndicator.setVisibility(View.GONE);
                    ((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
                    loadingIndicator = null;
                    indicatorLayout = null;
                }
            }
        });
    }

    /**
     * Returns the native ad JSON for a placement, or "". When BBBNativeAdManager has no data,
     * BBBNewsFlash is asked instead. Otherwise the JSON is returned only if the placement exists
     * in the current mediation and still has a loaded network.
     */
    public static String getNativePlacementJson(String placementName) {
        BBBLogger.log(3, LOG_TAG, "getNativePlacementJson: " + placementName);
        BBBNativeAdManager nativeAdManager = BBBNativeAdManager.getInstance();
        BBBNativeAdPlacement placementData = nativeAdManager.getNativeAdPlacement(placementName);
        String json = "";
        if (placementData == null) {
            json = BBBNewsFlash.getNativePlacementJson(placementName);
            if (json == "")
                BBBLogger.log(2, LOG_TAG, "placementData is null: " + placementName);
        } else {
            // validate
            Placement placement = getPlacementFromString(placementData.placementName);
            if ((placement != null) && (placement.loadedNetwork != null))
                json = placementData.getJsonRepresentation();
        }
        BBBLogger.log(4, LOG_TAG, "json: " + json);

        return json;
    }

    /**
     * Returns null unless native data exists and the placement still has a loaded network. Fetch
     * this before getNativeIconImgData, because the icon call clears loadedNetwork.
     */
    public static byte[] getNativeMainImgData(String placementName) {
        BBBLogger.log(3, LOG_TAG, "getNativeMainImgData: " + placementName);
        BBBNativeAdManager nativeAdManager = BBBNativeAdManager.getInstance();
        BBBNativeAdPlacement placementData = nativeAdManager.getNativeAdPlacement(placementName);
        if (placementData == null) {
            BBBLogger.log(2, LOG_TAG, "placementData is null: " + placementName);
            return null;
        } else {
            // validate
            Placement placement = getPlacementFromString(placementData.placementName);
            if ((placement == null) || (placement.loadedNetwork == null))
                return null;

            return placementData.getMainImgData();
        }
    }

    /**
     * Uses the same checks as getNativeMainImgData, but reading the icon also clears
     * loadedNetwork. Afterwards isPlacementLoaded is false, and the main image and JSON getters
     * return null or "" until another load succeeds.
     */
    public static byte[] getNativeIconImgData(String placementName) {
        BBBLogger.log(3, LOG_TAG, "getNativeIconImgData: " + placementName);
        BBBNativeAdManager nativeAdManager = BBBNativeAdManager.getInstance();
        BBBNativeAdPlacement placementData = nativeAdManager.getNativeAdPlacement(placementName);
        if (placementData == null) {
            Log.w(LOG_TAG, "placementData is null: " + placementName);
            return null;
        } else {
            // validate
            Placement placement = getPlacementFromString(placementData.placementName);
            if ((placement == null) || (placement.loadedNetwork == null))
                return null;

            byte[] result = placementData.getIconImgData();
            // Clearing the loaded network here marks the native ad as consumed, so it cannot also
            // be shown through showPlacement.
            placement.loadedNetwork = null;
            return result;
        }
    }

    /**
     * Forwards the impression by numeric placement id and app name to BBBNativeAdManager; unlike
     * the getters above, no mediation placement is looked up.
     */
    public static void reportNativeAdImpression(int placementID, String appName) {
        BBBNativeAdManager nativeAdManager = BBBNativeAdManager.getInstance();
        nativeAdManager.reportNativeAdImpression(placementID, appName);
    }

    public static void reportNativeAdClick(int placementID, String appName) {
        BBBNativeAdManager nativeAdManager = BBBNativeAdManager.getInstance();
        nativeAdManager.reportNativeAdClick(placementID, appName);
    }

    /**
     * Placement prefs live in the <package>bbb.placementSettings file under placementName + pref,
     * e.g. "mainImpressions" for placement "main"; a missing key reads as 0.
     */
    private static int getIntPlacementPref(String pref, String placementName) {
        if (adSettings == null) {
            adSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.placementSettings", Context.MODE_PRIVATE);
        }
        return adSettings.getInt(placementName + pref, 0);
    }

    /**
     * commit writes synchronously, so the stored count or time is in place before the next check
     * reads it.
     */
    private static void setIntPlacementPref(String pref, String placementName, int value) {
        if (adSettings == null) {
            adSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.placementSettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = adSettings.edit();
        editor.putInt(placementName + pref, value);
        editor.commit();
    }

    /**
     * A missing start time reads as 0, so the first check of any cap window or frequency timer
     * finds it expired.
     */
    private static long getLongPlacementPref(String pref, String placementName) {
        if (adSettings == null) {
            adSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.placementSettings", Context.MODE_PRIVATE);
        }
        return adSettings.getLong(placementName + pref, 0);
    }

    private static void setLongPlacementPref(String pref, String placementName, long value) {
        if (adSettings == null) {
            adSettings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+"bbb.placementSettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = adSettings.edit();
        editor.putLong(placementName + pref, value);
        editor.commit();
    }

    /**
     * Returns true when the cap window has run out and was just restarted, with CapStartTime set
     * to now and Impressions set to 0. Example: with a one-hour cap (3,600,000 ms) started at T, a
     * check at T+1,800,000 returns false and one at T+3,600,001 resets and returns true. With no
     * cap configured it writes nothing and returns true; for an unknown placement it returns
     * false.
     */
    private static boolean isCapTimerExpired(String placementName) {
        //timer needs to be reset
        boolean needTimerReset = true;
        Placement placement = getPlacementFromString(placementName);
        if (placement != null) {
            //we cant make that decision if there is no cap set
            if (placement.impressionCap > 0 && placement.cappingInMs > 0) {
                //check against the stored cap start time
                if (System.currentTimeMillis() <= getLongPlacementPref("CapStartTime", placement.name) + placement.cappingInMs) {
                    needTimerReset = false;
                }

                if (needTimerReset) {
                    BBBLogger.log(2, LOG_TAG, "Resetting cap timer for placement: " + placement.name + " because it expired");
                    setLongPlacementPref("CapStartTime", placement.name, System.currentTimeMillis());
                    setIntPlacementPref("Impressions", placement.name, 0); //this value is the times its shown since the start of the capping time
                }
            }
        } else {
            needTimerReset = false;
        }
        return needTimerReset;
    }

    /**
     * True when a cap is configured, its window is still running and Impressions has reached
     * impressionCap. It is false when no cap is set or the window has just been reset, and an
     * unknown placement counts as reached. The && order means isCapTimerExpired, which may reset
     * the stored count, runs only for capped placements.
     */
    private static boolean isCapReached(String placementName) {
        boolean isCapReached = true;
        Placement placement = getPlacementFromString(placementName);
        if (placement != null) {
            //this returns false if we have no impression cap
            if (placement.impressionCap > 0 && placement.cappingInMs > 0 && !isCapTimerExpired(placementName)) {
                BBBLogger.log(3, LOG_TAG, "Placement: " + placement.name + ", Impression Cap: " + placement.impressionCap + ", Current Impressions: " + getIntPlacementPref("Impressions", placement.name));
                // Hitting the cap exactly blocks further loads: impressionCap 3 with 3 stored
                // impressions counts as reached.
                if (placement.impressionCap <= getIntPlacementPref("Impressions", placement.name)) {
                    isCapReached = true;
                } else {
                    isCapReached = false;
                }
            } else {
                isCapReached = false;
            }
        } else {
            isCapReached = true;
        }
        return isCapReached;
    }

    /**
     * True when frequencyInMs is 0 or more than frequencyInMs has passed since FrequencyStartTime,
     * which dismissed sets; false for an unknown placement. Example: a 5-minute frequency (300,000
     * ms) after a dismiss at T blocks loads until T+300,000 and allows them from T+300,001.
     */
    private static boolean isFrequencyTimerExpired(String placementName) {
        boolean frequencyTimerExpired = true;
        Placement placement = getPlacementFromString(placementName);
        if (placement != null) {
            if (placement.frequencyInMs > 0) {

                long now = System.currentTimeMillis(); //gets current phone time
                long freqTime = getLongPlacementPref("FrequencyStartTime", placement.name); //gets time that has been stored from last expiration

                if (now <= freqTime + placement.frequencyInMs) { //if time now is smaller than time stored + freq timer
                    frequencyTimerExpired = false;
                }
            }
        } else {
            frequencyTimerExpired = false;
        }

        return frequencyTimerExpired;
    }

    /**
     * Empties placements so that getMediationData will fetch again. After a reload, the new
     * placements carry a new timeCreated, which lets the network callbacks ignore events from
     * networks of the cleared list.
     */
    public static void clearMediationData() {
        BBBLogger.log(3, LOG_TAG, "clearMediationData");
        if (placements != null) {
            placements.clear();
        }

        //also, if theres a debug overlay, we destroy it:
        if (BBBAdTest.isActive()) {
            BBBAdTest.DestroyUI();
        }
        BBBReporter.setIsTestUser(false);
    }

    /**
     * Checks, in order, the impression cap, the frequency timer and the next untried network. The
     * first check that fails ends the load with its own error code: it notifies BBBAds, finalizes
     * the report, resets every network's loadAttempted and drops autoShow. Otherwise the chosen
     * network's load and its 5 s timeout start on the main thread. Networks are marked attempted
     * only by loadFailed, which calls back here to try the next one.
     */
    public static void loadPlacement(String placementName, String param) {
        BBBLogger.log(3, LOG_TAG, "loadPlacement: " + placementName + " with param: " + param);

        final Placement curPlacement = getPlacementFromString(placementName);

        if (curPlacement != null) {
            // A retry from loadFailed finds the report already open, so all attempts of one load
            // end up in a single report.
            if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName)) //only start a new report if one doesnt already exist for this placement
                BBBReporter.getReporter("ClarkKent").createReport("load", placementName);

            if (!isCapReached(curPlacement.name)) {
                if (isFrequencyTimerExpired(curPlacement.name)) {
                    // getNextNetwork returns null once every network is marked attempted, or for a
                    // rankType other than percent or priority.
                    final BBBNetwork curNetwork = getNextNetwork(curPlacement.networks, curPlacement.rankType);
                    if (curNetwork != null) {
                        final String fParam = param;
                        BBBAds.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The timer starts before load, so a network that never calls back
                                // is still failed after LOAD_TIMEOUT.
                                curPlacement.startLoadTimer(curNetwork, fParam);
                                curNetwork.load(fParam);
                            }
                        });
                    } else {
                        endLoadingIndicator();
                        BBBLogger.log(1, LOG_TAG, "all_networks_failed");
                        BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_ALL_NETWORKS_FAILED);
                        BBBAds.adDidFailLoad(placementName, "", Integer.toString(networkEvent.getCode()));
                        BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "", networkEvent);
                        // Resetting loadAttempted lets the next loadPlacement call start again
                        // from the full network list.
                        resetLoadStatusOfNetworks(curPlacement.networks);
                        curPlacement.autoShow = false; //if it failed to load we shouldn't need this point anymore
                        if (BBBAdTest.isActive()) {
                            BBBAdTest.allNetworksFailed("load");
                        }
                    }
                } else {
                    endLoadingIndicator();
                    BBBLogger.log(1, LOG_TAG, "frequency_cap_reached");
                    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_FREQUENCY_CAP_MAX);
                    networkEvent.addData("reason", "Frequency Cap Reached");
                    BBBAds.adDidFailLoad(placementName, "", Integer.toString(networkEvent.getCode()));
                    BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "", networkEvent);
                    resetLoadStatusOfNetworks(curPlacement.networks);
                    curPlacement.autoShow = false; //if it failed to load we shouldn't need this point anymore
                    if (BBBAdTest.isActive()) {
                        BBBAdTest.allNetworksFailed("load");
                    }
                }
            } else {
                endLoadingIndicator();
                BBBLogger.log(1, LOG_TAG, "view_cap_reached");
                BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_IMPRESSION_CAP_MAX);
                networkEvent.addData("reason", "View Cap Reached");
                BBBAds.adDidFailLoad(placementName, "", Integer.toString(networkEvent.getCode()));
                BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "", networkEvent);
                resetLoadStatusOfNetworks(curPlacement.networks);
                curPlacement.autoShow = false; //if it failed to load we shouldn't need this point anymore
                if (BBBAdTest.isActive()) {
                    BBBAdTest.allNetworksFailed("load");
                }
            }
        } else {
            // An unknown placement gets no report, since none was opened for it.
            BBBLogger.log(2, LOG_TAG, "placement_not_found");
            BBBAds.adDidFailLoad(placementName, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
        }
    }

    /**
     * Shows the placement's loaded network if it has one. Otherwise, with requirePreload, the show
     * fails with NETWORK_SHOW_WITHOUT_LOAD. Without requirePreload, it sets autoShow and starts
     * loadPlacement, and loadSucceeded later calls back here with requirePreload and showIndicator
     * false to show the ad.
     */
    public static void showPlacement(String placementName, String param, boolean requirePreload, boolean showIndicator) {
        BBBLogger.log(3, LOG_TAG, "showPlacement: " + placementName + " with param: " + param + " require preload? " + requirePreload + " requireLoadingIndicator? " + showIndicator);

        Placement placementToShow = getPlacementFromString(placementName);

        if (placementToShow != null) {
            if (placementToShow.loadedNetwork != null) { //if it has a loaded network, we can show
                if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName)) //only start a new report if one doesnt already exist for this placement
                    BBBReporter.getReporter("ClarkKent").createReport("show", placementName);
                endLoadingIndicator();
                final BBBNetwork networkToShow = placementToShow.loadedNetwork;
                BBBAds.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        networkToShow.show(param);
                    }
                });
                // loadedNetwork is cleared right away, before show runs on the main thread, so the
                // same load cannot be shown twice and isPlacementLoaded turns false immediately.
                placementToShow.loadedNetwork = null;
                placementToShow.autoShow = false;
            } else {
                if (requirePreload) {//a preloaded ad is required, so showing fails
                    if (!BBBReporter.getReporter("ClarkKent").hasOpenReport(placementName)) //only start a new report if one doesnt already exist for this placement
                        BBBReporter.getReporter("ClarkKent").createReport("show", placementName);
                    BBBLogger.log(3, LOG_TAG, "placement to show has no preloaded ad");
                    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_WITHOUT_LOAD);
                    BBBAds.adDidFailShow(placementName, "", Integer.toString(networkEvent.getCode()));
                    BBBReporter.getReporter("ClarkKent").finalizeReport(placementName, "", networkEvent);
                } else {
                    //otherwise we load and show it once loaded
                    if (showIndicator) {
                        startLoadingIndicator();
                    }
                    placementToShow.autoShow = true;
                    // The show parameter is kept for the later autoShow call from loadSucceeded;
                    // the same value is also passed as the load parameter.
                    placementToShow.autoShowParam = param;
                    loadPlacement(placementName, param);
                }
            }
        } else {
            // Unknown placements fail with MEDIATION_PLACEMENT_NOT_FOUND and open no report.
            BBBAds.adDidFailShow(placementName, "", Integer.toString(new BBBNetworkEvent(BBBNetworkEvent.AdError.MEDIATION_PLACEMENT_NOT_FOUND).getCode()));
            BBBLogger.log(2, LOG_TAG, "placement_not_found");
        }
    }

    /**
     * True only when the placement exists and a network has loaded that has not yet been shown or
     * consumed by getNativeIconImgData.
     */
    public static boolean isPlacementLoaded(String placementName) {
        BBBLogger.log(3, LOG_TAG, "isPlacementLoaded");
        boolean isLoaded = false;
        Placement curPlacement = getPlacementFromString(placementName);

        if (curPlacement != null && curPlacement.loadedNetwork != null) {
            BBBLogger.log(3, LOG_TAG, "Placement Is Loaded");
            isLoaded = true;
        } else {
            BBBLogger.log(3, LOG_TAG, "Placement is NOT loaded");
        }
        return isLoaded;
    }

    /**
     * Returns whether the placement exists and may be served now, meaning its cap is not reached
     * and its frequency timer has expired. It does not check whether an ad is loaded, and calling
     * it can restart an expired cap window through isCapReached.
     */
    public static boolean hasPlacement(String placementName) {

        boolean placementExists = false;
        Placement placement = getPlacementFromString(placementName);
        BBBLogger.log(3, LOG_TAG, "hasPlacement?: " + Boolean.toString(placement != null));
        if (placement != null) {
            // isCapReached and isFrequencyTimerExpired run once for this log line and again for
            // the check; any cap-window reset happens on the first call.
            BBBLogger.log(3, LOG_TAG, "Placement: " + placement.name + ", isCapReached: " + isCapReached(placement.name) + " isFrequencyTimerExpired: " + isFrequencyTimerExpired(placement.name));
            if (!isCapReached(placement.name) && isFrequencyTimerExpired(placement.name)) {
                placementExists = true;
            }
        }
        return placementExists;
    }

    /**
     * Finds com.dradavex.ads.BBB<adNetworkName> by reflection and calls its static
     * completeAction(String); the class argument to invoke is ignored for a static method. A
     * missing class or method is only logged.
     */
    public static void completeAction(String adNetworkName, String actionName) {
        BBBLogger.log(3, LOG_TAG, "Complete Action for network: " + adNetworkName + " and action: " + actionName);
        try {
            Class<?> networkClass = Class.forName("com.dradavex.ads.BBB" + adNetworkName);
            Method method = networkClass.getMethod("completeAction", String.class);
            method.invoke(networkClass, actionName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to complete action: " + actionName);
        }
    }

    /**
     * Uses the same reflective pattern for the static no-argument getTapjoyPoints on BBBTapjoy;
     * failures are only logged.
     */
    public static void getTapjoyPoints() {
        BBBLogger.log(3, LOG_TAG, "Get tapjoy Points");
        try {
            Class<?> networkClass = Class.forName("com.dradavex.ads.BBBTapjoy");
            Method method = networkClass.getMethod("getTapjoyPoints");
            method.invoke(networkClass);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to get tapjoy points");
        }
    }

    /**
     * Holds one placement from the mediation JSON: its networks in sorted order, the network that
     * has loaded and waits to be shown, autoShow state, and frequency and cap settings in
     * milliseconds. timeCreated is shared by every placement from one parse and copied into each
     * network. The callbacks compare the two to ignore events from networks of an older list.
     */
    private static class Placement {
        public String name;
        public String rankType;        //"percent" (networks picked randomly by rank) or "priority" (networks tried in order)
        public boolean autoShow;    //when loaded we will display the ad
        public String autoShowParam = ""; //the show parameter autoShow displays the ad with
        public long timeCreated;

        public long frequencyInMs; //how often we can serve ads from this placement
        /**
         * 0 means no cap; a cap applies only when both impressionCap and cappingInMs are above 0.
         */
        public int impressionCap; //how many times this placement can show in a time period
        public long cappingInMs; //the time length of capping from whenever CapStartTime is set

        /**
         * Non-null from loadSucceeded until showPlacement or getNativeIconImgData consumes it.
         */
        public BBBNetwork loadedNetwork;
        public List<BBBNetwork> networks;

        /**
         * At most one timeout per placement; startLoadTimer replaces it on each call and
         * cancelLoadTimer sets it to null.
         */
        private Timer loadTimeoutTimer;
        public void startLoadTimer(BBBNetwork network, String loadParam) {
            BBBLogger.log(3, LOG_TAG, "Starting load timer for network: " + network.name + " and parameter: " + loadParam);
            if (loadTimeoutTimer != null) loadTimeoutTimer.cancel(); // a pending load's timer is replaced, not left to fire
            // A daemon Timer, so a pending timeout does not keep the process alive; each Timer
            // owns one thread, which ends once the Timer is cancelled.
            loadTimeoutTimer = new Timer("load_timeout", true);
            loadTimeoutTimer.schedule(new TimeoutTask(network, loadParam), LOAD_TIMEOUT);
        }

        /**
         * Returns whether a timer was running; loadSucceeded and loadFailed call this before
         * acting on a result.
         */
        public boolean cancelLoadTimer() {
            BBBLogger.log(3, LOG_TAG, "Cancelling load timer");
            boolean cancelled = false;
            if (loadTimeoutTimer != null) {
                loadTimeoutTimer.cancel();
                loadTimeoutTimer = null;
                cancelled = true;
                BBBLogger.log(3, LOG_TAG, "Load timer successfully cancelled");
            } else {
                BBBLogger.log(3, LOG_TAG, "Failed to cancel load timer, timer == null");
            }
            return cancelled;
        }

        /**
         * True from startLoadTimer until cancelLoadTimer runs; loadFailed, including the timeout
         * path, cancels it.
         */
        public boolean isTimerActive() {
            BBBLogger.log(3, LOG_TAG, "Is timer active? " + Boolean.toString( loadTimeoutTimer != null ));
            return ( loadTimeoutTimer != null );
        }
    }

    /**
     * Picks the next untried network. For "percent", the untried ranks are summed and a random
     * number in [0, sum) selects the network whose range holds it. With ranks 50, 30, 20 in list
     * order and rand 65, the ranges are [0,50), [50,80) and [80,100), so the second network wins.
     * After the first network fails, the sum is 50 and the other two cover [0,30) and [30,50). For
     * "priority", the first untried network in list order wins. Rank types are matched ignoring
     * case.
     */
    private static BBBNetwork getNextNetwork(List<BBBNetwork> networks, String rankType) {

        BBBLogger.log(2, LOG_TAG, "getNextNetwork");
        int runningSum = 0;

        //rank type refers to priority (each network tries once in order of priority), or percentage (a network is picked randomly given the percentage ranks)
        if (rankType.equalsIgnoreCase("percent"))
        {
            BBBLogger.log(4, LOG_TAG, "RankType is percentage");
            int maxValue = 0;

            //This sums up all the ranks of the networks that haven't been loaded yet
            for (BBBNetwork network : networks) {
                if (!network.loadAttempted) {
                    maxValue += network.rank;
                }
            }

            // When every network is tried, maxValue is 0, rand is 0 and no range matches, so null
            // is returned. A network with rank 0 gets an empty range and is never picked in
            // percent mode.
            int rand = (int)(Math.random() * maxValue);

            for (BBBNetwork network : networks) {
                //Make sure we're only using networks which haven't been tried yet
                if (!network.loadAttempted) {

                    //previously attempted networks' ranks are not counted, so an untried network is picked
                    if (rand >= runningSum && (rand < runningSum + network.rank)) {
                        BBBLogger.log(3, LOG_TAG, "getNextNetwork returning: " + network.name);
                        return network;
                    } else {
                        runningSum += network.rank;
                    }
                }
            }
        }
        else if (rankType.equalsIgnoreCase("priority"))
        {
            BBBLogger.log(4, LOG_TAG, "RankType is priority");
            for (int i = 0; i < networks.size(); i++)
            {
                if (!networks.get(i).loadAttempted )
                {
                    BBBLogger.log(3, LOG_TAG, "getNextNetwork: " + networks.get(i).name);
                    return networks.get(i);
                }
            }
        }

        return null;
    }

    //this is here to cleanly log that we are searching for a placement
    private static Placement getPlacementFromString(String name) {
        // Matches names ignoring case and returns the first match. Iterating the
        // CopyOnWriteArrayList walks a snapshot, so a concurrent clear or add cannot throw here.
        BBBLogger.log(3, LOG_TAG, "getPlacementFromString: " + name);

        for (Placement curPlacement : placements) {
            if (curPlacement.name.equalsIgnoreCase(name)) {
                BBBLogger.log(4, LOG_TAG, "found placement: " + name);
                return curPlacement;
            }
        }
        BBBLogger.log(3, LOG_TAG, "Placement not found. Returning Null ");
        return null;
    }

    //converts a value in the given unit (minutes unless hour, day or week) to milliseconds
    private static long getValueInMs(int value, String unit) {
        // Example: 5 with "minute" gives 300,000 ms, 2 with "hour" gives 7,200,000 ms and 1 with
        // "day" gives 86,400,000 ms. A value of 0 or below, or a null unit, returns 0, which
        // leaves the timer off.
        if (value > 0 && unit != null) {
            long calculatedValue = value * 60 * 1000;
            // time unit in minutes by default (60sec * 1000ms)

            if (unit.equals("hour")) {
                calculatedValue *= 60; // 60sec * 60min
            }
            else if (unit.equals("day")) {
                calculatedValue *= 60; // 60sec * 60min
                calculatedValue *= 24; // 60sec * 60min * 24hr
            }
            else if (unit.equals("week")) {
                calculatedValue *= 60; // 60sec * 60min
                calculatedValue *= 24; // 60sec * 60min * 24hr
                calculatedValue *= 7;  // 60sec * 60min * 24hr * 7d
            }
            return calculatedValue;
        } else {
            return 0;
        }
    }

    /**
     * Clears loadAttempted on every network of a placement. It runs after a success and after each
     * load-ending failure, so every new load considers all networks again.
     */
    private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks) {
        BBBLogger.log(3, LOG_TAG, "resetLoadStatusOfNetworks");
        for (BBBNetwork network : networks) {
            network.loadAttempted = false;
        }

    }

    /**
     * Keeps the id in memory for network init and stores it in <package>.bbb.user under bbb.id.
     */
    private static void setUserId(String id) {
        BBBLogger.log(3, LOG_TAG, "Setting User ID: " + id);
        userID = id;
        SharedPreferences sharedPref = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("bbb.id", userID);
        editor.commit();
    }

    /**
     * Parses a mediation config and appends one Placement per entry of the mediation array;
     * callers rely on the list being empty beforehand. Expected shape: top-level uaid, mediationid
     * and mediation. Each placement has placement, type, optional frequency and capping arrays,
     * and networks entries with name, rank, optional type (default interstitial) and optional
     * params. Returns false for null or malformed input, and malformed input also clears the whole
     * list; "" throws and so counts as malformed.
     */
    private static boolean loadPlacementsFromJSON(String jsonString) {
        BBBLogger.log(3, LOG_TAG, "loadPlacementsFromJSON");
        // does the actual parsing of the json mediation data and puts in our list of placements

        //we return true if we HAVE some data.
        boolean dataReturned = true;

        if (jsonString == null) {
            BBBLogger.log(2, LOG_TAG, "loadMediation: null jsonData");
            dataReturned = false;
            return dataReturned;
        }

        BBBLogger.log(4, LOG_TAG, "loadPlacementsFromJSON: " + jsonString);
        try {

            JSONObject jsonObj = new JSONObject(jsonString);

            if (jsonObj != null) {
                // getString throws when uaid or mediationid is missing, so a config without them
                // fails as a whole.
                uaID = jsonObj.getString("uaid");
                mediationID = jsonObj.getString("mediationid");

                JSONArray placementsArray = jsonObj.getJSONArray("mediation");

                // One timestamp is used for all placements of this parse, and each network gets a
                // copy through init so callbacks can tell this list from a later one.
                long timeCreated = System.currentTimeMillis();

                // Each placement is built, its networks sorted and the placement added to the
                // list, and only then does isCapTimerExpired run on it, since that method finds
                // the placement by name in the list. With no stored start time (0), it opens a new
                // cap window now; a window still running from an earlier session is kept.
                for (int i = 0; i < placementsArray.length(); i++) {
                    //get the next placement from the json array
                    JSONObject curPlacement = placementsArray.getJSONObject(i);

                    //fill out placement variables
                    Placement placementData = new Placement();
                    placementData.name = curPlacement.getString("placement");
                    placementData.rankType = curPlacement.getString("type");
                    placementData.loadedNetwork = null;
                    placementData.autoShow = false;
                    placementData.networks = new ArrayList<>();
                    placementData.timeCreated = timeCreated;

                    //get frequency/capping data
                    placementData.frequencyInMs = 0;
                    placementData.cappingInMs = 0;
                    placementData.impressionCap = 0;

                    // isNull is also true for a missing key, so frequency is optional, and only
                    // the first array entry is read. Example: [{"value":5,"unit":"minute"}] gives
                    // 300,000 ms.
                    if (!curPlacement.isNull("frequency")) {
                        JSONArray frequencyArray = curPlacement.getJSONArray("frequency");
                        if (frequencyArray.length() > 0 && !frequencyArray.isNull(0) && frequencyArray.getJSONObject(0).length() > 0) {
                            JSONObject frequency = frequencyArray.getJSONObject(0);

                            if (!frequency.isNull("value") && !frequency.isNull("unit")) {
                                int value = frequency.optInt("value");
                                String unit = frequency.getString("unit");
                                if (value > 0) {
                                    BBBLogger.log(3, LOG_TAG, "Frequency settings exist for placement: " + placementData.name);
                                    placementData.frequencyInMs = getValueInMs(value, unit);
                                } else {
                                    placementData.frequencyInMs = 0;
                                }
                            }
                        } else {
                            placementData.frequencyInMs = 0;
                        }
                    }

                    if (!curPlacement.isNull("capping")) {
                        JSONArray cappingArray = curPlacement.getJSONArray("capping");
                        if (cappingArray.length() > 0 && !cappingArray.isNull(0) && cappingArray.getJSONObject(0).length() > 0) {
                            // only the first capping entry is used
                            JSONObject capping = cappingArray.getJSONObject(0);

                            if (!capping.isNull("value") && !capping.isNull("unit")) {
                                // value is the number of impressions allowed, while the window is
                                // always one unit long: {"value":3,"unit":"day"} means 3
                                // impressions per 86,400,000 ms.
                                placementData.impressionCap = capping.optInt("value");
                                String unit = capping.getString("unit");
                                if (placementData.impressionCap > 0) {
                                    BBBLogger.log(3, LOG_TAG, "Capping settings exist for placement: " + placementData.name);
                                    placementData.cappingInMs = getValueInMs(1, unit);
                                } else {
                                    placementData.impressionCap = 0;
                                    placementData.cappingInMs = 0;
                                }
                            }
                        }
                    }

                    //get all the different ad network entries
                    JSONArray networks = curPlacement.getJSONArray("networks");
                    for (int k = 0; k < networks.length(); k++) {
                        JSONObject curNetwork = networks.getJSONObject(k);
                        String networkName = curNetwork.getString("name");
                        // getInt makes rank required: a network entry without it throws
                        // JSONException and fails the whole parse. A class that cannot be created,
                        // by contrast, only drops that network.
                        int networkRank = curNetwork.getInt("rank");
                        // The type is upper-cased before init, so "interstitial" reaches the
                        // network as "INTERSTITIAL".
                        String networkType = curNetwork.optString("type", "interstitial");
                        HashMap<String, String> paramMap = new HashMap<>();

                        // Every params entry is copied as a string into the map passed to init.
                        if (curNetwork.has("params")) {
                            JSONObject params = curNetwork.getJSONObject("params");
                            Iterator<String> networkIter = params.keys();
                            while (networkIter.hasNext()) {
                                String key = networkIter.next();
                                paramMap.put(key, params.getString(key));
                            }
                        }

                        try {
                            BBBLogger.log(3, LOG_TAG, "Attempting to initialize new network: " + networkName);
                            // The class name is "com.dradavex.ads.BBB" plus the JSON name. A
                            // network whose class cannot be created is logged and left out, and
                            // the placement keeps the others.
                            BBBNetwork network = (BBBNetwork) Class.forName("com.dradavex.ads.BBB" + networkName).newInstance();
                            BBBLogger.log(4, LOG_TAG, "Network parameters: placement: " + placementData.name
                                    + " rank: " + networkRank + " user ID: " + userID
                                    + " type: " + networkType.toUpperCase());

                            //initialize that network
                            if (network != null) {
                                network.init(networkName, placementData.name, timeCreated, networkRank, userID, networkType.toUpperCase(), paramMap);
                                placementData.networks.add(network);
                            } else {
                                Log.e(LOG_TAG, "Network Object was null and could not be initialized: " + networkName);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Network: " + networkName + " failed to initialize, " + e.toString());
                        }

                    }

                    //sort the networks into their natural order
                    Collections.sort(placementData.networks);

                    //store the placement
                    placements.add(placementData);
                    //when we capsync we want to set the capstarttime but it may already be set
                    isCapTimerExpired(placementData.name);
                }
            } else {
                BBBLogger.log(2, LOG_TAG, "loadMediation: null jsonObj");
                dataReturned = false;
                return dataReturned;
            }

        } catch (JSONException e) {
            BBBLogger.log(1, LOG_TAG, "malformed JSON data in mediation: " + e.toString());
            placements.clear(); // may have partially succeeded so clearing here
            dataReturned = false;
            return dataReturned;
        }
        return dataReturned;
    }

    /**
     * Lists each placement's name with its network names, in sorted order, for the test overlay.
     */
    private static List<BBBAdTest.TestPlacementInfo> getTestPlacements() {
        List<BBBAdTest.TestPlacementInfo> retVal = new ArrayList<BBBAdTest.TestPlacementInfo>();
        for (int i = 0; i < placements.size(); i++) {
            ArrayList<String> netNames = new ArrayList<String>();
            for (int j = 0; j < placements.get(i).networks.size(); j++) {
                netNames.add(placements.get(i).networks.get(j).name);
            }
            retVal.add(new BBBAdTest.TestPlacementInfo(placements.get(i).name, netNames));
        }
        return retVal;
    }

    //only happens when loading
    protected static void loadFailed(BBBNetwork failedNetwork, BBBNetworkEvent error) {
        // Callbacks that pass no parameter retry with an empty load parameter.
        loadFailed(failedNetwork, error, "");
    }

    /**
     * Handles a failed or timed-out load. For a current placement it cancels the timeout and, if a
     * report is open, records the attempt, marks the network tried and calls loadPlacement to move
     * on. This repeats until getNextNetwork runs out and loadPlacement reports that all networks
     * failed. With no open report, the failure is only reported and nothing is retried. A stale
     * placement only hides the loading indicator and logs.
     */
    protected static void loadFailed(BBBNetwork failedNetwork, BBBNetworkEvent error, String loadParam) {
        BBBLogger.log(3, LOG_TAG, "loadFailed network(" + failedNetwork.name + ") placement(" + failedNetwork.placement + ") event(" + error.toString() + ") eventData(" + error.getData().toString() + ")");

        // Get placement
        Placement failedPlacement = getPlacementFromString(failedNetwork.placement);

        // is the placement is still valid in the list?
        if ((failedPlacement != null) && (failedPlacement.timeCreated == failedNetwork.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadFailed(failedNetwork.name);
            }

            // Cancel this placement's load timer
            failedPlacement.cancelLoadTimer();

            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(failedNetwork.placement)) {
                //a report is open, so we add this attempt to it and try the next network
                error.addData("latency", String.valueOf(System.currentTimeMillis() - failedNetwork.latencyTime));
                BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(failedNetwork.placement, failedNetwork.name, error);

                // This guard keeps a second failure for the same network, such as a timeout
                // followed by the network's own error, from starting another retry.
                if (!failedNetwork.loadAttempted) {
                    failedNetwork.loadAttempted = true;
                    loadPlacement(failedNetwork.placement, loadParam);
                }
            } else {
                //no open report, so this failure is reported on its own
                BBBReporter.getReporter("ClarkKent").createReport("latency", failedNetwork.placement);
                error.addData("latency", String.valueOf(System.currentTimeMillis() - failedNetwork.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(failedNetwork.placement, failedNetwork.name, error);
            }
        } else {
            // A stale failure still hides the indicator, so one started for the old load does not
            // stay on screen.
            endLoadingIndicator();
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadFailed(failedNetwork.name + " (late callback)");
            }
            BBBLogger.log(2, LOG_TAG, "network(" + failedNetwork.name + ") load failed but placement(" + failedNetwork.placement + ") is old and no longer exists");
        }
    }

    /**
     * The first success for a current placement wins: it becomes loadedNetwork, all networks are
     * reset to untried, BBBAds.adDidLoad fires, the report is finalized and a pending autoShow
     * shows it. A later success while one is already loaded, for example from a network that had
     * timed out, is only added to or reported in a report.
     */
    protected static void loadSucceeded(BBBNetwork network) {
        BBBLogger.log(2, LOG_TAG, "loadSucceeded network(" + network.name + ") placement(" + network.placement + ")");

        // Get placement
        Placement placement = getPlacementFromString(network.placement);

        // is the placement is still valid in the list?
        if ((placement != null) && (placement.timeCreated == network.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadSucceeded(network.name, placement.name);
            }

            // Cancel this placement's load timer
            placement.cancelLoadTimer();

            // if another network is already loaded for this placement, this one is only reported
            if (placement.loadedNetwork == null) {

                //set this as the current ad network
                placement.loadedNetwork = network;

                //now that we've loaded, we reset all the networks to load state false
                resetLoadStatusOfNetworks(placement.networks);

                //send the successful network name:
                BBBAds.adDidLoad(network.placement, network.name);

                BBBNetworkEvent info = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
                info.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, info);

                //finally if we want to autoshow the loaded network, we do so now:
                if (placement.autoShow) {
                    placement.autoShow = false;
                    // Both flags are false because the network is loaded now; the indicator from
                    // the original show is removed by showPlacement's endLoadingIndicator.
                    showPlacement(placement.name, placement.autoShowParam, false, false);
                }
            } else {
                if (BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement)) {
                    BBBNetworkEvent info = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
                    info.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                    BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(network.placement, network.name, info);
                } else {
                    BBBReporter.getReporter("ClarkKent").createReport("latency", network.placement);
                    BBBNetworkEvent info = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD);
                    info.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                    BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, info);
                }
            }
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.loadSucceeded(network.name + " (late callback)", network.placement);
            }
            BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") load succeeded but placement(" + network.placement + ") is old and no longer exists");
        }
    }

    /**
     * Reports a failed show to BBBAds for a current placement; the indicator is hidden first in
     * every case, including stale callbacks. An open report gets this attempt added and is then
     * finalized with no network or event.
     */
    protected static void showFailed(BBBNetwork network, BBBNetworkEvent error) {
        BBBLogger.log(3, LOG_TAG, "showFailed network(" + network.name + ") placement(" + network.placement + ") event(" + error.toString() + ") eventData(" + error.getData().toString() + ")");

        //hide the loading indicator in case it is still up
        endLoadingIndicator();

        // Get placement
        Placement placement = getPlacementFromString(network.placement);

        // is the placement is still valid in the list?
        if ((placement != null) && (placement.timeCreated == network.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showFailed(network.name);
            }
            BBBAds.adDidFailShow(network.placement, network.name, Integer.toString(error.getCode()));

            // Add this attempt to a currently open report if it exists
            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement)) {
                error.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(network.placement, network.name, error);
                BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, "", null);
            } else {
                BBBReporter.getReporter("ClarkKent").createReport("latency", network.placement);
                error.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, error);
            }
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showFailed(network.name + " (late callback)");
            }
            BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") show failed but placement(" + network.placement + ") is old and no longer exists");
        }
    }

    /**
     * Fires adDidShow and closes the report with a NETWORK_SHOW event; impressions and the
     * frequency timer are not counted here but in dismissed.
     */
    protected static void showSucceeded(BBBNetwork network) {
        BBBLogger.log(3, LOG_TAG, "showSucceeded network(" + network.name + ") placement(" + network.placement + ")");

        // Get placement
        Placement placement = getPlacementFromString(network.placement);

        // is the placement is still valid in the list?
        if ((placement != null) && (placement.timeCreated == network.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showSucceeded(network.name);
            }
            BBBAds.adDidShow(network.placement, network.name);

            if (BBBReporter.getReporter("ClarkKent").hasOpenReport(network.placement)) {
                BBBNetworkEvent info = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
                info.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, info);
            } else {
                BBBReporter.getReporter("ClarkKent").createReport("latency", network.placement);
                BBBNetworkEvent info = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW);
                info.addData("latency", String.valueOf(System.currentTimeMillis() - network.latencyTime));
                BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, info);
            }
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.showSucceeded(network.name + " (late callback)");
            }
            BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") show succeeded but placement(" + network.placement + ") is old and no longer exists");
        }
    }

    /**
     * Counts the impression toward the cap, restarts the frequency timer once it has expired,
     * reports the dismissal and then calls BBBAds.adDidDismiss. isFrequencyTimerExpired is true
     * when frequency is 0, so for such a placement FrequencyStartTime is rewritten on every
     * dismiss. For a timed placement it is rewritten only after its window has passed.
     */
    protected static void dismissed(BBBNetwork closedNetwork, BBBNetworkEvent error) {
        BBBLogger.log(3, LOG_TAG, "dismissed network(" + closedNetwork.name + ") placement(" + closedNetwork.placement + ")");

        // Get placement
        Placement closedPlacement = getPlacementFromString(closedNetwork.placement);

        // is the placement is still valid in the list?
        if ((closedPlacement != null) && (closedPlacement.timeCreated == closedNetwork.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adDismissed(closedNetwork.name);
            }

            // Example: a cap of 3 per hour with 2 stored impressions becomes 3, so the next
            // loadPlacement in that hour fails with MEDIATION_IMPRESSION_CAP_MAX.
            if (closedPlacement.impressionCap > 0 && closedPlacement.cappingInMs > 0) {
                int impressions = getIntPlacementPref("Impressions", closedPlacement.name);
                impressions += 1;
                setIntPlacementPref("Impressions", closedPlacement.name, impressions);
                BBBLogger.log(3, LOG_TAG, "New impression count for placement " + closedPlacement.name + " is: " + impressions);
            }

            if (isFrequencyTimerExpired( closedPlacement.name )) {
                if (closedPlacement.frequencyInMs > 0) {
                    BBBLogger.log(2, LOG_TAG, "Resetting frequency timer for placement: " + closedPlacement.name+ " because it is expired");
                }
                setLongPlacementPref("FrequencyStartTime", closedPlacement.name, System.currentTimeMillis());
            }

            // When the network's placement_id parameter is non-empty, it is attached to the
            // dismiss event.
            if (error != null) {
                String data = closedNetwork.getNetworkParameter("placement_id");
                if (!data.isEmpty()) {
                    error.addData("placement_id", data);
                }
            }
            // A dismiss gets its own report, created and finalized at once.
            BBBReporter.getReporter("ClarkKent").createReport("dismiss", closedNetwork.placement);
            BBBReporter.getReporter("ClarkKent").finalizeReport(closedNetwork.placement, closedNetwork.name, error);

            BBBAds.adDidDismiss(closedNetwork.placement, closedNetwork.name);
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adDismissed(closedNetwork.name + " (late callback)");
            }
            BBBLogger.log(2, LOG_TAG, "network(" + closedNetwork.name + ") dismissed but placement(" + closedNetwork.placement + ") is old and no longer exists");
        }
    }

    /**
     * For a current placement, reports a click in its own immediately finalized report and passes
     * data on to BBBAds.adWasClicked; stale clicks are only logged.
     */
    protected static void adClicked(BBBNetwork network, String data) {
        BBBLogger.log(3, LOG_TAG, "adClicked network(" + network.name + ") placement(" + network.placement + ")");
        Placement placement = getPlacementFromString(network.placement);
        if ((placement != null) && (placement.timeCreated == network.timeCreated)) {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adWasClicked(network.name);
            }
            BBBReporter.getReporter("ClarkKent").createReport("clicked", network.placement);
            BBBReporter.getReporter("ClarkKent").finalizeReport(network.placement, network.name, null);
            BBBAds.adWasClicked(network.placement, network.name, data);
        } else {
            if (BBBAdTest.isActive()) {
                BBBAdTest.adWasClicked(network.name + " (late callback)");
            }
            BBBLogger.log(2, LOG_TAG, "network(" + network.name + ") clicked but placement(" + network.placement + ") is old and no longer exists");
        }
    }

    /**
     * Reads the bundled R.raw.settings resource as UTF-8 and rejoins its lines with \n. Any
     * failure is logged and returns "", which callers treat as no data.
     */
    public static String getLocalMedJSON() {
        String medJsonString = "";
        try {
            InputStream inputStream = BBBAds.getActivity().getResources().openRawResource(R.raw.settings);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
            String line;
            line = reader.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
            medJsonString = sb.toString();
            reader.close();

        } catch (Exception e) {
            BBBLogger.log(2, LOG_TAG, "Get Local Mediation JSON failed for reason: " + e);
        }

        return medJsonString;
    }

    /**
     * Restores the logger level stored in <package>.bbb.loggerlevel (default 1), sets up the
     * ClarkKent reporter and deep links, and then dispatches onCreate to each configured network.
     * checkFirstSession must run before the dispatch, because canCallSystemEventForEachNetwork
     * reads isFirstSession.
     */
    public static void onCreate() {

        BBBLogger.setLevel(BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.loggerlevel", Context.MODE_PRIVATE).getInt("bbb.loggerlevel", 1));
        BBBReporter.onCreate();
        BBBReporter.getReporter("ClarkKent").setType("ad_report");
        BBBReporter.getReporter("ClarkKent").setKey("ad_data");
        BBBDeepLink.onCreate();

        checkFirstSession();

        //load the cached network string:
        networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");

        // networkString was just loaded from the cache, so the dispatch uses the last cached
        // config; when there is none, getNetworkString falls back to the bundled JSON.
        callSystemEventForEachNetwork("onCreate");
    }

    /**
     * Once set, isFirstSession stays true until checkFirstInstall clears it, so later onCreate
     * calls do not re-read the install flag.
     */
    private static void checkFirstSession() {
        // Only check it once per session
        if (!isFirstSession) {
            isFirstSession = firstInstall();
        }
    }

    /**
     * Returns the config text from memory, else from the cache (storing it back in networkString),
     * else from the bundled resource; the bundled text is returned without being stored.
     */
    public static String getNetworkString() {
        //if no network string is set, fall back to the cached one
        if (networkString.equals("")) {
            BBBLogger.log(3, LOG_TAG, "Network string == null, getting string from cache");
            networkString = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
        }

        if (!networkString.equals("")) {
            BBBLogger.log(3, LOG_TAG, "Returning Network String");
            return networkString;
        }
        BBBLogger.log(3, LOG_TAG, "Could not get a Network String, returning the local mediation string");
        return getLocalMedJSON();
    }

    public static void onStart() {
        BBBLogger.log(3, LOG_TAG, "onStart");

        // Each lifecycle method passes its event name to callSystemEventForEachNetwork, which
        // calls the static method of the same name on each network.
        callSystemEventForEachNetwork("onStart");

    }

    public static void onResume() {
        BBBLogger.log(3, LOG_TAG, "onResume");

        callSystemEventForEachNetwork("onResume");
    }

    public static void onPause() {
        BBBLogger.log(3, LOG_TAG, "onPause");

        callSystemEventForEachNetwork("onPause");
    }

    public static void onStop() {
        BBBLogger.log(3, LOG_TAG, "onStop");
        // The reporter's onStop runs before the networks get theirs.
        BBBReporter.onStop();

        callSystemEventForEachNetwork("onStop");
    }

    public static void onDestroy() {
        BBBLogger.log(3, LOG_TAG, "onDestroy");
        // Deep links are shut down before the networks get onDestroy.
        BBBDeepLink.onDestroy();
        callSystemEventForEachNetwork("onDestroy");
    }

    /* We want to return true if an ad network handled the back press */
    public static boolean onBackPressed() {
        // Asks each network under networkkeys, in order, whether it handled the back press and
        // stops at the first true. It reads networkString or the bundled JSON but not the cache. A
        // single try wraps the loop, so the first exception ends the walk and the method returns
        // false.
        BBBLogger.log(3, LOG_TAG, "onBackPressed");
        try {
            JSONObject jsonObj;
            if (!networkString.equals("")) {
                jsonObj = new JSONObject(networkString);
            } else {
                jsonObj = new JSONObject(getLocalMedJSON());
            }
            JSONArray networks = jsonObj.getJSONObject("networkkeys").getJSONArray("networks");
            for (int k = 0; k < networks.length(); k++) {
                JSONObject curNetwork = networks.getJSONObject(k);
                Class<?> networkClass = Class.forName("com.dradavex.ads.BBB" + curNetwork.getString("name"));
                Method method = networkClass.getMethod("onBackPressed");
                // The static onBackPressed must return a boolean; a null result throws while
                // unboxing and is caught below.
                boolean clearedNetwork = (Boolean) method.invoke(networkClass);
                if (clearedNetwork) {
                    return true;
                }
            }
        } catch (Exception e) {
            BBBLogger.log(2, LOG_TAG, "failed calling onBackPressed for reason" + e);
        }
        return false;
    }

    //forwards the broadcast to each network's onReceive
    public static void onReceive(Context context, Intent intent) {
        // Forwards a broadcast to each network's static onReceive(Context, Intent). Each call has
        // its own try, so one missing class or method does not stop the rest.
        JSONObject jsonObj;
        JSONArray networks;
        try {
            //Get our network string:
            jsonObj = new JSONObject(getNetworkString());
            //get the networks:
            networks = jsonObj.getJSONObject("networkkeys").getJSONArray("networks");
            for (int k = 0; k < networks.length(); k++) {
                JSONObject curNetwork = networks.getJSONObject(k);
                try {
                    Class<?> networkClass = Class.forName("com.dradavex.ads.BBB" + curNetwork.getString("name"));
                    Method method = networkClass.getMethod("onReceive", Context.class, Intent.class);
                    method.invoke(networkClass, context, intent);
                } catch (Exception e) {
                    BBBLogger.log(2, LOG_TAG, "failed calling onReceive for class: " + curNetwork.getString("name"));
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "failed calling onReceive for json error: " + e);
        }
    }

    /**
     * Calls the static no-argument method named whatSystemEvent on every network class listed
     * under networkkeys.networks in the config from getNetworkString. Each class must expose a
     * public static boolean enableOnFirstInstall; a class without it is skipped for that event.
     * Failures are logged per network and the loop goes on.
     */
    private static void callSystemEventForEachNetwork(String whatSystemEvent) {
        JSONArray networks;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = new JSONObject(getNetworkString());

            //get the networks:
            networks = jsonObj.getJSONObject("networkkeys").getJSONArray("networks");

            for (int k = 0; k < networks.length(); k++) {
                JSONObject curNetwork = new JSONObject();
                try {
                    curNetwork = networks.getJSONObject(k);
                    Class<?> networkClass = Class.forName("com.dradavex.ads.BBB" + curNetwork.getString("name"));
                    // getField finds only public fields, and getBoolean(null) requires the field
                    // to be static.
                    Field isEnableOnFirstInstall = networkClass.getField("enableOnFirstInstall");

                    if (canCallSystemEventForEachNetwork(whatSystemEvent, isEnableOnFirstInstall.getBoolean(null))) {
                        BBBLogger.log(3, LOG_TAG, "called event: " + whatSystemEvent + " for class: " + networkClass.getSimpleName());

                        Method method = networkClass.getMethod(whatSystemEvent);
                        method.invoke(networkClass);
                    }
                } catch (Exception e) {
                    BBBLogger.log(3, LOG_TAG, "failed calling event: " + whatSystemEvent + " for class: " + curNetwork.getString("name") + " for reason: " + e.toString());
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "failed calling event: " + whatSystemEvent + " for json error: " + e);
        }
    }

    /**
     * Outside the first session every event passes. Inside it, before the install flag is stored,
     * networks with enableOnFirstInstall false get nothing. After checkFirstInstall stores the
     * flag, networks with enableOnFirstInstall true are denied onCreate, onStart and onResume,
     * which they already got, while onPause, onStop and onDestroy pass for all networks. Example:
     * a network with the field false gets its first onCreate only in the replay from
     * checkFirstInstall.
     */
    private static boolean canCallSystemEventForEachNetwork(String whatSystemEvent, boolean enableOnFirstInstall) {
        if (isFirstSession) {
            // The stored flag is read on every call, so the answer changes as soon as
            // checkFirstInstall stores false.
            boolean firstInstall = firstInstall();
            if (firstInstall && !enableOnFirstInstall)
            {
                BBBLogger.log(4, LOG_TAG, "First Install detected, return");
                return false;
            }

            if (!firstInstall && enableOnFirstInstall && whatSystemEvent.equals("onCreate"))
            {
                BBBLogger.log(4, LOG_TAG, "onCreate has already been called for the network");
                return false;
            }

            if (!firstInstall && enableOnFirstInstall && whatSystemEvent.equals("onStart"))
            {
                BBBLogger.log(4, LOG_TAG, "onStart has already been called for the network");
                return false;
            }

            if (!firstInstall && enableOnFirstInstall && whatSystemEvent.equals("onResume"))
            {
                BBBLogger.log(4, LOG_TAG, "onResume has already been called for the network");
                return false;
            }
        }

        return true;
    }

}
