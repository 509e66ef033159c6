// Stand-in for the AppLovin SDK (obfuscated build names): c_2 is the incentivized (rewarded) interstitial:
// a(activity) makes it, a(userId) sets the user, a(loadListener) preloads, a() tells if an ad is loaded,
// a(activity, [placement,] reward, video, display, click) plays it: to its end, or to watched percent where a test lowers it.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.c.a_2;
import com.applovin.c.b_2;
import com.applovin.c.e;
import com.applovin.c.j;

import java.util.HashMap;

public class c_2 {
	public static double watched = 100;
	private String userId = "";
	private a_2 loadedAd;

	public static c_2 a(Activity activity) {
		return new c_2();
	}

	public void a(String userId) {
		this.userId = userId;
	}

	public void a(com.applovin.c.d listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loadedAd = new a_2();
			listener.adReceived(loadedAd);
		});
	}

	public boolean a() {
		return loadedAd != null;
	}

	public void a(Activity activity, String placement, e reward, j video, com.applovin.c.c_2 display, b_2 click) {
		a(activity, reward, video, display, click);
	}

	public void a(Activity activity, e reward, j video, com.applovin.c.c_2 display, b_2 click) {
		final a_2 ad = loadedAd;
		loadedAd = null;
		if (ad == null) return;
		HashMap<String, String> response = new HashMap<>();
		response.put("user_id", userId);
		new Handler(Looper.getMainLooper()).post(() -> {
			display.adDisplayed(ad);
			video.videoPlaybackBegan(ad);
			video.videoPlaybackEnded(ad, watched, watched >= 100);
			reward.userRewardVerified(ad, response);
			display.adHidden(ad);
		});
	}
}
