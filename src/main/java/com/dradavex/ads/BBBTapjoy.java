/*
 * Bridges Tapjoy placements to the BBBNetwork load/show contract, reports results to BBBMediator,
 * and fetches the player's currency balance. The static onCreate reads the GCM sender id and
 * sdkKey from the "Tapjoy" network JSON and connects; a sender id found before the connection
 * exists is kept and applied by ConnectListener on success. Each instance holds at most one
 * TJPlacement: load requests it for later, show requests it and displays it on arrival, and
 * autoShowPlacement tells the shared request callbacks which kind of failure to report. The
 * placement is cleared after a failure or dismissal, so the next call builds a new one.
 */
package com.dradavex.ads;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Initializes and controls interaction with Tapjoy
 * interface BBBNetwork: load, show
 */
public class BBBTapjoy extends BBBNetwork implements TJPlacementListener, TJPlacementVideoListener
{
	private static final String
		LOG_TAG = "BBBTapjoy";
	private static String
		mSdkKey = null;
	/**
	 * Static, so shared by every instance; only setUser writes it, and only with a valid id, so
	 * once valid it never reverts to invalid.
	 */
	private static String
		mUserID = null;
	/**
	 * Holds a sender id that arrived before Tapjoy connected; it is cleared once applied.
	 */
	private static String
		mSenderId = null;
	private static ConnectListener
		connectListener = null;
	private static RewardListener
		rewardListener = null;
	private TJPlacement
		tapjoyPlacement = null;
	/**
	 * True when the pending request came from show, so a successful request is displayed at once
	 * and failures count as show failures rather than load failures.
	 */
	private boolean
		autoShowPlacement;
	/**
	 * Set by onVideoComplete and reset by load and onContentDismiss; it decides whether a
	 * dismissal counts as a finished view.
	 */
	private boolean
		isVideoCompleted = false;

	public static boolean
		enableOnFirstInstall = true;
	
