// Stand-in for the AppLovin SDK (obfuscated build names): a_2 is an ad (S() is its id).
package com.applovin.c;

public class a_2 {
	private static long nextId = 1;
	private final Long id = nextId++;

	public Long S() {
		return id;
	}
}
