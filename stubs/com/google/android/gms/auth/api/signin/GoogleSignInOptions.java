// Stand-in for Google Play services' sign-in options (obfuscated build names): only built and passed on.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions e = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder a(String serverClientId, boolean forceCodeForRefreshToken) {
            return this;
        }

        public GoogleSignInOptions c() {
            return new GoogleSignInOptions();
        }
    }
}
