// Stand-in for the AppLovin SDK (obfuscated build names): g is the ad size (c: interstitial).
package com.applovin.c;

public class g {
	public static final g c = new g();
}
