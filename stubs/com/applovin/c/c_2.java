// Stand-in for the AppLovin SDK (obfuscated build names): c_2 is the ad display listener.
package com.applovin.c;

public interface c_2 {
	void adDisplayed(a_2 ad);
	void adHidden(a_2 ad);
}
