// Stand-in for the AppLovin SDK (obfuscated build names): n is the SDK instance (b: the one per app,
// e: its ad service, t: its native ad service).
package com.applovin.c;

import android.content.Context;

public class n {
	private static n instance;
	public final Context context;
	/** The loaded ad that the interstitial dialog shows next; null once shown. */
	public a_2 readyAd;

	private n(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized n b(Context context) {
		if (instance == null) instance = new n(context);
		return instance;
	}

	public f e() {
		return new f(this);
	}

	public com.applovin.b.c t() {
		return new com.applovin.b.c(this);
	}
}
