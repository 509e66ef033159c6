// Stand-in for the AppLovin SDK (obfuscated build names): d is the interstitial ad dialog. b() tells
// whether the SDK holds a loaded ad; a()/a(placement) show that ad, a(ad)/a(ad, placement) a given one,
// played through the listeners set here: displayed, then hidden.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.c.a_2;
import com.applovin.c.b_2;
import com.applovin.c.c_2;
import com.applovin.c.j;
import com.applovin.c.n;

public class d {
	private final n sdk;
	private c_2 displayListener;

	d(n sdk) {
		this.sdk = sdk;
	}

	public void a(c_2 listener) { displayListener = listener; }
	// Load, video and click listeners: the dialog loads nothing, its ads have no video and nobody clicks.
	public void a(com.applovin.c.d listener) {}
	public void a(j listener) {}
	public void a(b_2 listener) {}

	public boolean b() {
		return sdk.readyAd != null;
	}

	public void a() {
		a(sdk.readyAd);
	}

	public void a(String placement) {
		a(sdk.readyAd);
	}

	public void a(a_2 ad, String placement) {
		a(ad);
	}

	public void a(a_2 ad) {
		if (ad == sdk.readyAd) sdk.readyAd = null;
		final c_2 display = displayListener;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (display != null) {
				display.adDisplayed(ad);
				display.adHidden(ad);
			}
		});
	}
}
