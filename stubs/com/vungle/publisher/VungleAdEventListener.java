// Stand-in for the Vungle SDK: VungleAdEventListener hears ad availability and play.
package com.vungle.publisher;

public interface VungleAdEventListener {
	void onAdStart(String placementId);
	void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked);
	void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable);
	void onUnableToPlayAd(String placementId, String reason);
}
