// Stand-in for the Vungle SDK: VunglePub (one per process) is initialised with an app id and its
// placements; loadAd makes an init placement's ad playable (availability update true, else false) and
// playAd plays a playable ad to its end (start, successful end) or reports onUnableToPlayAd.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	private final List<VungleAdEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<String> placements = new HashSet<>();
	private final Set<String> playable = new HashSet<>();
	private boolean initialized;

	public static VunglePub getInstance() {
		return instance;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public boolean init(Context context, String appId, String[] placementIds, VungleInitListener listener) {
		initialized = context != null && appId != null && !appId.isEmpty();
		placements.clear();
		if (initialized) placements.addAll(Arrays.asList(placementIds));
		post(() -> {
			if (initialized) listener.onSuccess();
			else listener.onFailure(new IllegalArgumentException("app id not set"));
		});
		return initialized;
	}

	public void addEventListeners(VungleAdEventListener... add) {
		listeners.addAll(Arrays.asList(add));
	}

	public void clearAndSetEventListeners(VungleAdEventListener... set) {
		listeners.clear();
		addEventListeners(set);
	}

	public void clearEventListeners() {
		listeners.clear();
	}

	public void removeEventListeners(VungleAdEventListener... remove) {
		listeners.removeAll(Arrays.asList(remove));
	}

	public boolean isAdPlayable(String placementId) {
		return playable.contains(placementId);
	}

	/**
	 * The ad becomes playable at once, with nothing downloaded. The real SDK fetches ad content
	 * over the network.
	 */
	public void loadAd(String placementId) {
		post(() -> {
			boolean available = initialized && placements.contains(placementId);
			if (available) playable.add(placementId);
			for (VungleAdEventListener l : listeners) l.onAdAvailabilityUpdate(placementId, available);
		});
	}

	/**
	 * The config is ignored here, so every ad plays alike. The real SDK applies the incentivized
	 * user, orientation and sound settings.
	 */
	public void playAd(String placementId, AdConfig config) {
		final boolean play = playable.remove(placementId);
		post(() -> {
			for (VungleAdEventListener l : listeners) {
				if (play) l.onAdStart(placementId);
				else l.onUnableToPlayAd(placementId, "no ad loaded");
			}
			if (play) for (VungleAdEventListener l : listeners) l.onAdEnd(placementId, true, false);
		});
	}

	public void onPause() {}

	public void onResume() {}
}
