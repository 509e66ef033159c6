// Stand-in for the ironSource (Supersonic) SDK (obfuscated build names): r is the offerwall listener.
package com.ironsource.c.e;

import com.ironsource.c.c.b_2;

public interface r {
	void onOfferwallAvailable(boolean isAvailable);
	void onOfferwallOpened();
	void onOfferwallShowFailed(b_2 error);
	void onOfferwallClosed();
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOfferwallCreditsFailed(b_2 error);
}
