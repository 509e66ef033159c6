package com.dradavex.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;

/**
 * Static wrapper around one GoogleApiClient that reports results to native code. onStop,
 * isConnected, connect and logout use mGoogleApiClient without a null check, so onCreate must run
 * before any of them.
 */
public class GooglePlayAuth implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	protected static String APP_TAG = "GooglePlayAuth";

	/**
	 * Set only in onCreate. A later onCreate replaces both this instance and the client.
	 */
	private static GooglePlayAuth mGPS = null;
	protected static Context mContext = null;		// expected to be your main Activity context
	protected static Activity mActivity = null;

	// Client used to communicate with google servers
	private static GoogleApiClient mGoogleApiClient = null;

	// Request code used to invoke sign in user interactions
	private static int RC_SIGN_IN = 9001;
	/**
	 * Request code for the connection resolution started in onConnectionFailed. It must differ
	 * from RC_SIGN_IN so onActivityResult can tell the two flows apart.
	 */
	private static int RC_CONNECT = 9002;

	// stores the token used to invoke Google Play Game Authentication
	private static String serverAuthCode = null;
	/**
	 * These two and serverAuthCode are cleared together in requestAuthCode and filled together in
	 * onSignedIn. Null means no sign-in has completed since the last request.
	 */
	private static String displayName = null;
	private static String playerId = null;

	private static boolean hasSignedIn = false;
	/**
	 * Read by onConnectionFailed. A silent attempt never launches resolution UI.
	 */
	private static boolean isSilentConnect = false;
	
	public static GooglePlayAuth getInstance() {
		return mGPS;
	}

	private static boolean isValid() {
		return mGPS != null;
	}
	
	private GooglePlayAuth() { }

	// -------------------------------------------------------
	// ----------------- Activity Override -------------------
	// -------------------------------------------------------

	// -----------------    onCreate    -----------------
	public static void onCreate(Bundle savedInstanceState, Activity activity) {
		Log.d(APP_TAG, "onCreate");

		mContext = activity;
		mActivity = activity;

		// Must exist before the builder below, because it is registered as both the connection
		// callbacks and the failure listener.
		mGPS = new GooglePlayAuth();

		// ================================================================
		// the following lines of code are needed to handle Google Sign In
		// ================================================================

		// get web client ID from Google Developer Console
		String webClientID = mContext.getResources().getString(R.string.webclient_id);
		Log.d(APP_TAG, "webclient_id " + webClientID);

		// need to includeAuthCode for serverAuth
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.e)
		.a(webClientID, false) // Auth code Id
		.c();

		mGoogleApiClient = new GoogleApiClient.Builder(mActivity).a(Games.c)
				.a(Auth.e, gso).a((GoogleApiClient.ConnectionCallbacks) mGPS)
				.a((GoogleApiClient.OnConnectionFailedListener) mGPS).b();
	}

	// -----------------    onStart    -----------------
	public static void onStart() {
		Log.d(APP_TAG, "onStart");
	}

	// -----------------    onStop    -----------------
	public static void onStop() {
		Log.d(APP_TAG, "onStop()");
		if (mGoogleApiClient.i()) {
			mGoogleApiClient.g();
		}
	}

	public static boolean isConnected() {
		return mGoogleApiClient.i();
	};

	public static void connect(boolean silentConnect) {
		Log.d(APP_TAG, "connect?");
		// only start when not already connecting or connected
		if (!mGoogleApiClient.j() && !mGoogleApiClient.i()) {
			Log.d(APP_TAG, "start trying to connect");
			// Set before starting so the failure callback sees this attempt's mode. A call skipped
			// because an attempt is already under way leaves the earlier mode in place.
			isSilentConnect = silentConnect;
			mGoogleApiClient.a(2);
		}
	}

	// -----------------    logout    -----------------
	public static void logout() {
		// disconnect only if currently connected
		if (mGoogleApiClient.b(Games.c)) {
			Games.b(mGoogleApiClient);
			Auth.h.c(mGoogleApiClient);
		}
	}

	// -----------------    requestAuthCode    -----------------
	// interact with the user to obtain server auth code for agreed profile and friend access
	public static void requestAuthCode(final boolean silent) {
		Log.d(APP_TAG, "request auth code");

		// reset auth code to none exists
		serverAuthCode = null;
		displayName = null;
		playerId = null;

		// A null client means onCreate has not run. Native code gets onGooglePlayDidFail instead
		// of an exception.
		if (mGoogleApiClient != null) {
			handleSignin(silent);
		} else {
			Log.d(APP_TAG, "failed request auth code: mGoogleApiClient== null");
			onGooglePlayDidFail();
		}
	};

	// -----------------    getAuthToken    -----------------
	public static String getAuthToken() {
		return serverAuthCode;
	}
	
	public static String getPlayerId(){
		return playerId;
	}

	// -----------------    getDisplayName    -----------------
	public static String getDisplayName() {
		return displayName;
	}
	
	public static void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
		Log.d(APP_TAG, "onActivityResult " + requestCode + " responseCode " + responseCode);

		// responseCode is not checked here; success or failure is read from the returned intent.
		// Success takes the same onSignedIn path as a silent sign-in.
		if (requestCode == RC_SIGN_IN) {
			Log.d(APP_TAG, "onActivityResult RC_SIGN_IN, responseCode=" + responseCode + ", intent=" + intent);
			// A screen closed without a result returns no intent.
			if (intent == null) {
				onGooglePlayDidFail();
				return;
			}
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					Log.d(APP_TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
				}
		    }
			
			GoogleSignInResult result = Auth.h.a(intent);
			if (result.c()) {
				onSignedIn(result.a(), null);
			} else {
				Log.e(APP_TAG, "ERROR: " + result.b().e());
				onGooglePlayDidFail();
			}
		} else if (requestCode == RC_CONNECT) {
			// After resolution UI, RESULT_OK retries as a non-silent connect. Any other result is
			// reported as a connection failure.
			if (responseCode == Activity.RESULT_OK) {
				connect(false);
			} else {
				onConnectionFailed();
			}
		}
	}
	
	/**
	 * Implemented natively; the native library must be loaded before any of these are called. The
	 * no-arg onConnected and onConnectionFailed overload the instance callbacks below.
	 */
	public static native void onGooglePlayDidLogin();
	public static native void onGooglePlayDidLogout();
	public static native void onGooglePlayDidFail();
	public static native void onConnectionFailed();
	public static native void onConnected();
	  
	public static void onSignedIn(GoogleSignInAccount account, Bundle connectionHint) {
		Log.d(APP_TAG, "onSignedIn() called. Sign in successful!");
		// Player id and display name are stored before onGooglePlayDidLogin. This way the getters
		// already return them when native code is notified.
		hasSignedIn = true;
		playerId = Games.l.a(mGoogleApiClient).b();
		displayName = Games.l.a(mGoogleApiClient).c();

		serverAuthCode = account.h();
		onGooglePlayDidLogin();
	}

	// --------------------------------------------------------
	// ----------------- Google API Overrides -----------------
	// --------------------------------------------------------

	@Override
	public void onConnected(Bundle bundle) {
		Log.e(APP_TAG, "onConnected");
		// Native code is notified before the check below, even when handleSignOut follows.
		onConnected();
		if (!mGoogleApiClient.b(Games.c)) {
			// The Games API is not available. We need to logout from
			// the Google server
			Log.d(APP_TAG, "hasConnectedApi failed");
			handleSignOut();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(APP_TAG, "onConnectionSuspended() called: " + i);
		// A suspension is reported to native code as a failure; no reconnect is attempted here.
		onConnectionFailed();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(APP_TAG, "onConnectionFailed() called, result: " + connectionResult);

		// Resolution UI is launched only for non-silent attempts. Its result returns to
		// onActivityResult with RC_CONNECT.
		if (connectionResult.a() && !isSilentConnect) { // Resolution available
			try {
				connectionResult.a(mActivity, RC_CONNECT);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, a non-silent connect is tried again.
				connect(false);
			}
		} else {
			onConnectionFailed();
		}
	}
	
	// --------------------------------------------------------
	// ----------------- Auxiliary Functions ------------------
	// --------------------------------------------------------
	private static void handleSignOut() {
		Log.d(APP_TAG, "handleSignOut");
		hasSignedIn = false;
		if (mGoogleApiClient.b(Games.c)) {
			Games.b(mGoogleApiClient);
			Auth.h.c(mGoogleApiClient);
		}
	}

	private static void handleSignin(final boolean isSilentRequest) {
		Log.d(APP_TAG, "Silent login");

		// The silent attempt comes first. The callback decides between onSignedIn, failing, or
		// showing the sign-in UI with RC_SIGN_IN.
		OptionalPendingResult<GoogleSignInResult> opr = Auth.h.b(mGoogleApiClient);

		ResultCallback<GoogleSignInResult> resultCallback = new ResultCallback<GoogleSignInResult>() {
			@Override
			public void onResult(GoogleSignInResult result) {
				if (result.c()) { // If Sign in succeeded
					onSignedIn(result.a(), null);

				} else { // User needs to be prompted for sign-in
					Log.e(APP_TAG, "Error with silentSignIn: " + result.b());
					handleSignOut();
					// A silent request never shows UI. The caller learns the outcome only through
					// onGooglePlayDidFail.
					if (isSilentRequest) {
						Log.e(APP_TAG, "Silent request don't show google play interface");
						onGooglePlayDidFail();
					} else {
						Intent intent = Auth.h.a(mGoogleApiClient);
						mActivity.startActivityForResult(intent, RC_SIGN_IN);
					}
				}
			}

		};

		opr.a(resultCallback);
	}
}
