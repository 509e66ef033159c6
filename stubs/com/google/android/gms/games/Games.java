// Stand-in for Google Play games services (obfuscated build names): c is the games API, b(client) games sign-out,
// l the players service whose a(client) is the current player (the account signed in on the app: b() id, c() name).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api<Void> c = new Api<>();
    public static final Players l = new Players();

    // The player is the signed-in account, which Auth.h.c forgets; games keeps nothing of its own to drop.
    public static void b(GoogleApiClient client) {
    }

    public static final class Players {
        public GoogleSignInAccount a(GoogleApiClient client) {
            return GoogleSignInAccount.signedIn(client.context);
        }
    }
}
