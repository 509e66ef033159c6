// Stand-in for the AdColony SDK (obfuscated build names): k is the reward of a completed view (a() is its zone id).
package com.adcolony.sdk;

public class k {
	private final String zoneId;

	k(String zoneId) {
		this.zoneId = zoneId;
	}

	public String a() {
		return zoneId;
	}
}
