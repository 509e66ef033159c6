// Stand-in for the Tapjoy SDK: TJPlacement requests content for a named placement (fails when Tapjoy
// is not connected or the name is empty) and shows ready content to its end: show, video start and
// complete, reward (credited to the currency balance), dismiss.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
	static final int REWARD = 10;
	private final String name;
	private final TJPlacementListener listener;
	private TJPlacementVideoListener videoListener;
	private boolean available, ready;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void setVideoListener(TJPlacementVideoListener listener) {
		videoListener = listener;
	}

	public String getName() { return name; }
	public boolean isContentAvailable() { return available; }
	public boolean isContentReady() { return ready; }

	public void requestContent() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!Tapjoy.isConnected() || name == null || name.isEmpty()) {
				listener.onRequestFailure(this, new TJError(-1, Tapjoy.isConnected() ? "placement name not set" : "not connected"));
				return;
			}
			available = true;
			listener.onRequestSuccess(this);
			ready = true;
			listener.onContentReady(this);
		});
	}

	public void showContent() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!ready) {
				if (videoListener != null) videoListener.onVideoError(this, "content not ready");
				return;
			}
			ready = false;
			listener.onContentShow(this);
			if (videoListener != null) {
				videoListener.onVideoStart(this);
				videoListener.onVideoComplete(this);
			}
			Tapjoy.balance += REWARD;
			listener.onRewardRequest(this, new TJActionRequest(), Tapjoy.CURRENCY, REWARD);
			listener.onContentDismiss(this);
		});
	}
}
