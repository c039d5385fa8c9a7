// Stand-in for the Google Mobile Ads service (not available here): the listener an ad view or
// interstitial reports to. With the stand-in no ad ever loads, so only onAdFailedToLoad is called.
package com.google.android.gms.ads;

public abstract class AdListener {

    // ad loaded
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    // ad closed
    public void c() {
    }
}
