// Stand-in for the AdColony SDK (obfuscated build names): b_2 is the ad options of a request.
package com.adcolony.sdk;

public class b_2 {
	/** Turns the confirmation dialog on or off; the stand-in plays ads without one. */
	public b_2 a(boolean on) {
		return this;
	}
}
