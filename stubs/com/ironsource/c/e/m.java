// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): m is the interstitial listener.
package com.ironsource.c.e;

import com.ironsource.c.c.b_2;

public interface m {
	void onInterstitialAdReady();
	void onInterstitialAdLoadFailed(b_2 error);
	void onInterstitialAdOpened();
	void onInterstitialAdClosed();
	void onInterstitialAdShowSucceeded();
	void onInterstitialAdShowFailed(b_2 error);
	void onInterstitialAdClicked();
}
