/*
 * Base class for ad network adapters. init fills the shared fields and then calls the initReal
 * hook. Loading, showing and native ad events are empty hooks for subclasses. The network timer is
 * scheduled on the UI thread and calls onNetworkTimerExpired from a Timer thread. compareTo sorts
 * networks by descending rank, and getJSONNetwork finds one network's entry in a config string.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBNetwork implements Comparable<BBBNetwork>
{
	public enum AdType
	{
		INTERSTITIAL,
		VIDEO,
		LIST,
		TRACKER,
		REWARD,
		NATIVE
	};

	private static final String LOG_TAG = "BBBNetwork";

	public static boolean enableOnFirstInstall = false;
	
	public String 		name;					// Network name
	public int 			rank;					// Network rank
	public AdType		type;
	public HashMap<String, String> params; 		// Network params
	public String       placement;              // The placement this network is on
	public long 		timeCreated;
	public boolean 		loadAttempted;
	public long			latencyTime;
	
	/**
	 * At most one timer at a time. It is null when none was started or the last one was cancelled;
	 * expiry does not clear it.
	 */
	private Timer 		rewardTimer;

	// Init ====================================================================================================

    public final void init(String networkName, String placementName, long creationTime, int networkRank, String data, String requestedType, HashMap<String, String> networkParams)
	{
		name 			= networkName;
		placement       = placementName;
		timeCreated 	= creationTime;
		rank 			= networkRank;
		loadAttempted 	= false;
		params 			= networkParams;

		String typeName = !(requestedType.isEmpty()) ? requestedType : "INTERSTITIAL";
		type = AdType.valueOf(typeName);

		BBBLogger.log(Log.DEBUG, LOG_TAG, "Created BBBNetwork with name: " + name + ", placement: " + placement + ", rank: " + rank + ", type: " + typeName + ", and params: " + params);

		initReal(data);
	}
	/**
	 * Called last by init, so overrides can already read name, placement and params.
	 */
	public void initReal(String data){}
	
	// Load ====================================================================================================
	
	public void load(String requestId){}

	// Show ====================================================================================================
	
	public void show(String placementId){}

    // Native Ads ====================================================================================================

    public void onNativeAdImpression(BBBNativeAd nativeAd) {

    }

    public void onNativeAdClick(BBBNativeAd nativeAd) {

    }

	// Network Locks =============================================================================================

    public void startNetworkTimer(final long fTimeInMs)
    {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "Attempting to start network lock for network: " + name + ", with placement: " + placement);
        BBBAds.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startTimer(fTimeInMs);
            }
        });
    }

    /**
     * Cancels on the calling thread. It returns true whenever a timer is stored, even one that has
     * already fired, because expiry leaves rewardTimer set.
     */
    public boolean cancelNetworkTimer()
    {
        boolean success = cancelTimer();

        BBBLogger.log(Log.DEBUG, LOG_TAG, "Attempted to cancel network lock for network: " + name + ", with placement: " + placement + ". Was the network lock successfully canceled?: " + success);

        return success;
    }

    /**
     * Default does nothing. It runs on the Timer's background thread, not the UI thread.
     */
    public void onNetworkTimerExpired()
    {
        return;
    }

	// Lifecycle Events ====================================================================================================
	
	public static void onCreate(){}
	public static void onStart(){}
	public static void onResume(){}
	public static void onPause(){}
	public static void onStop(){}
	public static void onDestroy(){}
	public static boolean onBackPressed(){ return false; }
	public static void onReceive(Context context, Intent intent){}
	
	// Getter ===========================================================================================

	@Override
	public int compareTo(BBBNetwork other){
		return other.rank - this.rank;
	}

	/**
	 * Returns an empty string for a missing key. params must be non-null.
	 */
	protected String getNetworkParameter(String name)
	{
		return !params.containsKey(name) ? "" : params.get(name);
	}

	//
	// Utility Functions
	//

    public static JSONObject getJSONNetwork(String network, String config)
    {
        JSONObject json = null;

        try
        {
            JSONObject keySig = new JSONObject(config);
            JSONObject keys   = keySig.getJSONObject("networkkeys");
            JSONArray  arr    = keys.getJSONArray("networks");

            for (int i = 0; i < arr.length(); i++)
            {
                if (arr.getJSONObject(i).getString("name").equals(network))
                {
                    json = arr.getJSONObject(i);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            BBBLogger.log(1, LOG_TAG, "Problem parsing JSON for reason:" + e.toString());
            return null;
        }

        return json;
    }

    // Network Locks ==================================================================================================

    private static class NetworkTimer extends TimerTask
    {
        private BBBNetwork network;

        public NetworkTimer(BBBNetwork net)
        {
            network = net;
        }

        @Override
        public void run()
        {
            BBBLogger.log(Log.VERBOSE, LOG_TAG, "ad network (" + network.name + ") lock timed out, releasing lock");

            network.onNetworkTimerExpired();
        }
    }

    private void startTimer(long fTimeInMs)
    {
        // The logged seconds are truncated, so 1500 ms shows as 1.
        BBBLogger.log(Log.VERBOSE, LOG_TAG, "Scheduling network timer, expires in " + (fTimeInMs / 1000) + " seconds");
        cancelTimer(); // a second start replaces the running timer instead of orphaning it
        // A daemon timer, so a pending expiry does not keep the process alive.
        rewardTimer = new Timer("network_timer", true);
        rewardTimer.schedule(new BBBNetwork.NetworkTimer(this), fTimeInMs);
    }

    private boolean cancelTimer()
    {
        boolean cancelled = false;
        if (rewardTimer != null)
        {
            BBBLogger.log(Log.VERBOSE, LOG_TAG, "network lock (" + name + ") cancelled");
            rewardTimer.cancel();
            rewardTimer = null;
            cancelled = true;
        }

        return cancelled;
    }

}
