// Stand-in for the Google Mobile Ads service (not available here): an ad request, which the
// stand-in never fills.
package com.google.android.gms.ads;

public class AdRequest {

    // no ad to fill the request
    static final int NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
