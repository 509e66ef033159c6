// Stand-in for Google Play services' GoogleApiClient (obfuscated build names): connect (a) reports connected on the
// main looper; i() connected, j() connecting, g() disconnect, b(api) whether a connected client was built with api.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are ignored and only the API is recorded, whereas the real Google Play
         * services client hands them to the API it builds.
         */
        public <O> Builder a(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder a(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        // Connections here never fail, so the listener is never called.
        public Builder a(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient(this);
        }
    }

    public void a(int signInMode) {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        });
    }

    public boolean b(Api<?> api) {
        return connected && apis.contains(api);
    }

    public void g() {
        connected = false;
    }

    public boolean i() {
        return connected;
    }

    public boolean j() {
        return connecting;
    }
}
