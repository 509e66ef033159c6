/*
 * Fetches native-ad JSON for a named placement, builds ads from it one index at a time, and
 * reports each stage to a delegate, all through static state. A caller runs init with an Activity
 * first; requestJsonData then either completes at once from the placement NativeAdManager already
 * holds or starts a background POST whose JSON array text is kept in placementData. After that
 * download, queueNativeAd builds the ad at one index, and imageDataDownloaded or imageDataFailed
 * advance a counter and queue the next index until itemsToDownload is reached, when
 * imageDataDownloadComplete marks the placement loaded. A busy flag lets one request run at a
 * time, with at most one waiting request in nextUp that checkNextRequest replays after each finish
 * or failure. The remaining methods show layouts, start video playback, and post impression and
 * click reports.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.dradavex.newsflash.layouts.FullScreenLayout;
import com.dradavex.newsflash.layouts.ListViewWithFeature;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlash {

	/**
	 * Raw JSON array text of each downloaded placement, keyed by placement name; it is created on
	 * the first request and nulled by init, and queueNativeAd re-parses it for every index.
	 */
	private static HashMap<String, String> placementData;

	/**
	 * True from the first init onward; nothing here sets it back to false.
	 */
	public static boolean isConfigured() {
		return isNewsFlashConfigured;
	}

	/**
	 * POST endpoint for placement requests; setBaseURL replaces the constant default.
	 */
	private static String baseURL = NewsFlashConstants.baseURL;
	/**
	 * Prefix joined to the relative image_url and icon_url values of each ad.
	 */
	private static String assetURL = NewsFlashConstants.assetURL;
	/**
	 * Used twice in reporting: as a prefix so report_params can be parsed as a URL query, and as
	 * the POST target.
	 */
	private static String reportingURL = NewsFlashConstants.reportingURL;

	private static final String LOG_TAG = "NewsFlash";

	/**
	 * Threshold for log(): a message prints only when its level is at most this value, so the
	 * default of 1 shows errors only.
	 */
	private static int logLevel = 1;
	/**
	 * Set while a request or its ad chain runs; while it is set, requestJsonData parks new
	 * requests in nextUp instead of starting them.
	 */
	private static boolean busy = false;
	/**
	 * Placement of the request in flight; the background task, queueNativeAd and the card and
	 * feature views read this field, so it must stay unchanged until the request finishes.
	 */
	private static String placement = "";
	public static NewsFlashDelegate delegate = null;

	/**
	 * Ads finished in the current batch, successes and failures alike; the next index is
	 * startDownloadIndex plus this count, so start 2 with 3 finished gives index 5.
	 */
	private static int itemsDownloaded = 0;
	private static int itemsToDownload = 0;
	private static int startDownloadIndex = 0;

	private static Drawable closeBtn = null;
	private static Context context;
	private static Activity activity;
	/**
	 * Single waiting request as (placement, options); a newer busy-time request replaces it.
	 */
	private static Pair<String, String> nextUp = null;

	private static boolean isNewsFlashConfigured = false;

	/**
	 * Ad taken by the latest showVideoForAd call that got past its delegate, configuration and
	 * null-ad checks; playVideo is called with no argument.
	 */
	public static NativeAd currentAd = null;
	/**
	 * Resets all request state and clears the delegate, so setDelegate must be called after init.
	 * Only the stored JSON is dropped; ads held by NativeAdManager stay.
	 */
	public static void init(Activity a)
	{
		Log.d(LOG_TAG, "init");
		Log.d(LOG_TAG, "NewsFlash Library from revision 9600");
		NewsFlash.activity = a;
		NewsFlash.context = a.getApplicationContext();
		NativeAdManager.getInstance().setContext(context);
		placementData = null;
		busy = false;
		placement = "";
		delegate = null;
		itemsDownloaded = 0;
		itemsToDownload = 0;
		startDownloadIndex = 0;
		isNewsFlashConfigured = true;
	}
	public static void setLogLevel(int newLogLevel/* 1==error / 2==warning / 3==debug*/)
	{
		logLevel = newLogLevel;
	}
	public static int getLogLevel()
	{
		return logLevel;
	}

	/**
	 * Level 1 maps to error, 2 to warning, 3 to debug and 4 or more to verbose; for example, with
	 * logLevel 2 a level-3 message is dropped, and levels below 1 never print.
	 */
	public static void log(int level, String tag, String message)
	{
		if (level == 1 && logLevel >= level) {
			Log.e(tag, message);
		} else if (level == 2 && logLevel >= level) {
			Log.w(tag, message);
		} else if (level == 3 && logLevel >= level) {
			Log.d(tag, message);
		} else if (level >= 4 && logLevel >= level) {
			Log.v(tag, message);
		}
	}

	// Fetches the json data for a placement name via URL and runs the request on the UI thread.
	public static void requestJsonData(final String urlParameter, final String options)
	{
		log(3, LOG_TAG, "requestJsonData for placement: " + urlParameter);

		// Failing through jsonDataFailed also clears busy and replays any waiting request.
		if (!isNewsFlashConfigured) {
			jsonDataFailed(urlParameter, "NewsFlash not configured");
		}
		else if(!busy) {
			if (urlParameter.compareTo("") == 0) {
				jsonDataFailed(urlParameter, "Placement string is empty");
			} else {
				// Busy is raised before any async work, so a request made from a delegate callback
				// is queued instead of starting a second download.
				busy = true;
				placement = urlParameter;
				// Only the counter is reset; startDownloadIndex and itemsToDownload change only
				// when the response handler sees load_images.
				itemsDownloaded = 0;
				if (placementData == null) {
					placementData = new HashMap<>();
				}
				try {
					// Options use query-string form; clear_cache=true drops this placement's
					// cached ads and clear_all=true drops every placement. A parse error is logged
					// and the request still goes ahead.
					Map<String, String> optionsMap = splitQuery(options);

					boolean shouldClearThisPlacement = false;
					boolean shouldClearAllPlacements = false;
					if (optionsMap.containsKey("clear_cache")) {
						shouldClearThisPlacement = optionsMap.get("clear_cache").contentEquals("true");
					}
					if (optionsMap.containsKey("clear_all")) {
						shouldClearAllPlacements = optionsMap.get("clear_all").contentEquals("true");
					}
					if(shouldClearThisPlacement) {
						NativeAdManager.getInstance().clearNativeAdCache(urlParameter);
					}
					if(shouldClearAllPlacements) {
						NativeAdManager.getInstance().clearAllNativeAds();
					}
				}
				catch(Exception e) {
					log(1, LOG_TAG, "error in requestJsonData: " + e.getMessage());
				}

				// The cache check comes after any clearing, so clearing forces a download; a
				// cached placement completes at once, which notifies the delegate, clears busy and
				// replays nextUp.
				if (NativeAdManager.getInstance().getNativeAdPlacement(urlParameter) == null) {
					if(activity != null) {
						// The AsyncTask is created and executed on the UI thread, and it reads the
						// shared placement field, which equals urlParameter at this point.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AsyncAdURLGetter().execute(placement, options);
							}
						});
					}
					else {
						log(1,LOG_TAG,				"Error: Activity is null, make sure you properly initialized NewsFlash");
						jsonDataFailed(urlParameter, "null activity");
					}

				} else {
					imageDataDownloadComplete(urlParameter);
				}
			}
		}
		else
		{
			log(2, LOG_TAG, "NewsFlash busy, adding request to up next");
			if (nextUp != null) {
				log(1, LOG_TAG, "Waring: dropping nextUp request: " + nextUp.first + " for request: " + urlParameter);
			}
			// Only the newest waiting request survives.
			nextUp = new Pair<>(urlParameter, options);
		}
	}

	// Sets the static delegate.
	public static void setDelegate(final NewsFlashDelegate nfd)
	{
		delegate = nfd;
	}

	// Returns the static delegate.
	public static NewsFlashDelegate getDelegate()
	{
		return delegate;
	}

	// Returns the current placement.
	public static String getCurrentPlacement()
	{
		return placement;
	}

	// Sets the base url used for native ad requests
	public static void setBaseURL(final String url)
	{
		baseURL = url;
	}

	// Sets the base url for use with assets in native ad only
	public static void setAssetURL(final String assetURL)
	{
		NewsFlash.assetURL = assetURL;
	}

	// Returns the static activity.
	public static Activity getActivity()
	{
		return activity;
	}

	// Returns a reference to a specific native ad
	public static NativeAd getNativeAd(final String placementName, int index)
	{
		log(3, LOG_TAG, "getNativeAd: " + placementName);
		NativeAdPlacement placementObject = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		// Null when the placement is unknown; out-of-range handling is left to
		// NativeAdPlacement.getNativeAd.
		return (placementObject == null ? null :  placementObject.getNativeAd(index));
	}

	// Returns a reference to a specific native ad using an id number
	public static NativeAd getNativeAdById(final String placementName, int id)
	{
		log(3, LOG_TAG, "getNativeAd: " + placementName);
		NativeAdPlacement placementObject = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		// A known placement with no ads yields null without looking up the id.
		if(placementObject == null || placementObject.getNativeAds().size() == 0) {
			return null;
		}
		return placementObject.getAdById(id);
	}

	// Passes the intent string to the delegate's onHandleIntent function.
	public static void handleIntent(final String intentString)
	{
		log(3, LOG_TAG, "handleIntent " + intentString);
		// busy is left alone: a request in flight still owns the shared placement.
		if(delegate != null){
			delegate.onHandleIntent(intentString);
		}
	}

	/**
	 * Notifies the delegate, marks the placement unloaded if NativeAdManager has it, clears busy
	 * and replays nextUp. When called from the background task, the delegate runs on that worker
	 * thread.
	 */
	public static void jsonDataFailed(final String placement, final String errorMessage) {

		log(1, LOG_TAG, "jsonDataFailed for " + placement + " with error: " + errorMessage);

		if(delegate != null) {
			delegate.onJsonDataFailed(placement, errorMessage);
		}
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		if(placementObj != null) {
			placementObj.setLoaded(false);
		}
		busy = false;
		checkNextRequest();
	}

	/**
	 * Same steps as jsonDataFailed but marks the placement loaded; it ends both the cached path
	 * and the per-index chain.
	 */
	public static void imageDataDownloadComplete(final String placement) {

		log(3, LOG_TAG, "imageDataDownloadComplete for " + placement);

		if(delegate != null) {
			delegate.onImageDataDownloadComplete(placement);
		}
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		if(placementObj != null) {
			placementObj.setLoaded(true);
		}
		busy = false;
		checkNextRequest();
	}

	/**
	 * Only notifies the delegate; busy stays set because ad building follows.
	 */
	public static void jsonDataDownloaded(final String placement) {
		log(3, LOG_TAG, "jsonDataDownloaded for " + placement);
		if(delegate != null) {
			delegate.onJsonDataDownloaded(placement);
		}
	}

	/**
	 * nextUp is cleared before replaying, so the replayed request can be parked again if something
	 * is still busy.
	 */
	public static void checkNextRequest() {
		if (nextUp != null)
		{
			String urlParameter = nextUp.first;
			String options = nextUp.second;
			nextUp = null;
			requestJsonData(urlParameter, options);
		}
	}

	/**
	 * The reported index is taken before the counter is bumped. With start 2 and itemsToDownload
	 * 3, indexes 2, 3 and 4 are reported, and after the third call the counter reaches 3 and the
	 * placement completes.
	 */
	public static void imageDataDownloaded(final String placement)
	{
		int index = startDownloadIndex + itemsDownloaded;
		itemsDownloaded++;
		if(delegate != null) {
			delegate.onImageDataDownloaded(placement,index);
		}

		log(3, LOG_TAG, "imageDataDownloaded for " + placement + ":  (" + itemsDownloaded +
				" of " + itemsToDownload + ")");

		if (itemsDownloaded >= itemsToDownload) {
			imageDataDownloadComplete(placement);
		} else {
			queueNativeAd(index + 1);
		}
	}

	/**
	 * A failed ad counts toward the batch like a success, so one bad entry still lets the chain
	 * move on to the next index or complete.
	 */
	public static void imageDataFailed(final String placement,final String errorMessage)
	{
		int index = startDownloadIndex + itemsDownloaded;
		itemsDownloaded++;

		if(delegate != null) {
			delegate.onImageDataFailed(placement,index,errorMessage);
		}
		log(2, LOG_TAG, "imageDataFailed for " + placement + ":  (" + itemsDownloaded +
				" of " + itemsToDownload + ")");

		if (itemsDownloaded >= itemsToDownload) {
			imageDataDownloadComplete(placement);
		} else {
			queueNativeAd(index + 1);
		}
	}

	/**
	 * Any missing placement or ad along the chain throws, which is logged as an error and returns
	 * null.
	 */
	public static String getFirstIcon(String placementName)
	{
		String result = null;
		try {
			result = NativeAdManager.getInstance().getNativeAdPlacement(placementName).getNativeAd(0).getIconFilePath();
		}
		catch(Exception e) {
			log(1, LOG_TAG, "Error occurred when trying to get first ad icon: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Posts the placement request off the UI thread and stores the response. It returns the first
	 * JSON item only as a success signal, or null after failure has already been reported.
	 */
	private static class AsyncAdURLGetter extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... param)
		{
			HttpURLConnection urlConnection = null;
			JSONObject res = null;

			try {
				StringBuilder deviceParams= new StringBuilder();
				deviceParams.append("androidID=");
				deviceParams.append(DeviceDataGrabber.getAndroidID());
				deviceParams.append("&androidAdID=");
				deviceParams.append(DeviceDataGrabber.getAndroidAdvertisingID());
				deviceParams.append("&gameVersion=");
				deviceParams.append(DeviceDataGrabber.getGameVersionName());
				deviceParams.append("&versionCode=");
				deviceParams.append(DeviceDataGrabber.getGameVersionCode());
				deviceParams.append("&osVersion=");
				deviceParams.append(DeviceDataGrabber.getOSVersion());
				deviceParams.append("&device=");
				deviceParams.append(DeviceDataGrabber.getDevice());
				deviceParams.append("&model=");
				deviceParams.append(DeviceDataGrabber.getModel());
				deviceParams.append("&lang=");
				deviceParams.append(DeviceDataGrabber.getLanguage());
				deviceParams.append("&userLocation=");
				deviceParams.append(DeviceDataGrabber.getUserLocation());

				log(3, LOG_TAG, "deviceParams: " + deviceParams);

				urlConnection = (HttpURLConnection)(new URL(baseURL).openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");


				String options = param[1];
				// Options go into the body as given, so they must already be URL-encoded; for
				// placement "home" and options "load_images=1" the body starts
				// "placement=home&load_images=1&androidID=".
				String parameters = "placement=" + placement + "&" + options + "&" + deviceParams;

				log(3, LOG_TAG, "parameters : " +parameters);

				// Content-Length is the UTF-8 byte count, matching the bytes written below rather
				// than the character count.
				urlConnection.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes("UTF-8").length));
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());
				wr.write(parameters.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				String result = "";

				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				log(3, LOG_TAG, "Response: " + in);
				// For 4xx and 5xx codes getInputStream throws before this check, so those failures
				// arrive in the catch block; this branch handles other non-200 codes.
				int res_code = urlConnection.getResponseCode();
				if (res_code != 200) {
					jsonDataFailed(placement, "status code " + res_code + " returned");
					return null;
				}
				log(3, LOG_TAG, "Response: " + in);

				String line = null;
				// The body is rebuilt line by line with newline separators before JSON parsing.
				while ((line = reader.readLine()) != null) {
					result += line + "\n";
				}
				// close the stream
				in.close();
				reader.close();

				log(4, LOG_TAG, "result: " + result);

				// The response must be a JSON array; an object or malformed text throws into the
				// catch block.
				JSONArray resultArray = new JSONArray(result);
				if(resultArray.length() == 0) {
					log(1, LOG_TAG, "json data load failed");
					jsonDataFailed(placement, "Response contained no data");
					return null;
				}

				int globalLength = resultArray.length();

				JSONObject firstItem = resultArray.getJSONObject(0);

				// The text is stored before the delegate hears of it, so queueNativeAd and
				// delegate code can read it.
				NewsFlash.placementData.put(placement, result);
				jsonDataDownloaded(placement);

				Map<String, String> optionsMap = splitQuery(options);
				// Any value of load_images enables start and range. A non-numeric value throws
				// into the catch block. With 5 items, start=3 and range=4, the sum 7 exceeds 5, so
				// itemsToDownload becomes 2. With start=9 the start becomes 4, leaving one item.
				if (optionsMap.containsKey("load_images")) {
					String start = "";
					String range = "";
					if (optionsMap.containsKey("start")) {
						start = optionsMap.get("start");
					}
					if (optionsMap.containsKey("range")) {
						range = optionsMap.get("range");
					}
					if (!start.isEmpty()) {
						startDownloadIndex = Integer.parseInt(start);
					}
					if (!range.isEmpty()) {
						itemsToDownload = Integer.parseInt(range);
					}

					if (start.isEmpty() || startDownloadIndex < 0) {
						startDownloadIndex = 0;
					}
					if (startDownloadIndex > resultArray.length()) {
						startDownloadIndex = resultArray.length() - 1;
					}
					if (range.isEmpty() || itemsToDownload < 0 || itemsToDownload > globalLength) {
						itemsToDownload = globalLength;
					}
					if (range.isEmpty() ||
							(startDownloadIndex + itemsToDownload) > globalLength) {
						itemsToDownload = globalLength - startDownloadIndex;
					}

					log(3, LOG_TAG, "starting download of item " + startDownloadIndex + " with range of " + itemsToDownload);
				}


				// onPostExecute checks only that this is non-null.
				res = firstItem;


			} catch (Exception e) {
				// Network, status, JSON and number-format errors all end here and are reported
				// through jsonDataFailed.
				log(1, LOG_TAG,
						"Something happened when trying to get the ad URL: " + e);
				jsonDataFailed(placement, e.getMessage());
			} finally {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			log(3, LOG_TAG, "onPostExecute");
			if(result != null) {
				try {
					queueNativeAd(startDownloadIndex + itemsDownloaded);
				}
				catch(Exception e) {
					log(1, LOG_TAG, "error in post execute: " + e);
					busy = false;
					jsonDataFailed(placement, e.getMessage());
					checkNextRequest();
				}
			}
		}
	}
	// Creates the native ad at the given index of the current placement's json data.
	// Completes the placement once the index runs past the end of the data.
	private static void queueNativeAd(int index) {
		log(3, LOG_TAG, "queueNativeAd for " + placement + " and index: " + index);
		try {
			// Busy is raised again for each index, covering chains started from
			// imageDataDownloaded.
			busy = true;
			// The full stored array is parsed again for each index.
			JSONArray placementArray = new JSONArray(placementData.get(placement));

			// An index past the end completes the placement, which also ends a batch whose clamped
			// range ran out.
			if (index >= placementArray.length()) {
				imageDataDownloadComplete(placement);
			} else {
				JSONObject ad = placementArray.getJSONObject(index);
				// Checksums default to "0" when the advertiser data lacks them or holds null.
				String image_checksum = "0";
				String icon_checksum = "0";
				String call_to_action = "";
				String video_url = "";
				String extra_data = "";
				HashMap<String, Object> advertiser_data = new HashMap<>();
				if (ad.has("advertiser_data")) {
					JSONObject advertiser_dataj = ad.getJSONObject("advertiser_data");
					// The whole advertiser object is kept as plain maps and lists; the named
					// fields below are also pulled out for createNativeAd.
					advertiser_data = jsonToMap(advertiser_dataj);

					if (advertiser_dataj.has("extra_data")) {
						extra_data = advertiser_dataj.getString("extra_data");
					}

					if (advertiser_dataj.has("video")) {
						JSONObject video_dataj = advertiser_dataj.getJSONObject("video");
						if (video_dataj.has("url")) {
							video_url = video_dataj.getString("url");
						}
					}

					if (advertiser_dataj.has("call_to_action")) {
						call_to_action = advertiser_dataj.getString("call_to_action");
					}

					if (advertiser_dataj.has("image_checksum")) {
						image_checksum = advertiser_dataj.getString("image_checksum");
						if(image_checksum == null) {
							image_checksum = "0";
						}
					}
					if (advertiser_dataj.has("icon_checksum")) {
						icon_checksum = advertiser_dataj.getString("icon_checksum");
						if(icon_checksum == null) {
							icon_checksum = "0";
						}
					}
				}
				String image_url = "";
				// Relative asset paths get the asset prefix; a missing or empty path stays empty.
				if (ad.has("image_url") && !ad.getString("image_url").contentEquals("")) {
					image_url = assetURL + ad.getString("image_url");
				}
				String icon_url = "";
				if (ad.has("icon_url") && !ad.getString("icon_url").contentEquals("")) {
					icon_url = assetURL + ad.getString("icon_url");
				}

				// Title and body are read with getString, so an ad lacking either throws and is
				// counted as a failed item.
				NativeAdManager.getInstance().createNativeAd(placement,
						ad.getString("title"),
						ad.getString("body"),
						image_url,
						icon_url,
						call_to_action,
						advertiser_data,
						video_url,
						extra_data,
						image_checksum,
						icon_checksum);
			}
		}
		catch(Exception e) {
			log(1, LOG_TAG, "queueNativeAd: " + e.getMessage());
			// Reporting the failure advances the counter and queues the next index.
			imageDataFailed(placement, e.getMessage());
		}
	}

	public static boolean isPlacementLoaded(String placementName)
	{
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		// False for a placement NativeAdManager does not hold.
		return placementObj != null ? placementObj.isLoaded() : false;
	}

	public static String getNativePlacementJson(final String placementName) {
		log(3, LOG_TAG, "getNativePlacementJson: " + placementName);
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		// An unknown placement yields an empty string rather than null.
		return placementObj != null ? placementObj.getJsonRepresentation() : "";
	}

	@Deprecated
	public static byte[] getNativeMainImgData(final String placement, int index)
	{
		log(3, LOG_TAG, "getNativeMainImgData: " + placement +" for index: " + index);
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		return placementObj != null ? placementObj.getMainImgData(index) : null;

	}

	@Deprecated
	public static byte[] getNativeIconImgData(final String placement, int index)
	{
		log(3, LOG_TAG, "getNativeIconImgData: " + placement + " for index: " + index);
		NativeAdPlacement placementObj = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		return placementObj != null ? placementObj.getIconImgData(index) : null;
	}

	/**
	 * Null is accepted, with only a warning logged.
	 */
	public static void setCloseGraphic(Drawable img) {
		if(img == null) {
			log(2, LOG_TAG, "Warning: Setting NewsFlash Closing Graphic to null");
		}
		closeBtn = img;
	}
	public static Drawable getCloseGraphic() {
		return closeBtn;
	}

	/**
	 * Checks run in order: delegate, configuration, ad, activity. Each failure after the delegate
	 * check reports onShowFailed with a JSON reason, and playback is posted to the UI thread.
	 */
	public static void showVideoForAd(NativeAd ad) {
		if(delegate == null)
		{
			log(1, LOG_TAG, "Error in showVideoForAd. Delegate not set");
			return;
		}
		else if(!isNewsFlashConfigured)
		{
			JSONObject data = new JSONObject();
			try {
				data.put("reason", "showVideoForAd: NewsFlash is not configured");
			}
			catch(Exception e) {
				log(1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. delegate not set");
			}
			log(1, LOG_TAG, "Error: showVideoForAd: NewsFlash is not configured");
			delegate.onShowFailed("NETWORK_NOT_READY", data);
			return;
		}
		if(ad == null)
		{
			JSONObject data = new JSONObject();
			try {
				data.put("reason", "showVideoAd Call NativeAd was null");
			}
			catch(Exception e) {
				log(1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. No native Ads Found");
			}

			delegate.onShowFailed("NETWORK_SHOW_FAILED", data);
			return;
		}
		else
		{
			log(3, LOG_TAG, "showVideoAd: " + ad.getPlacementName());
		}
		// Stored before the activity check, so it is set even when the show then fails.
		currentAd = ad;

		if (getActivity() == null) {
			JSONObject data = new JSONObject();
			try {
				data.put("reason", "showVideoForAd: NewsFlash activity is null");
			}
			catch(Exception e) {
				log(1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. Activity is null");
			}
			log(1, LOG_TAG, "Error: showVideoForAd: NewsFlash is not configured");
			delegate.onShowFailed("NETWORK_SHOW_FAILED", data);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new YouTubeWrapper().playVideo();
				}
			});
		}
	}
	/**
	 * Uses the given placement name and passes null to show, so no single ad is chosen.
	 */
	public static void showNativeAdList(String placementName) {
		log(3, LOG_TAG, "showNativeAdList for " + placementName);
		ListViewWithFeature lvWFeatureView = new ListViewWithFeature(
				getActivity(),
				placementName,
				delegate,
				true
		);
		lvWFeatureView.show(null);
	}
	/**
	 * Builds the layout with the shared current placement field rather than anything read from the
	 * ad.
	 */
	public static void showNativeCardForAd(NativeAd ad) {
		log(3, LOG_TAG, "showNativeCardForAd for " + placement);
		FullScreenLayout fullScreenLayout = new FullScreenLayout(
				getActivity(),
				placement,
				NewsFlash.getDelegate(),
				true
		);
		fullScreenLayout.show(ad);
	}
	/**
	 * Like showNativeCardForAd, this takes the shared current placement field.
	 */
	public static void showFeature(NativeAd ad) {
		log(3, LOG_TAG, "showFeature for " + placement);
		com.dradavex.newsflash.layouts.FeatureView featureView =
				new com.dradavex.newsflash.layouts.FeatureView(
						getActivity(),
						placement,
						NewsFlash.getDelegate(),
						true);
		featureView.show(ad);
	}

	// Reports an impression of the ad to the reporting URL
	public static void reportNativeAdImpression(int adId, String placement)
	{
		// report_params is query text; prefixing it with reportingURL and "?" lets splitQuery
		// parse it. Params "ad=7&src=home" post as ad, src and action=impression, and an action
		// key from the server is overwritten.
		log(3, LOG_TAG, "reportNativeAdImpression for " + placement +" with id: " + adId );
		NativeAd ad = NativeAdManager.getInstance().getNativeAd(adId, placement);
		if(ad != null) {
			if (ad.getAdvertiserData().containsKey("report_params")) {
				try {
					String link = (String) ad.getAdvertiserData().get("report_params");
					URL url = new URL(reportingURL + "?" + link);
					Map<String, String> params = splitQuery(url);
					HashMap<String, String> postParams = new HashMap<>();
					for (Map.Entry<String, String> param : params.entrySet()) {
						postParams.put(param.getKey(), param.getValue());
					}
					postParams.put("action", "impression");

					NativeAdManager.SendPostRequest sendPostRequest = new NativeAdManager.SendPostRequest(reportingURL);
					sendPostRequest.execute(postParams);

				} catch (Exception e) {
					log(1, LOG_TAG, "reportNativeAdImpression: " + e.getMessage());
				}
			}
		}
	}
	public static void reportNativeAdClick(int adId, String placement)
	{
		// Posts the report like an impression with action=click, then opens click_url if the
		// advertiser data has one.
		log(3, LOG_TAG, "reportNativeAdClick for "+placement+" with id: "+adId);
		NativeAd ad = NativeAdManager.getInstance().getNativeAd(adId,placement);
		if(ad != null) {
			if (ad.getAdvertiserData().containsKey("report_params")) {

				try {
					String link = (String)ad.getAdvertiserData().get("report_params");
					URL url = new URL(reportingURL + "?" + link);
					Map<String, String> params = splitQuery(url);
					HashMap<String, String> postParams = new HashMap<>();
					for (Map.Entry<String, String> param : params.entrySet()) {
						postParams.put(param.getKey(), param.getValue());
					}
					postParams.put("action", "click");

					NativeAdManager.SendPostRequest sendPostRequest = new NativeAdManager.SendPostRequest(reportingURL);
					sendPostRequest.execute(postParams);
				}
				catch (Exception e) {
					log(1, LOG_TAG, "reportNativeAdClick: " + e.getMessage());
				}
			}
			if(ad.getAdvertiserData().containsKey("click_url")) {
				String uriText = String.valueOf(ad.getAdvertiserData().get("click_url"));
				// Links starting with "bbb" go to the delegate instead of an activity.
				if(uriText.startsWith("bbb"))
				{
					handleIntent(uriText);
				}
				else {
					try {
						Uri uri = Uri.parse(uriText);
						// A VIEW intent on the parsed URI; when no installed app handles it, the
						// resulting exception is logged.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if(getActivity() != null) {
							getActivity().startActivity(intent);
						}
						else {
							log(1, LOG_TAG, "reportNativeClick failed. Activty is null");
						}

					} catch (ActivityNotFoundException e) {
						log(1, LOG_TAG, "Unable to call native ad intent: " + e.getMessage());
					}
				}

			}
		}
	}
	/**
	 * JSONObject.NULL yields an empty map instead of a conversion.
	 */
	public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Converts recursively: nested objects become HashMaps, arrays become Lists, and other values,
	 * JSONObject.NULL included, are kept as they are.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();

		Iterator keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Converts elements in order with the same nesting rules as toMap.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}
	/**
	 * A null URL or a URL without a query yields an empty map.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<>();
		if(url != null) {
			String query = url.getQuery();
			query_pairs = splitQuery(query);
		}
		return query_pairs;
	}

	/**
	 * Splits on '&' and then on the first '=', so "a=b=c" maps a to "b=c". Keys and values are
	 * decoded as UTF-8 form text, with '+' becoming a space. A repeated key keeps its first
	 * position but takes the later value, and an empty query yields one empty key with an empty
	 * value.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<>();
		if(query != null) {

			String[] pairs = query.split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				// A pair without '=' is a key with an empty value
				if (idx < 0) {
					query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
					continue;
				}
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return query_pairs;
	}
}
