// Stand-in for the AppLovin SDK (obfuscated build names): e is the ad reward listener.
package com.applovin.c;

import java.util.Map;

public interface e {
	void userRewardVerified(a_2 ad, Map response);
	void userOverQuota(a_2 ad, Map response);
	void userRewardRejected(a_2 ad, Map response);
	void validationRequestFailed(a_2 ad, int errorCode);
	void userDeclinedToViewAd(a_2 ad);
}
