// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): x is the rewarded video listener.
package com.ironsource.c.e;

import com.ironsource.c.c.b_2;
import com.ironsource.c.d.k;

public interface x {
	void onRewardedVideoAvailabilityChanged(boolean isAvailable);
	void onRewardedVideoAdRewarded(k placement);
	void onRewardedVideoAdShowFailed(b_2 error);
	void onRewardedVideoAdOpened();
	void onRewardedVideoAdClosed();
	void onRewardedVideoAdStarted();
	void onRewardedVideoAdEnded();
}
