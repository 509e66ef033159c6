// Stand-in for the AppLovin SDK (obfuscated build names): b_2 is the native ad load listener.
package com.applovin.b;

import java.util.List;

public interface b_2 {
	void onNativeAdsLoaded(List ads);
	void onNativeAdsFailedToLoad(int errorCode);
}
