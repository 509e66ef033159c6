// Stand-in for the Tapjoy SDK: Tapjoy connects with an SDK key (onConnectSuccess, or onConnectFailure
// without one) and keeps the user's currency balance, which completed placement content credits.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
	static final String CURRENCY = "points";
	private static final String TAG = "Tapjoy";
	static int balance;
	private static boolean connected;

	/**
	 * The flags are ignored, and the connection depends only on the SDK key being non-empty. The
	 * real SDK contacts Tapjoy's servers.
	 */
	public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			connected = sdkKey != null && !sdkKey.isEmpty();
			if (connected) listener.onConnectSuccess();
			else listener.onConnectFailure();
		});
		return true;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setUserID(String userId) {
		Log.d(TAG, "setUserID " + userId);
	}

	public static void setGcmSender(String senderId) {
		Log.d(TAG, "setGcmSender " + senderId);
	}

	public static void actionComplete(String actionId) {
		Log.d(TAG, "actionComplete " + actionId);
	}

	public static void onActivityStart(Activity activity) {}

	public static void onActivityStop(Activity activity) {}

	/**
	 * The balance lives only in this process and resets when it restarts, whereas the real SDK
	 * fetches it from Tapjoy's servers.
	 */
	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connected) listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
			else listener.onGetCurrencyBalanceResponseFailure("not connected");
		});
	}
}