	public void initReal(String user)
	{
		// Only the first eight characters are logged; Math.min keeps substring in range, so a
		// 5-character key logs all 5.
		String keyPrefix = (mSdkKey == null) ? "null" : mSdkKey.substring(0, Math.min(8, mSdkKey.length()));
		Log.d(LOG_TAG, "initReal, sdkKey: " + keyPrefix + "...");
		
		// The user update and balance refresh are posted to the UI thread rather than run on the
		// caller's thread.
		BBBAds.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					setUser(user);
					
					// setUser rejects "0", so for user "0" mUserID stays as before and, if no
					// valid id is known, the balance is fetched.
					if (!validUserID(mUserID))
						updatePoints();
				}
			});
	}

	// Load Tapjoy interstitial ad.
	public void load(String level)
	{
		Log.d(LOG_TAG, "load");
		latencyTime = System.currentTimeMillis();
		// Cleared so a completion flag left by an earlier ad cannot mark the next one as watched.
		isVideoCompleted = false;
		if (!com.tapjoy.Tapjoy.isConnected())
		{
			Log.e(LOG_TAG, "ERROR: Tapjoy not ready");
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		}
		else
		{
			if (validUserID(mUserID))
			{
				com.tapjoy.Tapjoy.setUserID(mUserID);
				Log.d(LOG_TAG, "Tapjoy.setUserID: " + mUserID);
			}
			
			// An existing placement is not requested again; if its content is ready, success is
			// reported again, otherwise nothing is reported here and the pending request's
			// callback answers.
			if (tapjoyPlacement == null)
			{
				Log.d(LOG_TAG, "load placement " + this.placement);
				tapjoyPlacement = new TJPlacement(BBBAds.getContext(), this.placement, this);
				tapjoyPlacement.setVideoListener(this);
				autoShowPlacement = false;
				tapjoyPlacement.requestContent();
			}
			else
			{
				Log.d(LOG_TAG, "currently loading " + tapjoyPlacement.getName());
				if (tapjoyPlacement.isContentReady())
				{
					BBBMediator.loadSucceeded(this);
				}
			}
		}
	}

	// Show Tapjoy interstitial ad.
	public void show(String level)
	{
		Log.d(LOG_TAG, "show");
		latencyTime = System.currentTimeMillis();
		if (!com.tapjoy.Tapjoy.isConnected())
		{
			Log.e(LOG_TAG, "ERROR: Tapjoy not ready");
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		}
		else
		{
			if (validUserID(mUserID))
			{
				com.tapjoy.Tapjoy.setUserID(mUserID);
				Log.d(LOG_TAG, "Tapjoy.setUserID: " + mUserID);
			}
			// Without a prior load, content is requested and shown from onRequestSuccess;
			// otherwise the loaded placement is shown and onContentShow reports success.
			if (tapjoyPlacement == null)
			{
				Log.d(LOG_TAG, "load event " + this.placement);
				tapjoyPlacement = new TJPlacement(BBBAds.getContext(), this.placement, this);
				tapjoyPlacement.setVideoListener(this);
				autoShowPlacement = true;
				tapjoyPlacement.requestContent();
			}
			else
			{
				Log.d(LOG_TAG, "show event " + this.placement);
				tapjoyPlacement.showContent();
			}
		}
	}
	
	public static void setGcmSender()
	{
		String netParams = BBBMediator.getNetworkString();
		JSONObject json = BBBNetwork.getJSONNetwork("Tapjoy", netParams);
		try
		{
			String senderId = json.getString("GcmSenderID");
			Log.d(LOG_TAG, "found gcmsender " + senderId);
			// Before the connection exists the id is stored instead, for ConnectListener to apply.
			if (com.tapjoy.Tapjoy.isConnected())
			{
				com.tapjoy.Tapjoy.setGcmSender(senderId);
			}
			else
				mSenderId = senderId;
		}
		catch(Exception ex)
		{
			Log.d(LOG_TAG, "no GCM Sender ID found: " + ex);
		}
	}
	
	public static void completeAction(String id)
	{
		if (!com.tapjoy.Tapjoy.isConnected())
		{
			Log.e(LOG_TAG, "ERROR: Tapjoy not ready");
		}
		else
		{
			com.tapjoy.Tapjoy.actionComplete(id);
		}
	}
	
	public static void getTapjoyPoints()
	{
		updatePoints();
	}
	
	public static void onCreate()
	{
		Log.d(LOG_TAG, "onCreate");
		
		setGcmSender();
		
		String netParams = BBBMediator.getNetworkString();
		JSONObject json = BBBNetwork.getJSONNetwork("Tapjoy", netParams);
		try
		{
			mSdkKey = json.getString("sdkKey");
		}
		catch(Exception ex)
		{
			Log.d(LOG_TAG, "onCreate failed to get sdk key: " + ex);
		}
		// Both listeners must exist before connect and before any updatePoints call, which pass
		// them to the SDK.
		connectListener = new ConnectListener();
		rewardListener = new RewardListener();
		json = BBBNetwork.getJSONNetwork("AmazonAds", netParams);
		// The mere presence of an AmazonAds entry selects the connect flags that disable the
		// advertising ID check.
		if (json != null)
		{
			Log.d(LOG_TAG, "DISABLE_ADVERTISING_ID_CHECK");
			Hashtable<String, Object> flags = new Hashtable<String, Object>();
			flags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
			com.tapjoy.Tapjoy.connect(BBBAds.getContext(), mSdkKey, flags, connectListener);
		}
		else
		{
			com.tapjoy.Tapjoy.connect(BBBAds.getContext(), mSdkKey, null, connectListener);
		}
		
		if (validUserID(mUserID))
		{
			com.tapjoy.Tapjoy.setUserID(mUserID);
			Log.d(LOG_TAG, "Tapjoy.setUserID: " + mUserID);
		}
	}
	
	public static void onStart()
	{
		Log.d(LOG_TAG, "onStart");
		com.tapjoy.Tapjoy.onActivityStart(BBBAds.getActivity());
	}
	
	public static void onStop()
	{
		Log.d(LOG_TAG, "onStop");
		com.tapjoy.Tapjoy.onActivityStop(BBBAds.getActivity());
	}
	
	// Tapjoy placement callbacks
	public void onRequestSuccess(TJPlacement placement)
	{
		Log.d(LOG_TAG, "onRequestSuccess " + placement.isContentAvailable());
		// With no content, the failure goes to whichever call asked, and the placement is dropped
		// so the next call requests a fresh one.
		if (!placement.isContentAvailable())
		{
			if (autoShowPlacement)
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			else
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
			tapjoyPlacement = null;
		}
		else if (autoShowPlacement)
		{
			// The show-initiated request is displayed right away, and success is reported by
			// onContentShow.
			placement.showContent();
		}
		else
		{
			BBBMediator.loadSucceeded(this);
		}
	}

	public void onRequestFailure(TJPlacement placement, TJError error)
	{
		Log.d(LOG_TAG, "onRequestFailure " + error.code + ": " + error.message);
		BBBNetworkEvent ev = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
		ev.addData("errorCode", error.code);
		ev.addData("errorMsg", error.message);
		if (autoShowPlacement)
			BBBMediator.showFailed(this, ev);
		else
			BBBMediator.loadFailed(this, ev);
		// Dropped for the same reason as in onRequestSuccess.
		tapjoyPlacement = null;
	}

	public void onContentReady(TJPlacement placement)
	{
		Log.d(LOG_TAG, "contentIsReady");
	}

	public void onContentShow(TJPlacement placement)
	{
		Log.d(LOG_TAG, "onContentShow");
		BBBMediator.showSucceeded(this);
	}

	public void onContentDismiss(TJPlacement placement)
	{
		Log.d(LOG_TAG, "onContentDismiss");
		// Any dismissal without a prior onVideoComplete, including non-video content, is reported
		// as an incomplete view even though onContentShow already reported show success.
		if (isVideoCompleted)
		{
			Log.d(LOG_TAG, "video was fully watched");
			BBBMediator.dismissed(this, null);
		}
		else
		{
			Log.d(LOG_TAG, "video was prematurely dismissed");
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
		}
		isVideoCompleted = false;
		// As in initReal, the balance is refreshed only when no valid user id is known.
		if (!validUserID(mUserID))
			updatePoints();					// update points anyway
		tapjoyPlacement = null;
	}

	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
	{
		Log.d(LOG_TAG, "onPurchaseRequest: " + productId);
	}

	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
	{
		Log.d(LOG_TAG, "onRewardRequest: " + itemId);
	}

	private static void updatePoints()
	{
		Log.d(LOG_TAG, "updatePoints");
		if (!com.tapjoy.Tapjoy.isConnected())
		{
			Log.e(LOG_TAG, "ERROR: Tapjoy not ready");
		}
		else
		{
			com.tapjoy.Tapjoy.getCurrencyBalance(rewardListener);
		}
	}
	
	private static boolean validUserID(String id)
	{
		// null, empty and "0" all count as no user.
		if (id == null || id.isEmpty() || id.equals("0")) return false;
		return true;
	}
	
	private void setUser(String user)
	{
		if (validUserID(user))
		{
			Log.d(LOG_TAG, "setUser " + user);
			mUserID = user;
		}
	}

	/**
	 * Forwards the fetched balance to BBBAds; a failed fetch is only logged.
	 */
	private static class RewardListener implements TJGetCurrencyBalanceListener
	{
		public void onGetCurrencyBalanceResponse(String currencyName, int balance)
		{
			Log.d(LOG_TAG, "onGetCurrencyBalanceResponse: " + currencyName + ":" + balance);
			BBBAds.sendTapjoyPoints(balance);
		}
		
		public void onGetCurrencyBalanceResponseFailure(String error)
		{
			Log.e(LOG_TAG, "onGetCurrencyBalanceResponseFailure: " + error);
		}
	}
	
	/**
	 * On success, applies the deferred sender id once and clears it so it is not set again.
	 */
	private static class ConnectListener implements TJConnectListener
	{
		public void onConnectSuccess()
		{
			Log.d(LOG_TAG, "onConnectSuccess ");
			if (mSenderId != null)
			{
				com.tapjoy.Tapjoy.setGcmSender(mSenderId);
				mSenderId = null;
			}
		}
		
		public void onConnectFailure()
		{
			Log.e(LOG_TAG, "onConnectFailure ");
		}
	}
	
	public void onVideoStart(TJPlacement placement)
	{
		Log.d(LOG_TAG, "onVideoStart");
	}
	
	public void onVideoComplete(TJPlacement placement)
	{
		Log.d(LOG_TAG, "onVideoComplete for " + placement.getName());
		isVideoCompleted = true;
	}
	
	public void onVideoError(TJPlacement placement, String errorMsg)
	{
		Log.d(LOG_TAG, "onVideoError for " + placement.getName() + ": " + errorMsg);
	}
}
