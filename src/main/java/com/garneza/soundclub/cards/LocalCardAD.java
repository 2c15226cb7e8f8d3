/*
 * Holds a native express ad inside a card and keeps the card collapsed until an ad arrives. loadAd
 * sends the ad request, logs a load event to Umeng and Firebase, and collapses the card. It then
 * installs a listener that expands the card on onAdLoaded and logs the opened and loaded events.
 * The ad view is found in onFinishInflate, so loadAd needs an inflated card, and the card must sit
 * in a LinearLayout because its layout params are cast to that type.
 */
package com.garneza.soundclub.cards;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garneza.soundclub.R;
import com.umeng.analytics.MobclickAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LocalCardAD extends CardView {
	private static final String TAG = LocalCardAD.class.getSimpleName();

	private FirebaseAnalytics mFirebaseAnalytics;

	private NativeExpressAdView mNativeAdView;

	public LocalCardAD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalCardAD(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mNativeAdView = (NativeExpressAdView) findViewById(R.id.native_ad_layout);
	}

	/**
	 * Each call issues a new request and replaces the listener; the card stays collapsed from here
	 * until onAdLoaded runs.
	 */
	public void loadAd() {
		AdRequest request = new AdRequest.Builder().build();
		mNativeAdView.loadAd(request);

		MobclickAgent.onEvent(mNativeAdView.getContext(), "ad_mainpage_load");

		//firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		Bundle bundle = new Bundle();
		bundle.putInt("adcard_load_evt", 1);
		mFirebaseAnalytics.logEvent("adcard_load", bundle);

		setVisibility(false);

		mNativeAdView.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				super.onAdOpened();
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putInt("adcard_evt_opd", 1);
				mFirebaseAnalytics.logEvent("adcard_opened", bundle);

				MobclickAgent.onEvent(mNativeAdView.getContext(), "ad_mainpage_load_open");
			}

			@Override
			public void onAdLoaded() {
				setVisibility(true);
				super.onAdLoaded();
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putInt("adcard_evt", 1);
				mFirebaseAnalytics.logEvent("adcard_loaded", bundle);
				MobclickAgent.onEvent(mNativeAdView.getContext(), "ad_mainpage_load_ok");
			}
		});
	}

	/**
	 * Overload of View.setVisibility that also resizes the card. When shown, it fills the parent's
	 * width with an 8 dp bottom margin (16 px at density 2.0); when hidden, height, width and
	 * margin are all set to 0.
	 */
	private void setVisibility(boolean visibility) {
		LinearLayout.LayoutParams tmpParams = (LinearLayout.LayoutParams) getLayoutParams();
		if (visibility) {
			tmpParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tmpParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			tmpParams.bottomMargin = (int) (8 * this.getResources().getDisplayMetrics().density);
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
			tmpParams.height = 0;
			tmpParams.width = 0;
			tmpParams.bottomMargin = 0;
		}
		setLayoutParams(tmpParams);
	}
}
