/* Stand-in for the Google Mobile Ads SDK's shared banner view base: no ad is ever served;
   every load reports ERROR_CODE_NO_FILL to the listener on the main looper, half a second later,
   as a real request answers only after a network round trip. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {

    private static final long ROUND_TRIP_MILLIS = 500;

    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Unlike the Mobile Ads SDK, this requires no ad size or unit id to be set first.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        }, ROUND_TRIP_MILLIS);
    }

    public void destroy() {
        adListener = null;
    }
}
