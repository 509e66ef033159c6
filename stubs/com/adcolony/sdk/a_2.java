// Stand-in for the AdColony SDK (obfuscated build names): a_2 is the SDK's entry point (configure, reward listener, interstitial request).
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class a_2 {
	static final Set<String> zones = new HashSet<>();
	static boolean configured;
	static l rewardListener;

	/** Configures the app with its id and zones; needs an activity, an app id and at least one zone id. */
	public static boolean a(Activity activity, c_2 options, String appId, String[] zoneIds) {
		zones.clear();
		for (String zone : zoneIds) if (!zone.isEmpty()) zones.add(zone);
		configured = activity != null && appId != null && !appId.isEmpty() && !zones.isEmpty();
		return configured;
	}

	public static boolean a(l listener) {
		rewardListener = listener;
		return true;
	}

	/** Requests an interstitial: a configured zone is filled, any other gets onRequestNotFilled. */
	public static boolean a(String zoneId, h listener, b_2 options) {
		final boolean fill = configured && zones.contains(zoneId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fill) listener.onRequestFilled(new g(zoneId, listener));
			else listener.onRequestNotFilled(new m(zoneId, zones.contains(zoneId)));
		});
		return true;
	}
}
