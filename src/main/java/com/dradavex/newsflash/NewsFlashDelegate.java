/*
 * Callbacks from NewsFlash to its host: show, dismiss and click events carry an event name and
 * JSON data, while loading callbacks carry the placement.
 */
package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Receives NewsFlash's results. Event names are BBBNetworkEvent.AdError names, and event data
 * values are strings.
 */
public interface NewsFlashDelegate {
	/**
	 * NewsFlashAdDisplayer sends NETWORK_SHOW_FAILED or NETWORK_NOT_READY here, with the ad's id
	 * and a reason where known.
	 */
	void onShowFailed(String eventName, JSONObject eventData);
	void onShowSucceeded(String eventName, JSONObject eventData);
	void onDismissed(String eventName, JSONObject eventData);
	void onAdClicked(String eventName, JSONObject eventData);
	void onJsonDataDownloaded(String placement);
	void onJsonDataFailed(String placement, String error);
	void onImageDataDownloaded(String placement, int index);
	void onImageDataFailed(String placement, int index, String error);
	void onImageDataDownloadComplete(String placement);
	void onHandleIntent(String uri);
}
