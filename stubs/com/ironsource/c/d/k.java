// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): k is the placement of a rewarded view and its reward.
package com.ironsource.c.d;

public class k {
	private final String userId;

	public k(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "placement: default, reward: 1 for user " + userId;
	}
}
