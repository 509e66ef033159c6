// Stand-in for the Vungle SDK: VungleInitListener hears the result of VunglePub.init.
package com.vungle.publisher;

public interface VungleInitListener {
	void onSuccess();
	void onFailure(Throwable throwable);
}
