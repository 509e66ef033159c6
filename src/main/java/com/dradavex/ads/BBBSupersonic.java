/*
 * Connects the BBBNetwork mediation flow to calls on g_2 for three ad types: video, interstitial
 * and list (offerwall). initReal passes the user ID to g_2. Once per onCreate cycle it also passes
 * the activity and app key, and hands over this instance as m, x and r. load and show branch on
 * this.type and report to BBBMediator. Some outcomes are reported right away, others later from
 * the callback methods. The app key, user ID and configured flag are static and shared by all
 * instances, while the placement ID and video-completed flag belong to each instance. onCreate
 * must run before the first initReal so appKey is filled from the network configuration.
 */
package com.dradavex.ads;

import android.util.Log;

import com.ironsource.c.c.b_2;
import com.ironsource.c.d.k;
import com.ironsource.c.e.m;
import com.ironsource.c.e.r;
import com.ironsource.c.e.x;
import com.ironsource.c.g_2;

import org.json.JSONObject;

public class BBBSupersonic extends BBBNetwork implements m, r, x {
  
  private static final String LOG_TAG = "BBBSupersonic";
  /**
   * Read in initReal from the "placement_id" network parameter. load and show ignore their
   * placementID argument and use this field, failing with NETWORK_MISSING_DATA while it is empty.
   */
  private String mPlacementId = "";
  /**
   * Starts as "", so the first initReal with a non-empty ID always passes it to g_2.a, while an
   * empty ID never does. userSuppliedID must not be null because equals is called on it.
   */
  private static String mUserId = "";
  private static String appKey = "";
  /**
   * Reset by onCreate so the next initReal repeats configuration; set before the three hand-overs
   * that follow.
   */
  private static boolean isSupersonicConfigured = false;
  /**
   * Set by onRewardedVideoAdRewarded or onRewardedVideoAdEnded and read by onRewardedVideoAdClosed
   * to choose between dismissed and showFailed. Cleared by load and after each close.
   */
  private boolean isVideoCompleted = false;
  
  @Override
  public void initReal(String userSuppliedID) {
    
    BBBLogger.log(3, LOG_TAG, "init");
    
    // if the user ID passed in is different than the one we already have, reset it
    if(!userSuppliedID.equals(mUserId)) {
      mUserId = userSuppliedID;
      g_2.a(mUserId);
      BBBLogger.log(3, LOG_TAG, "user id changed: " + mUserId);
    }
    
    if(!isSupersonicConfigured) {
      
      BBBLogger.log(3, LOG_TAG, "configuring Supersonic");
      
      g_2.a(BBBAds.getActivity(), appKey);
      
      isSupersonicConfigured = true;
      
      // Only the instance that performs configuration is handed over here. load and show hand over
      // the current instance again in the type that matches their branch.
      g_2.a((m)this);
      g_2.a((x)this);
      g_2.a((r)this);
    }
    
    // Re-read on every initReal, even when configuration is skipped, so a changed network
    // parameter takes effect.
    this.mPlacementId = this.getNetworkParameter("placement_id");
    
    if (this.mPlacementId.isEmpty()) {
        BBBLogger.log(2, LOG_TAG, "placement id is not set");
    }
  }
  
