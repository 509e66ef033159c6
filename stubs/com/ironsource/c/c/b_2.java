// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): b_2 is an error (a() code, b() message).
package com.ironsource.c.c;

public class b_2 {
	private final int code;
	private final String message;

	public b_2(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int a() { return code; }
	public String b() { return message; }

	@Override
	public String toString() {
		return "errorCode:" + code + ", errorMessage:" + message;
	}
}
