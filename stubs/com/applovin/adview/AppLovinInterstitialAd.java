// Stand-in for the AppLovin SDK (obfuscated build names): AppLovinInterstitialAd makes the interstitial dialog.
package com.applovin.adview;

import android.app.Activity;

import com.applovin.c.n;

public class AppLovinInterstitialAd {
	public static d a(n sdk, Activity activity) {
		return new d(sdk);
	}
}
