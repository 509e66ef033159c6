// Stand-in for the AppLovin SDK (obfuscated build names): f is the ad service, which loads the next ad
// of a size and keeps it as the SDK's ready ad until it is shown.
package com.applovin.c;

import android.os.Handler;
import android.os.Looper;

public class f {
	private final n sdk;

	f(n sdk) {
		this.sdk = sdk;
	}

	public void a(g size, d listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			sdk.readyAd = new a_2();
			listener.adReceived(sdk.readyAd);
		});
	}
}
