// Stand-in for the AppLovin SDK (obfuscated build names): a_2 is a native ad (d title, e description,
// h image URL, g icon URL, f call to action, j impression URL, k click URL).
package com.applovin.b;

public class a_2 {
	private final String imageUrl, iconUrl, impressionUrl, clickUrl;

	a_2(String imageUrl, String iconUrl, String impressionUrl, String clickUrl) {
		this.imageUrl = imageUrl;
		this.iconUrl = iconUrl;
		this.impressionUrl = impressionUrl;
		this.clickUrl = clickUrl;
	}

	public String d() { return "Native ad"; }
	public String e() { return "A native ad served by the AppLovin stand-in."; }
	public String f() { return "Open"; }
	public String g() { return iconUrl; }
	public String h() { return imageUrl; }
	public String j() { return impressionUrl; }
	public String k() { return clickUrl; }
}
