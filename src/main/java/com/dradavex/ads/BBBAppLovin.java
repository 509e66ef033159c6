/*
 * Connects AppLovin's ad callbacks to BBBMediator for interstitial, reward and native ads. load
 * and show choose a path by the inherited ad type and report outcomes through loadSucceeded,
 * loadFailed, showSucceeded, showFailed and dismissed. The static onCreate must run before
 * initReal, load or show, because those call methods on the static interstitialAdDialog and
 * incentivizedInterstitial it creates. Those objects and the last received interstitialAd are
 * shared by every instance, so each load and show re-registers the calling instance as listener.
 * isVideo and isVideoCompleted carry one show's playback state from videoPlaybackBegan to
 * adHidden, which turns it into the final event.
 */
package com.dradavex.ads;

import android.content.Intent;
import android.net.Uri;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.b.b_2;
import com.applovin.c.a_2;
import com.applovin.c.c_2;
import com.applovin.c.d;
import com.applovin.c.e;
import com.applovin.c.g;
import com.applovin.c.j;
import com.applovin.c.n;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBBAppLovin extends BBBNetwork implements b_2, com.applovin.c.b_2, c_2, d, e, j {

    private final static String LOG_TAG = "BBBAppLovin";
    /**
     * Filled by initReal from the "placement_id" network parameter; while it is empty, load and
     * show fail at once with NETWORK_MISSING_DATA.
     */
    private String mPlacementId = "";

    /**
     * Static handles set by onCreate and shared by all instances; sdk is only used there, to
     * create interstitialAdDialog.
     */
    private static n sdk = null;
    private static com.applovin.adview.c_2 incentivizedInterstitial = null;
    /**
     * Last ad handed to adReceived; show falls back to it when interstitialAdDialog.b() returns
     * false, and nothing here clears it after it is shown.
     */
    private static a_2 interstitialAd = null;
    private static com.applovin.adview.d interstitialAdDialog = null;

    /**
     * Last user ID passed to initReal, kept static so a new instance can tell whether the ID has
     * changed.
     */
    public static String userId = "";
    /**
     * Set by the video playback callbacks and read, then reset, by adHidden; show and initReal
     * also reset them.
     */
    private boolean isVideoCompleted = false;
    private boolean isVideo = false;

    @Override
    public void initReal(String userSuppliedID) {
        BBBLogger.log(2, LOG_TAG, "init");

        // Each cast picks the a(...) overload for one listener interface. If onCreate has not run,
        // interstitialAdDialog is null and the exception is only logged, so initialisation goes
        // on.
        try {
            interstitialAdDialog.a((d) this);
            interstitialAdDialog.a((c_2) this);
            interstitialAdDialog.a((j) this);
            interstitialAdDialog.a((com.applovin.c.b_2) this);
        } catch (Exception ae) {
            BBBLogger.log(1, LOG_TAG, "Error setting AppLovin Listeners: " + ae.getMessage());
        }

        isVideoCompleted = false;
        isVideo = false;
        // userSuppliedID must be non-null, since equals is called on it. Example: a first call
        // with "u1" while userId is "" stores "u1" and logs the change; a second call with "u1"
        // skips this block.
        if (!userSuppliedID.equals(userId)) {
            userId = userSuppliedID;
            try {
                incentivizedInterstitial.a(userId);
            } catch (Exception ae) {
                BBBLogger.log(1, LOG_TAG, "Error changing AppLovin userID: " + ae.getMessage());
            }
            BBBLogger.log(3, LOG_TAG, "user id changed: " + userId);
        }

        // Runs whether or not the ID changed, so incentivizedInterstitial receives userId even
        // when another instance already stored the same value.
        try {
            incentivizedInterstitial.a(userId);
        } catch (Exception ae) {
            BBBLogger.log(1, LOG_TAG, "Error setting AppLovin userID: " + ae.getMessage());
        }

        // An empty value only logs a warning here; the refusal to load or show happens later in
        // load and show.
        mPlacementId = getNetworkParameter("placement_id");
        if (mPlacementId != null) {
            if (mPlacementId.isEmpty()) {
                BBBLogger.log(2, LOG_TAG, "placement id is not set");
            }
        }
    }

    @Override
    public void load(String placement) {

        // Stamps the start of this request in the inherited latencyTime before any early return.
        latencyTime = System.currentTimeMillis();

        if (mPlacementId.isEmpty()) {
            BBBNetworkEvent errorEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            errorEvent.addData("reason", "missing placement id");
            BBBMediator.loadFailed(this, errorEvent);
            return;
        }

        // The dialog is shared, so the instance that registers last receives its callbacks;
        // re-registering here points them at this request. Unlike in initReal, exceptions here are
        // not caught.
        interstitialAdDialog.a((d) this);
        interstitialAdDialog.a((c_2) this);
        interstitialAdDialog.a((j) this);
        interstitialAdDialog.a((com.applovin.c.b_2) this);

        switch (type) {
            case INTERSTITIAL:
                // When b() returns true the load succeeds without a request; otherwise the request
                // passes this object, whose adReceived and failedToReceiveAd report a load to the
                // mediator.
                if (interstitialAdDialog.b()) BBBMediator.loadSucceeded(this);
                else n.b(BBBAds.getContext()).e().a(g.c, this);
                break;
            case REWARD:
                // No result is reported here; success or failure reaches the mediator only through
                // callbacks invoked on this object.
                incentivizedInterstitial.a(this);
                break;
            case NATIVE:
                // Passes this object; onNativeAdsLoaded and onNativeAdsFailedToLoad are the
                // methods here that report native results.
                n.b(BBBAds.getContext()).t().a(1, this);
                break;
            default:
                // Reached for any ad type other than the three handled above.
                BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
                break;
        }
    }

    @Override
    public void show(String placement) {

        // Same start stamp and placement check as in load, but a missing placement is reported
        // through showFailed.
        latencyTime = System.currentTimeMillis();

        if (mPlacementId.isEmpty()) {
            BBBNetworkEvent errorEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            errorEvent.addData("reason", "missing placement id");
            BBBMediator.showFailed(this, errorEvent);
            return;
        }

        interstitialAdDialog.a((d) this);
        interstitialAdDialog.a((c_2) this);
        interstitialAdDialog.a((j) this);
        interstitialAdDialog.a((com.applovin.c.b_2) this);

        // Cleared before showing so adHidden judges only this show's playback.
        isVideo = false;
        isVideoCompleted = false;

        // The inherited params may carry a "placement_id" that selects the show overload; it is
        // read independently of mPlacementId, which only gates entry.
        boolean isAdPlacement = params.containsKey("placement_id");

        if (type == AdType.INTERSTITIAL) {
            // Three cases in order: b() true shows through the dialog directly, else a stored
            // interstitialAd is shown, else the show fails. Success is not reported here but by
            // adDisplayed.
            if (interstitialAdDialog.b()) {
                if (isAdPlacement) {
                    interstitialAdDialog.a(params.get("placement_id"));
                } else {
                    interstitialAdDialog.a();
                }
            } else if (interstitialAd != null) {
                if (isAdPlacement) {
                    interstitialAdDialog.a(interstitialAd, params.get("placement_id"));
                } else {
                    interstitialAdDialog.a(interstitialAd);
                }
            } else {
                BBBLogger.log(3, LOG_TAG, "showFailed");
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
            }
        } else if (type == AdType.REWARD) {
            // Shows only when a() returns true, passing the current activity and this object four
            // times, once for each listener the call takes.
            if (incentivizedInterstitial.a()) {
                if (isAdPlacement) {
                    incentivizedInterstitial.a(BBBAds.getActivity(), params.get("placement_id"), this, this, this, this);
                } else {
                    incentivizedInterstitial.a(BBBAds.getActivity(), this, this, this, this);
                }
            } else {
                BBBLogger.log(3, LOG_TAG, "showFailed");
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
            }
        } else if (type == AdType.NATIVE) {
            // This adapter never shows native ads; a native show always reports failure.
            BBBLogger.log(3, LOG_TAG, "showFailed not handling native show yet");
            BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
        } else {
            BBBLogger.log(3, LOG_TAG, "showFailed");
            BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
        }
    }

    /**
     * Must be called before any instance is used, and again when the activity changes, since both
     * shared objects are built against BBBAds.getActivity(). Listeners on the replaced objects are
     * lost until the next load or show registers them again.
     */
    public static void onCreate() {
        BBBLogger.log(2, LOG_TAG, "onCreate");

        sdk = n.b(BBBAds.getContext());
        // Cleared first so that if creation below throws, the fields are null rather than holding
        // objects tied to the previous activity.
        interstitialAdDialog = null;
        incentivizedInterstitial = null;

        incentivizedInterstitial = com.applovin.adview.c_2.a(BBBAds.getActivity());
        interstitialAdDialog = AppLovinInterstitialAd.a(sdk, BBBAds.getActivity());
    }


    // Interstitials
    // AdLoadListener
    @Override
    public void adReceived(a_2 ad) {
        // Stored statically so a later show on any instance can use this ad.
        interstitialAd = ad;
        BBBMediator.loadSucceeded(this);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        BBBLogger.log(3, LOG_TAG, "failedToReceiveAd: " + errorCode);
        // Passes the callback's error code along in the event data.
        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        event.addData("errorCode", errorCode);
        BBBMediator.loadFailed(this, event);
    }

    // AdDisplayListener
    @Override
    public void adHidden(a_2 ad) {
        // A video counts as complete only if videoPlaybackEnded reported it fully watched; closing
        // it earlier is reported as a show failure with NETWORK_VIEW_INCOMPLETE.
        if (isVideo) {
            if (isVideoCompleted) {
                BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
            } else {
                BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
            }
        } else {
            // Non-video ads are dismissed with no event data.
            BBBMediator.dismissed(this, null);
        }
        // Reset so the next show starts from a non-video, incomplete state.
        isVideo = false;
        isVideoCompleted = false;
    }

    @Override
    public void adDisplayed(a_2 ad) {
        // Display success is reported only from here; show itself never calls showSucceeded.
        BBBMediator.showSucceeded(this);
    }

    // AppLovinAdVideoPlaybackListener
    @Override
    public void videoPlaybackBegan(a_2 ad) {
        // Marks the show as video and clears completion, so adHidden treats it as incomplete
        // unless videoPlaybackEnded reports a full watch.
        BBBLogger.log(3, LOG_TAG, "videoPlaybackBegan: " + ad.S().toString());
        isVideoCompleted = false;
        isVideo = true;
    }

    @Override
    public void videoPlaybackEnded(a_2 ad, double percentViewed, boolean fullyWatched) {
        // percentViewed is only logged; nothing uses it for completion.
        BBBLogger.log(3, LOG_TAG, "videoPlaybackEnded: " + ad.S().toString() + " percentViewed: " + percentViewed);
        // Only a fully watched playback counts as complete; one closed early is reported by
        // adHidden as NETWORK_VIEW_INCOMPLETE.
        isVideoCompleted = fullyWatched;
    }

    // AppLovinAdClickListener
    @Override
    public void adClicked(a_2 ad) {
        // User clicked on an ad
        BBBLogger.log(3, LOG_TAG, "videoPlaybackBegan: " + ad.S().toString());
        // Forwards the click to the mediator with empty extra data.
        BBBMediator.adClicked(this, "");
    }

    // AppLovinAdRewardListener
    @Override
    public void userRewardVerified(a_2 ad, Map response) {
        // This and the next three reward callbacks only log; none reports to the mediator, so the
        // outcome of a rewarded show is decided by adHidden's completion check.
        BBBLogger.log(3, LOG_TAG, "userRewardVerified: " + ad.S().toString());
    }

    @Override
    public void userOverQuota(a_2 ad, Map response) {
        BBBLogger.log(3, LOG_TAG, "userOverQuota: " + ad.S().toString());
    }

    @Override
    public void userRewardRejected(a_2 ad, Map response) {
        BBBLogger.log(3, LOG_TAG, "userRewardRejected: " + ad.S().toString());
    }

    @Override
    public void validationRequestFailed(a_2 ad, int errorCode) {
        BBBLogger.log(3, LOG_TAG, "validationRequestFailed: " + ad.S().toString());
    }

    @Override
    public void userDeclinedToViewAd(a_2 ad) {
        BBBLogger.log(3, LOG_TAG, "userDeclinedToViewAd: " + ad.S().toString());
        // Declining counts as an incomplete view and fails the show.
        BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
    }

    /**
     * Key under which onNativeAdsLoaded stores the native ad in the advertiser data;
     * getAppLovinNativeAd reads it back.
     */
    private static final String NATIVE_KEY = "AppLovinNativeAd";

    @Override
    public void onNativeAdsLoaded(List list) {
        // An empty list fails the load; otherwise only the first element is used and any others
        // are ignored.
        if (list.size() == 0) {
            BBBNetworkEvent errorEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
            errorEvent.addData("reason", "empty list");
            BBBMediator.loadFailed(this, errorEvent);
        } else {
            // The cast throws ClassCastException if the element is not a com.applovin.b.a_2.
            com.applovin.b.a_2 nativeAd = (com.applovin.b.a_2) list.get(0);
            HashMap<String, Object> advertisementData = new HashMap<String, Object>();
            advertisementData.put(NATIVE_KEY, nativeAd);
            // Passes the inherited placement, five values read from the native ad and the map
            // holding the ad itself, so the impression and click handlers can recover it from the
            // BBBNativeAd. No loadSucceeded is called here.
            BBBNativeAdManager.createNativeAd(this, placement, nativeAd.d(), nativeAd.e(), nativeAd.h(), nativeAd.g(), nativeAd.f(), advertisementData);
        }
    }

    @Override
    public void onNativeAdsFailedToLoad(int code) {
        BBBLogger.log(3, LOG_TAG, "onNativeAdsFailedToLoad: " + code);
        BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
        event.addData("errorCode", code);
        BBBMediator.loadFailed(this, event);
    }

    @Override
    public void onNativeAdImpression(BBBNativeAd bbbNativeAd) {
        com.applovin.b.a_2 alNativeAd = getAppLovinNativeAd(bbbNativeAd);
        // On an impression, hands the stored ad's j() value to a new
        // BBBNativeAdManager.SendRequest.
        new BBBNativeAdManager.SendRequest().execute(alNativeAd.j());
    }

    @Override
    public void onNativeAdClick(BBBNativeAd bbbNativeAd) {
        com.applovin.b.a_2 alNativeAd = getAppLovinNativeAd(bbbNativeAd);

        // Opens the ad's k() value as a URI with ACTION_VIEW from the current activity, leaving
        // the click to whatever app handles it.
        Uri uriUrl = Uri.parse(alNativeAd.k());
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        BBBAds.getActivity().startActivity(launchBrowser);
    }

    private com.applovin.b.a_2 getAppLovinNativeAd(BBBNativeAd bbbNativeAd) {
        // Works only for a BBBNativeAd built by onNativeAdsLoaded, whose advertiser data holds the
        // ad under NATIVE_KEY.
        return (com.applovin.b.a_2) bbbNativeAd.getAdvertiserData().get(NATIVE_KEY);
    }
}
