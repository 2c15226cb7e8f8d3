/*
 * Wraps a native express ad in a card that takes no space until an ad has loaded. After inflation
 * the owner calls loadAd, which builds a default request, starts the load, logs it to both
 * analytics services, collapses the card and installs a listener. The listener expands the card
 * when the ad loads and logs when it opens. onDestroy tears down and detaches the ad view, so
 * loadAd needs a prior onFinishInflate and cannot come after onDestroy.
 */
package com.garneza.soundclub.cards;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garneza.soundclub.R;
import com.umeng.analytics.MobclickAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OLCardAD extends CardView {

    private static final String TAG = OLCardAD.class.getSimpleName();

    public OLCardAD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OLCardAD(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    private NativeExpressAdView mNativeAdView;
    private AdRequest mAdRequest;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // loadAd depends on this lookup, because it uses the ad view without a null check.
        mNativeAdView = (NativeExpressAdView) findViewById(R.id.native_ad_layout);
    }

    public void loadAd() {
        mAdRequest = new AdRequest.Builder()
                .build();
        mNativeAdView.loadAd(mAdRequest);
        MobclickAgent.onEvent(mNativeAdView.getContext().getApplicationContext(), "ad_mainpage_load");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putInt("adcard_load_evt", 1);
        mFirebaseAnalytics.logEvent("adcard_load", bundle);

        // the card stays hidden until an ad has loaded
        setVisibility(false);
        // Opens and loads are both counted in Firebase and Umeng, each fetching the Firebase
        // instance again.
        mNativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putInt("adcard_evt_opd", 1);
                mFirebaseAnalytics.logEvent("adcard_opened", bundle);
                MobclickAgent.onEvent(mNativeAdView.getContext().getApplicationContext(), "ad_mainpage_load_open");
            }

            @Override
            public void onAdLoaded() {
                // The card is expanded before the superclass callback and the logging run.
                setVisibility(true);
                super.onAdLoaded();
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                bundle.putInt("evt", 1);
                mFirebaseAnalytics.logEvent("adcard_loaded", bundle);
                MobclickAgent.onEvent(mNativeAdView.getContext().getApplicationContext(), "ad_mainpage_load_ok");
            }

        });
    }

    /**
     * Boolean overload beside View.setVisibility(int); it casts the layout params to
     * LinearLayout.LayoutParams, so the card must sit in a LinearLayout. Shown, it fills the width
     * at its content height with an 8dp bottom margin (a density of 2.0 gives 16px); hidden, it is
     * GONE with zero size and margin.
     */
    private void setVisibility(boolean visible) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        if (visible) {

            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            final float scale = getResources().getDisplayMetrics().density;
            lp.bottomMargin = (int) (scale * 8.0f);

            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);

            lp.height = 0;
            lp.width = 0;
            lp.bottomMargin = 0;
        }
        setLayoutParams(lp);
    }

    /**
     * The ad view is set to null at the end, so a second call does nothing.
     */
    public void onDestroy() {
        if (mNativeAdView != null) {
            mAdRequest = null;
            mNativeAdView.removeAllViews();
            mNativeAdView.setAdListener(null);
            mNativeAdView.destroyDrawingCache();
            mNativeAdView.destroy();

            this.removeView(mNativeAdView);
            mNativeAdView = null;
        }
    }

}
