// Stand-in for the game's native code behind GooglePlayAuth (a Robolectric shadow): records each call.
package com.dradavex.host;

import com.dradavex.googleplay.GooglePlayAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of GooglePlayAuth's, so each call only records its name.
 */
@Implements(GooglePlayAuth.class)
public class ShadowGooglePlayAuth {
    @Implementation
    protected static void onGooglePlayDidLogin() {
        GameNative.record("onGooglePlayDidLogin");
    }

    @Implementation
    protected static void onGooglePlayDidLogout() {
        GameNative.record("onGooglePlayDidLogout");
    }

    @Implementation
    protected static void onGooglePlayDidFail() {
        GameNative.record("onGooglePlayDidFail");
    }

    @Implementation
    protected static void onConnectionFailed() {
        GameNative.record("onConnectionFailed");
    }

    @Implementation
    protected static void onConnected() {
        GameNative.record("onConnected");
    }
}
