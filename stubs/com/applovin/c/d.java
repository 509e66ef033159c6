// Stand-in for the AppLovin SDK (obfuscated build names): d is the ad load listener.
package com.applovin.c;

public interface d {
	void adReceived(a_2 ad);
	void failedToReceiveAd(int errorCode);
}
