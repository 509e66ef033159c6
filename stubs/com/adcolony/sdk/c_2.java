// Stand-in for the AdColony SDK (obfuscated build names): c_2 is the app options given to configure
// (a: user id, b: store); the stand-in serves every user and store alike.
package com.adcolony.sdk;

public class c_2 {
	public c_2 a(String userId) {
		return this;
	}

	public c_2 b(String store) {
		return this;
	}
}
