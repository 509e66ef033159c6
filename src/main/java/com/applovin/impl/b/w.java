/*
 * Implements d by storing each received ad in field c of a, then, only when a second d was
 * supplied, passing a new x or y built from this and the argument to ex.a; failures only forward.
 */
package com.applovin.impl.b;

import com.applovin.c.a_2;
import com.applovin.c.d;

class w implements d {
    final t a;
    final d b;

    w(t interstitialAdDialog, d adReceivedListener) {
        this.a = interstitialAdDialog;
        this.b = adReceivedListener;
    }

    @Override
    public void adReceived(a_2 ad) {
        this.a.c = ad;
        if (this.b != null) {
            ex.a(new x(this, ad));
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (this.b != null) {
            ex.a(new y(this, errorCode));
        }
    }
}
