/*
 * Adapts an Amazon interstitial to the BBBNetwork load/show contract and reports load, show and
 * dismissal outcomes to BBBMediator. The static onCreate reads the app key from the "AmazonAds"
 * network JSON and registers it with AdRegistration, and initReal then creates the interstitial
 * with this object as its listener. load and show stamp latencyTime before acting. Load results
 * arrive either at once (missing key, loadAd returning false) or later through onAdLoaded and
 * onAdFailedToLoad.
 */
package com.dradavex.ads;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;

import org.json.JSONObject;

/**
 * Initializes and controls interaction with Amazon Ads
 * interface BBBNetwork: load, show
 */
public class BBBAmazonAds extends BBBNetwork implements AdListener
{
	private static final String
		LOG_TAG = "BBBAmazonAds";
	/**
	 * Static and set only by onCreate; it stays null if that lookup throws, which load reports as
	 * missing data.
	 */
	private static String
		mAppKey;
	private InterstitialAd
		interstitialAd;

	public void initReal(String user)
	{
		Log.d(LOG_TAG, "initAmazonAds");
		this.interstitialAd = new InterstitialAd(BBBAds.getActivity());
		this.interstitialAd.setListener(this);
	}

	// Load Amazon interstitial ad.
	public void load(String level)
	{
		Log.d(LOG_TAG, "load");
		latencyTime = System.currentTimeMillis();
		// onCreate must have stored a key first; without one the interstitial is never asked to
		// load.
		if (this.mAppKey == null)
		{
			BBBNetworkEvent ev = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			ev.addData("reason", "app key not set");
			BBBMediator.loadFailed(this, ev);
			return;
		}
		// A false return is reported at once as a load failure; otherwise the result is left to
		// the listener callbacks below.
		if (!this.interstitialAd.loadAd())
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
	}

	public void show(String level)
	{
		Log.d(LOG_TAG, "show");
		latencyTime = System.currentTimeMillis();
		// The show outcome comes from showAd's return value, while the end of the ad is reported
		// later by onAdDismissed.
		if (this.interstitialAd.showAd())
			BBBMediator.showSucceeded(this);
		else
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
	}

	// AdListener methods
	public void onAdLoaded(Ad ad, AdProperties adProperties)
	{
		Log.d(LOG_TAG, "onAdLoaded");
		BBBMediator.loadSucceeded(this);
	}

	public void onAdFailedToLoad(Ad ad, AdError error)
	{
		Log.w(LOG_TAG, "onAdFailedToLoad Code: " + error.getCode() + " Message: " + error.getMessage());
		BBBNetworkEvent ev = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
		ev.addData("errorCode", error.getCode());
		ev.addData("errorMsg", error.getMessage());
		BBBMediator.loadFailed(this, ev);
	}

	public void onAdExpanded(Ad ad)
	{
		Log.d(LOG_TAG, "onAdExpanded");
	}

	public void onAdCollapsed(Ad ad)
	{
		Log.d(LOG_TAG, "onAdCollapsed");
	}

	public void onAdDismissed(Ad ad)
	{
		Log.d(LOG_TAG, "onAdDismissed");
		BBBMediator.dismissed(this, null);
	}

	public static void onCreate()
	{
		String netParams = BBBMediator.getNetworkString();
		JSONObject json = BBBNetwork.getJSONNetwork("AmazonAds", netParams);
		try
		{
			// getString throws when the appKey entry is absent, and a null JSON object throws too;
			// both are only logged, so registration is skipped and mAppKey keeps its old value.
			mAppKey = json.getString("appKey");
			AdRegistration.enableLogging(true);
			AdRegistration.setAppKey(mAppKey);
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Exception thrown: " + ex.toString());
		}
	}
}
