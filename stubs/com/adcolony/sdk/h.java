// Stand-in for the AdColony SDK (obfuscated build names): h is the interstitial listener.
package com.adcolony.sdk;

public abstract class h {
	public abstract void onRequestFilled(g ad);
	public void onRequestNotFilled(m zone) {}
	public void onOpened(g ad) {}
	public void onClosed(g ad) {}
	public void onExpiring(g ad) {}
	public void onClicked(g ad) {}
}
