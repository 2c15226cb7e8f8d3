/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: like the banner views it never loads an
   ad, so there is never anything to show; every load reports ERROR_CODE_NO_FILL to the listener
   after a round trip's time. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final BaseAdView loader;

    public InterstitialAd(Context context) {
        loader = new BaseAdView(context);
    }

    /**
     * The id is ignored here; the SDK's loadAd requires one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        loader.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        loader.loadAd(request);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Nothing is ever loaded, so there is nothing to show.
    }
}
