// Stand-in for the Amazon Mobile Ads SDK: InterstitialAd loads one ad (onAdLoaded, or onAdFailedToLoad
// without an app key) and shows a loaded ad to its end (onAdDismissed). loadAd/showAd return false
// when the call can't start: a load while one is pending or an ad is showing, a show with no ad loaded.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean loading, loaded, showing;

	public InterstitialAd(Activity activity) {}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd() {
		if (loading || showing) return false;
		loading = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			loading = false;
			loaded = AdRegistration.appKey != null && !AdRegistration.appKey.isEmpty();
			if (loaded) listener.onAdLoaded(this, new AdProperties());
			else listener.onAdFailedToLoad(this, new AdError(1, "app key not set"));
		});
		return true;
	}

	public boolean showAd() {
		if (!loaded || showing) return false;
		loaded = false;
		showing = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			showing = false;
			listener.onAdDismissed(this);
		});
		return true;
	}
}
