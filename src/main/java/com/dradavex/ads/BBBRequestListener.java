package com.dradavex.ads;

/**
 * Receives the body of a request sent by BBBNativeAdManager.SendRequest or SendPostRequest.
 */
public interface BBBRequestListener {
    void onResponse(String response);
}
