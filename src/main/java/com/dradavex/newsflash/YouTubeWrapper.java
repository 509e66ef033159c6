/*
 * Opens the current NewsFlash ad's video URL with an ACTION_VIEW intent and reports the result to
 * the delegate. Success sends NETWORK_SHOW with the ad's id; any exception sends
 * NETWORK_SHOW_FAILED with the id and a reason.
 */
package com.dradavex.newsflash;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Plays NewsFlash.currentAd's video in the app that views its URL (a video player or browser).
 */
public class YouTubeWrapper {
	private static final String LOG_TAG = "YouTubeWrapper";

	public void playVideo() {
		NativeAd ad = NewsFlash.currentAd;
		JSONObject data = new JSONObject();
		try {
			// A null currentAd throws here before the id is set, and is reported as a failed show.
			data.put("id", String.valueOf(ad.getUniqueId()));
			NewsFlash.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getVideoUrl())));
		} catch (Exception e) {
			NewsFlash.log(1, LOG_TAG, "playVideo failed: " + e.getMessage());
			try {
				data.put("reason", "playVideo: " + e.getMessage());
			} catch (Exception e2) {
				NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in playVideo");
			}
			NewsFlash.getDelegate().onShowFailed("NETWORK_SHOW_FAILED", data);
			return;
		}
		// Success means only that the intent was started.
		NewsFlash.getDelegate().onShowSucceeded("NETWORK_SHOW", data);
	}
}
