// Stand-in for the Vungle SDK: AdConfig is how one ad is played (incentivized user, orientation, sound);
// the stand-in plays every ad alike.
package com.vungle.publisher;

public class AdConfig {
	public void setIncentivizedUserId(String userId) {}
	public void setOrientation(Orientation orientation) {}
	public void setSoundEnabled(boolean enabled) {}
}
