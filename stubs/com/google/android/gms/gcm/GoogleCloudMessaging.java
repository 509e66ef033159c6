// Stand-in for Google Cloud Messaging: register makes a token for the app (kept in its preferences), unregister drops it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The token is made locally and kept in preferences until unregister, with no network call.
     * The real service gets it from Google's servers and can fail for reasons other than an empty
     * sender id.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (!prefs.contains("token")) {
            prefs.edit().putString("token", "gcm-" + UUID.randomUUID()).commit();
        }
        return prefs.getString("token", null);
    }

    public void unregister() throws IOException {
        prefs.edit().remove("token").commit();
    }
}