  /**
   * Video: when available and not capped, the load succeeds; when capped, it fails with
   * NETWORK_CAP_REACHED whether or not a video is available; when neither, it fails with
   * NETWORK_LOAD_FAILED. Interstitial follows the same table, except the last case calls g_2.c()
   * and leaves the result to onInterstitialAdReady or onInterstitialAdLoadFailed. List checks
   * availability only, with no cap check. latencyTime is stamped before any branch, including
   * early failures.
   */
  @Override
  public void load(String placementID) {
    BBBLogger.log(3, LOG_TAG, "load");
    this.isVideoCompleted = false; // reset the video completed value before it's loaded
    // init latencyTime
    this.latencyTime = System.currentTimeMillis();
    
    // is placement set?
    if (this.mPlacementId.isEmpty()) {
        BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
        networkEvent.addData("reason", "missing placement id");
        BBBMediator.loadFailed(this, networkEvent);
        return;
    }
    
    if(this.type == AdType.VIDEO) {

      g_2.a((x) this);

      boolean isRVAvailable =  g_2.b();
      // Example: isRVAvailable true and hasReachedAdCap true gives NETWORK_CAP_REACHED, not
      // success; the cap is checked in both availability branches.
      boolean hasReachedAdCap = g_2.b(mPlacementId);
      
      // if video is available and the user hasn't reached their ad cap, load was successful
      if(isRVAvailable) {
        if(hasReachedAdCap) {
          BBBLogger.log(3, LOG_TAG, "loadFailed, video placement: " + mPlacementId + " has reached its ad limit");
          BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
        } else {
          BBBLogger.log(3, LOG_TAG, "loadSucceeded for video: " +  mPlacementId);
          BBBMediator.loadSucceeded(this);
        }
      } else if(hasReachedAdCap) {
        BBBLogger.log(3, LOG_TAG, "loadFailed, video placement: " + mPlacementId + " has reached its ad limit");
        BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
      } else {
        BBBLogger.log(3, LOG_TAG, "loadFailed for video");
        BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
      }
    }
    
    else if(this.type == AdType.INTERSTITIAL) {
      g_2.a((m)this);
      
      boolean isAvailable =  g_2.e();  //Is Interstitial ad available
      boolean hasReachedAdCap = g_2.c(mPlacementId);
      
      // if interstitial is available and the user hasn't reached their ad cap, load was successful
      if(isAvailable) {
        if(hasReachedAdCap) {
          BBBLogger.log(3, LOG_TAG, "loadFailed, interstitial placement: " + mPlacementId + " has reached its ad limit");
          BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
        } else {
          BBBLogger.log(3, LOG_TAG, "interstitial already loaded");
          BBBMediator.loadSucceeded(this);
        }
      } else if(hasReachedAdCap) {
        BBBLogger.log(3, LOG_TAG, "loadFailed, interstitial placement: " + mPlacementId + " has reached its ad limit");
        BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_CAP_REACHED));
      } else {
        BBBLogger.log(3, LOG_TAG, "loading interstitial: " + mPlacementId);
      
        // No mediator call is made here, so the mediator waits for an interstitial callback to
        // settle this load.
        g_2.c();   //InterStitial Load Ad
      }
    }
    
    else if(this.type == AdType.LIST){
      g_2.a((r)this);
      
      boolean isAvailable =  g_2.g();  //Is offerwall ad available
      
      // if offerwall is available, load was successful
      if(isAvailable) {
        BBBLogger.log(3, LOG_TAG, "loadSucceeded for offerwall: " + mPlacementId);
        BBBMediator.loadSucceeded(this);
      } else {
        BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
        BBBLogger.log(3, LOG_TAG, "loadFailed for offerwall");
      }
    }
    
    else {
      
      BBBLogger.log(3, LOG_TAG, "loadFailed: unsupported ad type");
      BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
    }

  }
  
  /**
   * A failed availability check reports NETWORK_SHOW_FAILED immediately. Otherwise the show call
   * returns and success arrives later: onRewardedVideoAdOpened for video,
   * onInterstitialAdShowSucceeded for interstitial, onOfferwallOpened for list. Caps are not
   * checked here, only at load.
   */
  @Override
  public void show(String placementID) {
    // init latencyTime
    this.latencyTime = System.currentTimeMillis();
    
    // is placement set?
    if (this.mPlacementId.isEmpty()) {
        BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
        networkEvent.addData("reason", "missing placement id");
        BBBMediator.showFailed(this, networkEvent);
        return;
    }
    
    if(this.type == AdType.VIDEO) {
      
      g_2.a((x) this);
      
      boolean isAvailable =  g_2.b();  //Is Video ad available
      
      if(isAvailable) {
        BBBLogger.log(3, LOG_TAG, "show video: " + this.mPlacementId);
        
        g_2.a();   //Video Show Ad
      } else {
        
        BBBLogger.log(3, LOG_TAG, "show failed: no video loaded");
        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
      }
    }
    
    else if(this.type == AdType.INTERSTITIAL) {
      g_2.a((m)this);
      boolean isAvailable =  g_2.e();  //Is Interstitial ad available
      
      if(isAvailable) {
        
        BBBLogger.log(3, LOG_TAG, "show interstitial: " + this.mPlacementId);
        
        g_2.d();   //Interstitial Show Ad
      } else {
        
        BBBLogger.log(3, LOG_TAG, "show failed: no interstitial loaded");
        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
      }
    }
    
    else if(this.type == AdType.LIST) {
      g_2.a((r)this);
      boolean isAvailable =  g_2.g();  //Is offerwall ad available
      
      if(isAvailable) {
        
        BBBLogger.log(3, LOG_TAG, "show offerwall: " + this.mPlacementId);
        
        g_2.f();   //Offerwall Show Ad
      }
      
      else {
        
        BBBLogger.log(3, LOG_TAG, "show failed: no offerwall loaded");
        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
      }
    }
    
    else {
      BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
    }
  }
  
  /**
   * Any exception while reading "appKey" from the "Supersonic" entry, including a missing entry,
   * is logged and leaves the previous appKey in place, which is "" on first start.
   */
  public static void onCreate() {
    
    BBBLogger.log(3, LOG_TAG, "onCreate");
    JSONObject network = BBBNetwork.getJSONNetwork("Supersonic", BBBMediator.getNetworkString());
    
    try {
      BBBSupersonic.appKey = network.getString("appKey");
    }
    catch(Exception e) {
      Log.e(LOG_TAG, "onCreate failed to get app key");
    }
    
    // configured again on the next init
    isSupersonicConfigured = false;

  }
  
  /**
   * Hands the current activity to g_2 on resume; onPause does the same through g_2.b.
   */
  public static void onResume() {
    BBBLogger.log(3, LOG_TAG, "onResume");
    
    g_2.a(BBBAds.getActivity());
  }
  
  public static void onPause() {
    BBBLogger.log(3, LOG_TAG, "onPause");
    
    g_2.b(BBBAds.getActivity());
  }

  @Override
  public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAvailabilityChanged: " + isAvailable);
  }

  @Override
  public void onRewardedVideoAdRewarded(k reward) {
    // Either this callback or onRewardedVideoAdEnded alone is enough to mark the video as
    // completed.
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdRewarded - " + reward.toString());
    isVideoCompleted = true;
  }

  @Override
  public void onRewardedVideoAdShowFailed(b_2 error) {
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdShowFailed - " + error.toString());
    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
    networkEvent.addData("errorCode", error.a());
    networkEvent.addData("errorMsg", error.b());
    
    BBBMediator.showFailed(this, networkEvent);
  }

  @Override
  public void onRewardedVideoAdOpened() {
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdOpened");
    BBBMediator.showSucceeded(this);
  }

  /**
   * Example: after opened and then rewarded, the close reports dismissed with
   * NETWORK_VIEW_COMPLETE. After opened and a close with neither rewarded nor ended, it reports
   * showFailed with NETWORK_VIEW_INCOMPLETE, following the showSucceeded already sent from
   * onRewardedVideoAdOpened.
   */
  @Override
  public void onRewardedVideoAdClosed() {
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdClosed");
    
    if(isVideoCompleted) {
      BBBLogger.log(3, LOG_TAG, "video was fully watched");
      BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
    } else {
      BBBLogger.log(3, LOG_TAG, "video was prematurely dismissed");
      BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
    }
    
    // Cleared so the next show starts uncompleted even without a new load.
    isVideoCompleted = false;
  }
  
  public void onRewardedVideoAdStarted(){
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdStarted");
  }
  
  public void onRewardedVideoAdEnded() {
    BBBLogger.log(3, LOG_TAG, "onRewardedVideoAdEnded");
    isVideoCompleted = true;
  }

  /*
   * Interstitial
   */
  @Override
  public void onInterstitialAdReady() {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdReady");
    BBBMediator.loadSucceeded(this);
  }

  @Override
  public void onInterstitialAdLoadFailed(b_2 error) {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdLoadFailed - " + error.toString());
    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
    networkEvent.addData("errorCode", error.a());
    networkEvent.addData("errorMsg", error.b());
    
    BBBMediator.loadFailed(this, networkEvent);
  }

  @Override
  public void onInterstitialAdOpened() {
    // Only logs; show success is reported from onInterstitialAdShowSucceeded, so the mediator
    // hears it once.
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdOpened");
  }

  @Override
  public void onInterstitialAdClosed() {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdClosed");
    // Interstitials have no completion tracking, so dismissal carries a null event instead of a
    // view-complete event.
    BBBMediator.dismissed(this, null);
  }

  @Override
  public void onInterstitialAdShowSucceeded() {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdShowSucceeded");
    BBBMediator.showSucceeded(this);
  }

  @Override
  public void onInterstitialAdShowFailed(b_2 error) {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdShowFailed");
    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
    networkEvent.addData("errorCode", error.a());
    networkEvent.addData("errorMsg", error.b());
    
    BBBMediator.showFailed(this, networkEvent);
  }

  @Override
  public void onInterstitialAdClicked() {
    BBBLogger.log(3, LOG_TAG, "onInterstitialAdClicked");
    BBBMediator.adClicked(this, "");
  }
  
  /*
   * Offerwall
   */
  @Override
  public void onOfferwallAvailable(boolean isAvailable) {
    // Availability changes are only logged; load and show query availability themselves each time.
    BBBLogger.log(3, LOG_TAG, "onOfferwallAvailable: " + isAvailable);
  }

  @Override
  public void onOfferwallOpened() {
    BBBLogger.log(3, LOG_TAG, "onOfferwallOpened");
    BBBMediator.showSucceeded(this);
  }

  @Override
  public void onOfferwallShowFailed(b_2 error) {
    BBBLogger.log(3, LOG_TAG, "onOfferwallShowFailed");
    BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
    networkEvent.addData("errorCode", error.a());
    networkEvent.addData("errorMsg", error.b());
    
    BBBMediator.showFailed(this, networkEvent);
  }

  @Override
  public void onOfferwallClosed() {
    BBBLogger.log(3, LOG_TAG, "onOfferwallClosed");
    BBBMediator.dismissed(this, null);
    
  }

  @Override
  public boolean onOfferwallAdCredited(int totalCreditedAmount, 
                                       int creditedCreditsOver,
                                       boolean offerwallOverallCredited) {
    // Credit callbacks are only logged and never reach the mediator; the return value is always
    // false.
    BBBLogger.log(3, LOG_TAG, "onOfferwallAdCredited");
    return false;
  }

  @Override
  public void onGetOfferwallCreditsFailed(b_2 error) {
    BBBLogger.log(3, LOG_TAG, "onGetOfferwallCreditsFailed - " + error.toString());
  }

}
