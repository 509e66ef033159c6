// Stand-in for the AdColony SDK (obfuscated build names): g is a filled interstitial ad of one zone.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class g {
	private final String zoneId;
	private final h listener;
	private boolean shown;

	g(String zoneId, h listener) {
		this.zoneId = zoneId;
		this.listener = listener;
	}

	public String c() {
		return zoneId;
	}

	/** Expired: an ad plays once. */
	public boolean d() {
		return shown;
	}

	/** Shows the ad and plays it to its end: opened, reward, closed. */
	public boolean a() {
		if (shown) return false;
		shown = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onOpened(this);
			if (a_2.rewardListener != null) a_2.rewardListener.onReward(new k(zoneId));
			listener.onClosed(this);
		});
		return true;
	}
}
