package com.dradavex.ads;

import android.util.Log;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for one Vungle placement. It registers itself as the SDK event listener in load() and
 * show(), and removes itself after each show ends or fails.
 */
public class BBBVungle extends BBBNetwork implements VungleAdEventListener {
	private static final String LOG_TAG = "BBBVungle";
	
	/**
	 * Static, so it is shared by every instance. It stays "" until a valid ID arrives, and later
	 * invalid IDs never clear an earlier one.
	 */
	private static String mUserID = "";
	/**
	 * True only between a loadAd() request and the matching availability update. This keeps one
	 * load from being reported twice.
	 */
	private boolean isPlacementLoading = false;
	private String mPlacementId = "";

	private static AvailabilityListener availabilityListener = null;

	// used to call configPlacements only once
	private static boolean wasConfigCalled = false;

	// Instantiate a VunglePub instance - Singleton
	static final VunglePub vunglePub = VunglePub.getInstance();

	@Override
	public void initReal(String userID) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "initReal");

		setUser(userID);

		// The SDK is a process-wide singleton, so it is initialised once with every Vungle
		// placement from all mediation entries, not once per instance.
		if (wasConfigCalled == false) {
			wasConfigCalled = true;
			configPlacements();
		}

		mPlacementId = getNetworkParameter("placement");

		// Handle the case where placement_id is the key instead of placement
		if (mPlacementId.isEmpty())
			mPlacementId = getNetworkParameter("placement_id");

		return;
	}

	private void configPlacements(){

		// Collect the distinct Vungle placement IDs from the mediation settings
		final List<String> placements;
		placements = new ArrayList<String>();

		// Any JSON error, such as a network entry without "name", ends collection at that point.
		// Init still runs with the placements gathered so far.
		try {
			String settings = BBBMediator.getNetworkString();
			JSONObject settingsObject = new JSONObject(settings);
			JSONArray mediation = settingsObject.getJSONArray("mediation");
			for (int index = 0; index < mediation.length(); index++) {
				JSONObject mediationObject = mediation.getJSONObject(index);
				JSONArray networks = mediationObject.getJSONArray("networks");
				for (int i = 0; i < networks.length(); i++) {
					JSONObject network = networks.getJSONObject(i);
					if (network.getString("name").equals("Vungle") && network.has("params")) {
						JSONObject params = network.getJSONObject("params");
						// placement_id stands in for placement, as in initReal
						String key = params.has("placement") ? "placement" : "placement_id";
						if (params.has(key)) {
							// Each placement ID is added once. The same ID listed under several
							// mediation entries would otherwise be passed to init twice.
							if (!placements.contains(params.getString(key))) {
								BBBLogger.log(Log.INFO, LOG_TAG, "Adding placement ID: " + params);
								placements.add(params.getString(key));
							} else {
								BBBLogger.log(Log.INFO, LOG_TAG, "Placement ID already added, skipping: " + params);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			BBBLogger.log(Log.VERBOSE, LOG_TAG, "Error parsing mediation with Exception: " + e.toString());
		}

		try {

			// Invoke init with the appID, app context, and an implementation of VungleInitListener (which informs
			// the app about SDK initialization)

			String[] placementIDs = new String[placements.size()];
			for (int index = 0; index < placements.size(); index++)
				placementIDs[index] = placements.get(index);

			BBBLogger.log(Log.DEBUG, LOG_TAG, "onCreate placements: " + placements);

			// If "appID" is missing, this throws before init, and the availability listener below
			// is never added.
			JSONObject jSettings = getJSONNetwork("Vungle", BBBMediator.getNetworkString());
			vunglePub.init(BBBAds.getActivity(), jSettings.getString("appID"), placementIDs, new VungleInitListener() {
				@Override
				public void onSuccess() {
					// Initialization has succeeded and the SDK is ready to load an ad or play one if there is one
					// (from a cold start, there won't be a cached ad)
					BBBLogger.log(Log.DEBUG, LOG_TAG, "Vungle init succeeded");
				}

				@Override
				public void onFailure(Throwable throwable) {
					// Initialization has failed: the SDK will not be able to load or play an ad
					BBBLogger.log(Log.DEBUG, LOG_TAG, "Vungle init failed with error: " + throwable.toString());
				}
			});

			// If you want to use isAdPlayable(placement) for available/unavailable to load,
			// add this listener and react in onAdAvailabilityUpdate
			BBBLogger.log(Log.DEBUG, LOG_TAG, "Add availability Listener");
			availabilityListener = new AvailabilityListener();
			vunglePub.addEventListeners(availabilityListener);

			Log.d(LOG_TAG, "onCreate done!");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Network failed to initialize, " + e.toString());
			return;
		}
	}

	@Override
	public void load(String param) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "load");

		latencyTime = System.currentTimeMillis();
		// Cleared first so that an update left over from an earlier load cannot report for this
		// one.
		isPlacementLoading = false;

		// Handle case where no placement id is provided
		if (mPlacementId.isEmpty()) {
			BBBLogger.log(Log.VERBOSE, LOG_TAG, "missing placement id");
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
			BBBMediator.loadFailed(this, event);
		} else {
			// make sure we correctly listen for callback regarding the placement, without
			// dropping other instances whose loads are still pending
			vunglePub.removeEventListeners(this);
			vunglePub.addEventListeners(this);

			// If the ad is ready to be played we can report success.
			if (vunglePub.isAdPlayable(mPlacementId)) {
				// A cached ad is reported straight away, with no download and no callback.
				BBBMediator.loadSucceeded(this);
			} else {
				// If not we have to call loadAd so Vungle attempts to download one
				isPlacementLoading = true;
				// The result arrives through onAdAvailabilityUpdate. The flag is set before the
				// call, so even an immediate callback is matched.
				vunglePub.loadAd(mPlacementId);
			}
		}
	}

	@Override
	public void show(String param) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "show");

		latencyTime = System.currentTimeMillis();

		// Handle case where no placement id is provided
		if (mPlacementId.isEmpty()) {
			Log.e(LOG_TAG, "missing placement id");
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
			BBBMediator.showFailed(this, event);
		} else {
			// Handle found placement id
			BBBLogger.log(Log.DEBUG, LOG_TAG, "show got Vungle placement: " + mPlacementId);

			// make sure we correctly listen for callback regarding the placement
			vunglePub.clearAndSetEventListeners(this);

			BBBLogger.log(Log.DEBUG, LOG_TAG, "show with userID: " + mUserID);

			// Create an AdConfig object that defines how ads are shown
			// Customize the AdConfig object to customize the ad
			final AdConfig overriddenAdConfig = new AdConfig();
			// Passes "" when no valid user ID has been set.
			overriddenAdConfig.setIncentivizedUserId(mUserID);
			overriddenAdConfig.setOrientation(Orientation.matchVideo);
			overriddenAdConfig.setSoundEnabled(true);

			// Verify that the ad is in fact ready to play.
			if (vunglePub.isAdPlayable(mPlacementId)) {
				// Success is reported from onAdStart, not here.
				vunglePub.playAd(mPlacementId, overriddenAdConfig);
			} else {
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
		}
	}

	// ======= LIFECYCLE ========

	public static void onCreate() {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onCreate");

		// initialization is done in init
	}

	public static void onDestroy() {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onDestroy");

		// This also drops the availability listener. wasConfigCalled stays true, so it is not
		// added again.
		vunglePub.clearEventListeners();
	}

	public static void onPause() {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onPause");

		vunglePub.onPause();
	}

	public static void onResume() {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onResume");

		vunglePub.onResume();
	}

	private static boolean validUserID(String userID) {
		// "0" counts as no user, the same as null or empty.
		return !(userID == null || userID.isEmpty() || userID.equals("0"));
	}

	private void setUser(String userID) {
		if (validUserID(userID)) {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "setUser " + userID);
			BBBVungle.mUserID = userID;
		}
	}

	// Class which provides information when an ad becomes playable or unplayable
	private static class AvailabilityListener implements VungleAdEventListener {

		public AvailabilityListener() {
			BBBLogger.log(Log.DEBUG, LOG_TAG, "creating AvailabilityListener");
		}

		@Override
		public void onAdStart(final String placementId) {
		}

		@Override
		public void onAdEnd(String placementId, final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
		}

		@Override
		public void onAdAvailabilityUpdate(final String placementId, final boolean isAdAvailable) {
			// React to availability change
			BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdPlayableChanged: " + isAdAvailable);
		}

		@Override
		public void onUnableToPlayAd(final String placementId, final String reason) {
		}
	}

	@Override
	public void onAdStart(String placementId) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdStart");

		// A show counts as successful as soon as playback starts.
		BBBMediator.showSucceeded(this);
	}


	@Override
	public void onUnableToPlayAd(String placementId, String reason) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdUnavailable: " + reason);

		BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
		event.addData("reason", reason);
		BBBMediator.showFailed(this, event);

		// Detaches this instance so later SDK events do not reach it. load() and show() attach it
		// again.
		vunglePub.removeEventListeners(this);
	}

	@Override
	public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked){
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdEnd wasSuccessfulView: " + wasSuccessfulView + " wasCallToActionClicked: " + wasCallToActionClicked);

		if (wasSuccessfulView) {
			// Ad watched complete
			BBBLogger.log(Log.DEBUG, LOG_TAG, "video was fully watched");
			BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
		} else {
			// Ad watched incomplete
			BBBLogger.log(Log.DEBUG, LOG_TAG, "video was prematurely dismissed");
			// This can follow an earlier showSucceeded from onAdStart for the same show.
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
		}

		// The click is reported after the dismiss or failure event.
		if (wasCallToActionClicked) {
			// CTA clicked
			BBBMediator.adClicked(this, "");
		}

		vunglePub.removeEventListeners(this);
	}

	@Override
	public void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable) {
		BBBLogger.log(Log.DEBUG, LOG_TAG, "onAdAvailabilityUpdate for placement: " + placementId + " isAdPlayable?: " + isAdAvailable);

		// Updates for other placements, or with no load pending, are ignored.
		if(placementId.equals(mPlacementId) && isPlacementLoading) {
			isPlacementLoading = false;

			if(isAdAvailable) {
				BBBMediator.loadSucceeded(this);
			} else {
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK));
			}
		}

	}
}
