// Stand-in for Google Play services' signed-in account (obfuscated build names), which here is also the games
// player: b() player id, c() display name, h() a server auth code made for this sign-in. The account signed in on
// an app is kept in that app's preferences until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleSignInAccount {
    /** Extras of the sign-in screen's result: the chosen account's player id and display name. */
    public static final String EXTRA_ID = "gms.signin.account_id";
    public static final String EXTRA_NAME = "gms.signin.display_name";

    private final String id;
    private final String name;
    private final String authCode = "code-" + UUID.randomUUID();

    public GoogleSignInAccount(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String b() {
        return id;
    }

    public String c() {
        return name;
    }

    public String h() {
        return authCode;
    }

    /** Plays the sign-in screen: the user picks this account; it is kept for the app and the screen's result returned. */
    public static Intent signIn(Context context, String id, String name) {
        prefs(context).edit().putString(EXTRA_ID, id).putString(EXTRA_NAME, name).commit();
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name);
    }

    /** The account signed in on the app of context, or null. */
    public static GoogleSignInAccount signedIn(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(EXTRA_ID) ? new GoogleSignInAccount(prefs.getString(EXTRA_ID, null), prefs.getString(EXTRA_NAME, null)) : null;
    }

    public static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms.signin", Context.MODE_PRIVATE);
    }
}
