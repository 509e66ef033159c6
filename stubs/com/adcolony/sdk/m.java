// Stand-in for the AdColony SDK (obfuscated build names): m is the zone of an unfilled request (a() its id, c() whether it is a configured zone).
package com.adcolony.sdk;

public class m {
	private final String zoneId;
	private final boolean valid;

	m(String zoneId, boolean valid) {
		this.zoneId = zoneId;
		this.valid = valid;
	}

	public String a() {
		return zoneId;
	}

	public boolean c() {
		return valid;
	}
}
