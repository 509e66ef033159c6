// Stand-in for Google Play services (obfuscated build names): why a connection failed. This stand-in's
// connections never fail, so it only gives the members GooglePlayAuth names: no resolution (a()), and none to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public boolean a() {
        return false;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
