// Stand-in for the Tapjoy SDK: TJPlacementVideoListener hears a placement's video.
package com.tapjoy;

public interface TJPlacementVideoListener {
	void onVideoStart(TJPlacement placement);
	void onVideoComplete(TJPlacement placement);
	void onVideoError(TJPlacement placement, String errorMsg);
}
