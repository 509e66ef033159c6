package com.dradavex.ads;

import com.dradavex.newsflash.NativeAd;

/**
 * A native ad together with the network that served it, so impressions and clicks reach that
 * network.
 */
public class BBBNativeAd extends NativeAd {
    private BBBNetwork network;

    public BBBNativeAd(BBBNetwork network, int uniqueId) {
        super(uniqueId);
        this.network = network;
    }

    public BBBNetwork getNetwork() {
        return network;
    }
}
