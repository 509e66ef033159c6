// Stand-in for the Amazon Mobile Ads SDK: AdRegistration holds the app key that ad requests need.
package com.amazon.device.ads;

import android.util.Log;

public class AdRegistration {
	static String appKey;

	public static void enableLogging(boolean enable) {
		Log.d("AmazonAds", "enableLogging " + enable);
	}

	public static void setAppKey(String key) {
		appKey = key;
	}
}
