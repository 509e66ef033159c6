// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): g_2 is the SDK's static entry point.
// a(activity, appKey) initialises (needs a key); then rewarded video and offerwall are available, an
// interstitial loads on c() and plays once. Listeners: a(m) interstitial, a(x) rewarded video, a(r) offerwall.
// b(placement)/c(placement) tell whether a placement's cap is reached: the stand-in caps none.
package com.ironsource.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.c.c.b_2;
import com.ironsource.c.d.k;
import com.ironsource.c.e.m;
import com.ironsource.c.e.r;
import com.ironsource.c.e.x;

public class g_2 {
	private static String userId = "";
	private static boolean initialized, interstitialReady;
	private static m interstitialListener;
	private static x videoListener;
	private static r offerwallListener;

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void a(String id) { userId = id; }
	public static void a(m listener) { interstitialListener = listener; }
	public static void a(x listener) { videoListener = listener; }
	public static void a(r listener) { offerwallListener = listener; }
	public static void a(Activity activity) {}	// onResume
	public static void b(Activity activity) {}	// onPause

	public static void a(Activity activity, String appKey) {
		initialized = activity != null && appKey != null && !appKey.isEmpty();
		post(() -> {
			if (videoListener != null) videoListener.onRewardedVideoAvailabilityChanged(initialized);
			if (offerwallListener != null) offerwallListener.onOfferwallAvailable(initialized);
		});
	}

	public static boolean b() { return initialized; }
	public static boolean b(String placement) { return false; }
	public static boolean e() { return interstitialReady; }
	public static boolean c(String placement) { return false; }
	public static boolean g() { return initialized; }

	/** Loads an interstitial. */
	public static void c() {
		post(() -> {
			interstitialReady = initialized;
			if (initialized) interstitialListener.onInterstitialAdReady();
			else interstitialListener.onInterstitialAdLoadFailed(new b_2(508, "not initialised"));
		});
	}

	/** Shows the rewarded video to its end. */
	public static void a() {
		final x listener = videoListener;
		post(() -> {
			if (!initialized) {
				listener.onRewardedVideoAdShowFailed(new b_2(509, "no video available"));
				return;
			}
			listener.onRewardedVideoAdOpened();
			listener.onRewardedVideoAdStarted();
			listener.onRewardedVideoAdEnded();
			listener.onRewardedVideoAdRewarded(new k(userId));
			listener.onRewardedVideoAdClosed();
		});
	}

	/** Shows the loaded interstitial. */
	public static void d() {
		final m listener = interstitialListener;
		final boolean ready = interstitialReady;
		interstitialReady = false;
		post(() -> {
			if (!ready) {
				listener.onInterstitialAdShowFailed(new b_2(509, "no interstitial loaded"));
				return;
			}
			listener.onInterstitialAdOpened();
			listener.onInterstitialAdShowSucceeded();
			listener.onInterstitialAdClosed();
		});
	}

	/** Shows the offerwall; it closes with nothing credited. */
	public static void f() {
		final r listener = offerwallListener;
		post(() -> {
			if (!initialized) {
				listener.onOfferwallShowFailed(new b_2(509, "offerwall not available"));
				return;
			}
			listener.onOfferwallOpened();
			listener.onOfferwallClosed();
		});
	}
}
