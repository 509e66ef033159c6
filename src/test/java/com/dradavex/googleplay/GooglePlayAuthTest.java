/*
 * Walks one Google Play sign-in session through the game's callbacks, which GameNative.calls
 * records in order. A silent request with no account fails, and an interactive request starts a
 * sign-in screen whose result the test feeds back. A successful sign-in exposes the player id, the
 * display name and an auth code. Logout needs connect to have reported onConnected first.
 */
package com.dradavex.googleplay;

import static com.dradavex.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dradavex.host.GameNative;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayAuthTest {
    @Test
    public void silentFailsThenInteractiveSignInThenLogout() {
        MasterPlayerActivity activity = launch().get();
        ShadowActivity screen = shadowOf(activity);

        // no account yet: the silent request fails without showing anything
        GooglePlayAuth.requestAuthCode(true);
        assertTrue(await(() -> GameNative.calls.contains("onGooglePlayDidFail")));
        // A silent failure starts no activity for result.
        assertNull(screen.getNextStartedActivityForResult());

        // the interactive request opens the sign-in screen; a cancelled screen, which returns no data, fails
        GooglePlayAuth.requestAuthCode(false);
        assertTrue(await(() -> screen.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult signIn = screen.getNextStartedActivityForResult();
        screen.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result adds exactly one more failure, with no other callback in between.
        assertEquals(Arrays.asList("onGooglePlayDidFail", "onGooglePlayDidFail"), GameNative.calls);

        // the screen's result with the chosen account signs in
        GooglePlayAuth.requestAuthCode(false);
        assertTrue(await(() -> screen.peekNextStartedActivityForResult() != null));
        signIn = screen.getNextStartedActivityForResult();
        screen.receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignInAccount.signIn(activity, "player-7", "Ann"));
        // The call list so far holds two failures, then this login at index 2.
        assertEquals("onGooglePlayDidLogin", GameNative.calls.get(2));
        assertEquals("player-7", GooglePlayAuth.getPlayerId());
        assertEquals("Ann", GooglePlayAuth.getDisplayName());
        String code = GooglePlayAuth.getAuthToken();
        assertNotNull(code);

        // signed in: a silent request succeeds with a new code
        GooglePlayAuth.requestAuthCode(true);
        assertTrue(await(() -> GameNative.calls.size() == 4));
        // Index 3 is this silent login, and the auth code changes.
        assertEquals("onGooglePlayDidLogin", GameNative.calls.get(3));
        assertNotEquals(code, GooglePlayAuth.getAuthToken());

        // logout needs a connection; afterwards a silent request fails again
        GooglePlayAuth.connect(false);
        // onConnected is entry 4, so the failing silent request after logout lands at index 5 and
        // the list reaches six.
        assertTrue(await(() -> GameNative.calls.contains("onConnected")));
        assertTrue(GooglePlayAuth.isConnected());
        GooglePlayAuth.logout();
        GooglePlayAuth.requestAuthCode(true);
        assertTrue(await(() -> GameNative.calls.size() == 6));
        assertEquals("onGooglePlayDidFail", GameNative.calls.get(5));
        // Logout also clears the player id.
        assertNull(GooglePlayAuth.getPlayerId());
    }
}
