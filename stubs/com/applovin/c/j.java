// Stand-in for the AppLovin SDK (obfuscated build names): j is the video playback listener.
package com.applovin.c;

public interface j {
	void videoPlaybackBegan(a_2 ad);
	void videoPlaybackEnded(a_2 ad, double percentViewed, boolean fullyWatched);
}
