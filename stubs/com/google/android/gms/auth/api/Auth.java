// Stand-in for Google Play services' Auth entry point (obfuscated build names): e is the sign-in API, h the sign-in
// service: a(client) the sign-in screen's intent, a(intent) its result, b(client) silent sign-in, c(client) sign-out.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> e = new Api<>();
    public static final SignInApi h = new SignInApi();

    public static final class SignInApi {
        /** Action of the sign-in screen's intent; its result is built with GoogleSignInAccount.signIn. */
        public static final String ACTION_SIGN_IN = "gms.signin.SIGN_IN";

        public Intent a(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult a(Intent data) {
            if (data == null || !data.hasExtra(GoogleSignInAccount.EXTRA_ID)) {
                return new GoogleSignInResult(null, new Status("sign-in cancelled"));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(GoogleSignInAccount.EXTRA_ID), data.getStringExtra(GoogleSignInAccount.EXTRA_NAME));
            return new GoogleSignInResult(account, new Status("success"));
        }

        public OptionalPendingResult<GoogleSignInResult> b(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignInAccount.signedIn(client.context);
            return new OptionalPendingResult<>(new GoogleSignInResult(account, new Status(account != null ? "success" : "sign-in required")));
        }

        public void c(GoogleApiClient client) {
            GoogleSignInAccount.signOut(client.context);
        }
    }
}
