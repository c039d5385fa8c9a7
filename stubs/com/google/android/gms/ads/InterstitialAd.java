// Stand-in for the Google Mobile Ads service (not available here): a full-screen ad that never
// loads; every loadAd tells the listener, on the main thread, that the load failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.NO_FILL);
                }
            }
        });
    }

    // is an ad loaded: never
    public boolean a() {
        return false;
    }

    // show the ad: there is none
    public void b() {
    }
}
