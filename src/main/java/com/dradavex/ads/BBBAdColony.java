/*
 * Adapts the ad SDK reached through a_2 to the BBBNetwork mediation contract. initReal stores the
 * user, schedules a one-time SDK configuration on the UI thread, reads this instance's zone and
 * registers listeners. load requests an ad for that zone, and the inner listener keeps the filled
 * ad via setAd and reports load, open, close and click events to BBBMediator. show plays the kept
 * ad. The configuration flags and reward listener are static and shared by every instance;
 * onCreate and onDestroy reset them.
 */
package com.dradavex.ads;

import android.util.Log;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.b_2;
import com.adcolony.sdk.c_2;
import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.k;
import com.adcolony.sdk.l;
import com.adcolony.sdk.m;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBAdColony extends BBBNetwork
{
	private static final String LOG_TAG = "BBBAdColony";	
	/**
	 * Set only inside the configZones runnable when a_2.a returns true; load and show fail with
	 * NETWORK_NOT_READY while it is false.
	 */
	private static boolean isAdColonyConfigured = false;
	/**
	 * Set before the runnable runs, so a configuration that throws or returns false is not retried
	 * until onCreate clears both flags.
	 */
	private static boolean wasConfigCalled = false;
	/**
	 * Static so one listener is registered across all instances; after onDestroy nulls it, the
	 * next initReal creates and registers a new one.
	 */
	private static BBBAdColonyRewardListener rewardListener = null;
	
	/**
	 * Shared by all instances and overwritten only by a valid id, so an invalid id keeps the
	 * previous user; configZones passes it to options.a.
	 */
	public static String mUserId = "";
	private BBBAdColonyInterstitialListener interstitialListener;
	/**
	 * Set from onRequestFilled and played by show; it is not cleared after showing.
	 */
	private g adcolonyAd = null;
	
	/**
	 * Listener callbacks compare each ad's zone against this value and ignore events for any other
	 * zone.
	 */
	public String mZoneId = "";
	
	// Public Interface
	
	@Override
	public void initReal(String userID)
	{
		BBBLogger.log(2, LOG_TAG, "initAdColony");
		setUser(userID);
		if (!wasConfigCalled) {
			wasConfigCalled = true;
			configZones();
		}
		// Returning on an empty zone leaves interstitialListener unset; later load and show calls
		// then fail on the same empty check before using it.
		mZoneId = getNetworkParameter("placement_id");
		if (mZoneId.isEmpty()) {
			Log.e(LOG_TAG, "zone id is not set");
			return;
		}
		interstitialListener = new BBBAdColonyInterstitialListener(this);
		if (rewardListener == null) {
			rewardListener = new BBBAdColonyRewardListener();
			a_2.a(rewardListener);
		}
	}
	
	@Override
	public void load(String networkParams)
	{
		// Timestamp taken before validation, so failed attempts also reset latencyTime.
		latencyTime = System.currentTimeMillis();
		if (type != BBBNetwork.AdType.VIDEO && type != BBBNetwork.AdType.REWARD) {
			BBBLogger.log(3, LOG_TAG, "loadFailed: unknown ad type");
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
			return;
		}
		if (!isAdColonyConfigured) {
			BBBLogger.log(3, LOG_TAG, "loadFailed: network not configured");
			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
			e.addData("reason", "network not configured");
			BBBMediator.loadFailed(this, e);
			return;
		}
		if (mZoneId.isEmpty()) {
			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			e.addData("reason", "zone id not set");
			BBBMediator.loadFailed(this, e);
			return;
		}
		BBBLogger.log(3, LOG_TAG, "requestInterstitial for zone " + mZoneId);
		b_2 options = new b_2();
		// Only VIDEO reaches options.a(true); REWARD requests keep default options.
		if (type != BBBNetwork.AdType.REWARD) {
			options.a(true);
		}
		// The result arrives later through interstitialListener, not from this call.
		a_2.a(mZoneId, interstitialListener, options);
	}
	
	@Override
	public void show(String networkParams)
	{
		latencyTime = System.currentTimeMillis();
		if (!isAdColonyConfigured) {
			BBBLogger.log(3, LOG_TAG, "showFailed: network not ready");
			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
			e.addData("reason", "network not configured");
			BBBMediator.showFailed(this, e);
			return;
		}
		if (mZoneId.isEmpty()) {
			BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			e.addData("reason", "zone id not set");
			BBBMediator.showFailed(this, e);
			return;
		}
		// Unlike load, the ad type is checked after configuration and zone.
		if (type != BBBNetwork.AdType.VIDEO && type != BBBNetwork.AdType.REWARD) {
			BBBLogger.log(3, LOG_TAG, "showFailed: unknown ad type");
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
			return;
		}
		if (adcolonyAd != null) {
			// When d() returns true, logged as expired, the ad is not shown.
			if (adcolonyAd.d() == true) {
				BBBLogger.log(3, LOG_TAG, "showFailed: ad expired");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_AD_EXPIRED));
				return;
			}
			// Success is reported later by onOpened, not here.
			adcolonyAd.a();
		} else {
			BBBLogger.log(3, LOG_TAG, "showFailed: null ad");
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
		}
	}
	
	// Private Stuff
	
	private static boolean validUserID(String s) {
		// Null, empty and "0" all count as no user.
		return ((s != null) && (!s.isEmpty()) && (!s.equals("0")));
	}
	
	private void setUser(String s)
	{
		if (validUserID(s)) {
			BBBLogger.log(3, LOG_TAG, "setUser "+s);
			mUserId = s;
		}
	}
	
	private void configZones()
	{
		// Configuration runs asynchronously, so a load issued right after the first initReal can
		// still see isAdColonyConfigured false.
		BBBAds.getActivity().runOnUiThread(new Runnable() {
            public void run() {
				// List to store list of placement IDs
				List<String> placmentList = new ArrayList<String>();
				
				// Get JSON String
				String config = BBBMediator.getNetworkString();
				c_2 options = new c_2();
				options.a(mUserId);
				// The store option becomes "amazon" when an AmazonAds entry exists or the platform
				// name is "amazon", else "google".
				if (getJSONNetwork("AmazonAds", config) != null || BBBMediator.platformName.equals("amazon")) {
					options.b("amazon");
				} else {
					options.b("google");
				}
				
				try {
					try {
						// A parse exception stops collecting but keeps the ids already gathered,
						// so configuration still proceeds with them.
						JSONObject json = new JSONObject(config);
						JSONArray mediations = json.getJSONArray("mediation");

						// Iterate through mediations
						for (int i = 0; i < mediations.length(); i++) {
							JSONArray networks = mediations.getJSONObject(i).getJSONArray("networks");

							for (int j = 0; j < networks.length(); j++) {
								JSONObject network = networks.getJSONObject(j);

								// Check for AdColony network
								if (network.getString("name").equals("AdColony")) {
									// Verify that params exist
									if (network.has("params")) {
										// Get params
										JSONObject params = network.getJSONObject("params");

										// Get placement IDs and add to placement ID list
										if(params.has("placement_id")){
											// Duplicates across mediation groups are skipped: two
											// groups both listing "z1" yield the list ["z1"].
											if(placmentList.contains(params.getString("placement_id")) == false) {
												BBBLogger.log(4, LOG_TAG, "Adding placement ID: " + params);
												placmentList.add(params.getString("placement_id"));
											} else {
												BBBLogger.log(4, LOG_TAG, "Placement ID already added, skipping: " + params);
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error parsing mediation with Exception: " + e.toString());
					}
					
					// Join placement IDs with semicolons
					StringBuilder semicolonDelimitedIDs = new StringBuilder();
					// Joins with separators only between entries, e.g. ["z1","z2"] becomes
					// "z1;z2".
					for (int i = 0; i < placmentList.size(); i++) {
						if (i == 0) {
							semicolonDelimitedIDs.append(placmentList.get(i));
						} else {
							semicolonDelimitedIDs.append(";").append(placmentList.get(i));
						}
					}
					
					//Create adcolonyZones string
					String adcolonyZones = semicolonDelimitedIDs.toString();
					BBBLogger.log(3, LOG_TAG, "AdColony zones: "+adcolonyZones);
					
					// Configure AdColony
					JSONObject adcolonyConfig = getJSONNetwork("AdColony", config);
					// Both branches call a_2.a the same way; an empty list gives the single zone
					// array {""}. A null adcolonyConfig or missing appID throws, caught below,
					// leaving the flag false.
					if(adcolonyZones.contains(";")) {
						BBBLogger.log(3, LOG_TAG, "Configure multiple zones");
						String[] zoneIDs = adcolonyZones.split(";");
						if (a_2.a(	BBBAds.getActivity(),
									options,
									adcolonyConfig.getString("appID"),
									zoneIDs)) {
							BBBLogger.log(3, LOG_TAG, "AdColony is configured");
							isAdColonyConfigured = true;
						}
					} else {
						Log.d(LOG_TAG, "Configure single zone");
						String[] zoneIDs = new String[] {adcolonyZones};
						if (a_2.a(	BBBAds.getActivity(),
									options,
									adcolonyConfig.getString("appID"),
									zoneIDs)) {
							BBBLogger.log(3, LOG_TAG, "AdColony is configured");
							isAdColonyConfigured = true;
						}
					}
				} catch (Exception e) {
							Log.e(LOG_TAG, "Error configuring AdColony with Exception: " + e.toString());
				}
			}
		});
	}
	
	// Listeners
	
	public class BBBAdColonyRewardListener implements l
	{
		/**
		 * Rewards are only logged; no mediator callback is made.
		 */
		@Override
		public void onReward(k reward) 
		{
			BBBLogger.log(3, LOG_TAG, "onReward for zone " + reward.a());
		}
	}
	
	public class BBBAdColonyInterstitialListener extends h
	{
		/**
		 * Back-reference used to filter callbacks by zone and to report events for the right
		 * network.
		 */
		BBBAdColony mAdcolony;
		public BBBAdColonyInterstitialListener(BBBAdColony bbbAdColony)
		{
			mAdcolony = bbbAdColony;
		}

		@Override
		public void onRequestFilled(g ad)
		{
			BBBLogger.log(3, LOG_TAG, "onRequestFilled for zone " + ad.c());
			// A fill for a different zone is neither stored nor reported.
			if (ad.c().equals(mAdcolony.mZoneId)) {
				mAdcolony.setAd(ad);
				BBBMediator.loadSucceeded(mAdcolony);
			}
		}

		@Override
		public void onRequestNotFilled(m error)
		{
			BBBLogger.log(3, LOG_TAG, "onRequestNotFilled for zone " + error.a());
			if (error.a().equals(mAdcolony.mZoneId)) {
				BBBNetworkEvent e = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
				// The reason entry is added only when error.c() is false; otherwise the event
				// carries none.
				if (!error.c()) {
					e.addData("reason", "zone id not set");
				} 
				BBBMediator.loadFailed(mAdcolony, e);
			}
		}

		@Override
		public void onOpened(g ad)
		{
			BBBLogger.log(3, LOG_TAG, "onOpened for zone " + ad.c());
			if (ad.c().equals(mAdcolony.mZoneId)) {
				BBBMediator.showSucceeded(mAdcolony);
			}
		}

		@Override
		public void onClosed(g ad)
		{
			BBBLogger.log(3, LOG_TAG, "onClosed for zone " + ad.c());
			if (ad.c().equals(mAdcolony.mZoneId)) {
				// Passes null as the second argument to dismissed, as no extra data is sent.
				BBBMediator.dismissed(mAdcolony, null);
			}
		}

		@Override
		public void onExpiring(g ad)
		{
			// Only logged; show checks expiry through d() instead.
			BBBLogger.log(3, LOG_TAG, "onExpiring for zone " + ad.c());
		}

		@Override
		public void onClicked(g ad)
		{
			BBBLogger.log(3, LOG_TAG, "onClicked for zone " + ad.c());
			if(ad.c().equals(mAdcolony.mZoneId)) {
				// Reported with an empty string as the second argument.
				BBBMediator.adClicked(mAdcolony, "");
			}
		}
	}
	
	// misc
	
	public static void onCreate() 
	{
		BBBLogger.log(3, LOG_TAG, "onCreate");
		// Clearing both flags makes the next initReal schedule configZones again.
		isAdColonyConfigured = false;
		wasConfigCalled = false;
	}
	
	public static void onDestroy() 
	{
		// Only drops the reference; the next initReal builds and registers a fresh listener with
		// a_2.a.
		rewardListener = null;
	}
	
	public void setAd(g ad) 
	{
		adcolonyAd = ad;
	}
}
