/*
 * Launch screen that records first-launch time, may show a full-screen interstitial ad, loads mix
 * data through ContentCache, then opens RelaxSoundsActivity and finishes. onCreate sets a
 * fullscreen layout and a custom font. onPostCreate updates the first-launch records and starts an
 * interstitial load only when isWithinFirstDay and isGoPro are both false, then posts
 * loadSplashData. Loading chains loadMixSoundsByCategory to onMixSoundsLoaded to
 * loadSavedMixSounds, whose onLoaded or onFailed calls scheduleNavigation. Navigation can come
 * from that timer or from the ad listener; the interstitialAd field works as a shared flag, and
 * onDestroy nulls it so late callbacks skip navigation.
 */
package com.garneza.soundclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SplashActivity extends Activity implements ContentCache.MixSoundsLoadListener,ContentCache.MixSoundListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private FirebaseAnalytics analytics;
    private TextView sentenceView;

    private ContentCache dataManager;
    private InterstitialAd interstitialAd;


    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_splash);

        sentenceView = (TextView) findViewById(R.id.sentence);
        sentenceView.setTypeface(Typeface.createFromAsset(getAssets(), "splash.ttf"));

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("splash_oncreate", new Bundle());
        MobclickAgent.onEvent(this,"splash_oncreate");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first launch is marked done and its time saved; later launches call
        // initFirstLaunchTime instead. This bookkeeping runs before the isWithinFirstDay check
        // below.
        if(SoundStore.isFirstLaunch(this)){
            SoundStore.markFirstLaunchDone(this);
            SoundStore.saveFirstLaunchTime(this);
        }else{
            SoundStore.initFirstLaunchTime(this);
        }

        dataManager = ContentCache.getInstance();
        if(!SoundStore.isWithinFirstDay(this) && !SoundStore.isGoPro(this)) {
            // The interstitial is built on the application context rather than on the activity.
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.native_page_1));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    analytics = FirebaseAnalytics.getInstance(SplashActivity.this);
                    analytics.logEvent("ad_launch_close", new Bundle());
                    MobclickAgent.onEvent(SplashActivity.this, "ad_launch_close");

                    // The null check stops a close that arrives after onDestroy from starting the
                    // next screen.
                    if(interstitialAd!=null){
                        navigateToMain();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if(interstitialAd!=null){
                        navigateToMain();
                    }
                }

                @Override
                public void onAdOpened() {
                    MobclickAgent.onEvent(SplashActivity.this,"ad_launch_click");
                }

                @Override
                public void onAdLoaded() {
                    analytics = FirebaseAnalytics.getInstance(SplashActivity.this);
                    analytics.logEvent("ad_launch_load_ok", new Bundle());
                    MobclickAgent.onEvent(SplashActivity.this, "ad_launch_load_ok");

                    // A loaded ad is shown at once; navigation then waits for onAdClosed.
                    if (interstitialAd != null) {
                        interstitialAd.show();
                        analytics = FirebaseAnalytics.getInstance(SplashActivity.this);
                        analytics.logEvent("ad_launch_load_ok_show", new Bundle());
                        MobclickAgent.onEvent(SplashActivity.this,"ad_launch_load_ok_show");
                    }
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.logEvent("ad_launch_load", new Bundle());
            MobclickAgent.onEvent(this,"ad_launch_load");
        }
        // Posting defers data loading to a later message, so onPostCreate and the ad setup finish
        // first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadSplashData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A navigation still pending when the user leaves is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
        if(interstitialAd!=null){
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }

        super.onDestroy();
    }

    private void loadSplashData() {
        // Mix sounds already in the cache skip straight to loading the saved mixes; otherwise they
        // are loaded first and onMixSoundsLoaded continues the chain.
        if(dataManager.getMixSounds()!=null && dataManager.getMixSounds().size()>0){
            requestData();
        }else{
            dataManager.loadMixSoundsByCategory(this,this);
        }

    }

    @Override
    public void onMixSoundsLoaded() {
        requestData();
    }

    /**
     * Loads the saved mixes; this activity is the listener, so the result arrives in onLoaded or
     * onFailed.
     */
    private void requestData(){
        dataManager.loadSavedMixSounds(this, this);
    }

    @Override
    public void onLoaded() {
        scheduleNavigation();
    }

    @Override
    public void onFailed() {
        // A failed load still moves on, so the splash never stays up because of missing data.
        scheduleNavigation();
    }

    /**
     * With no interstitial the main screen opens 1000 ms after loading ends. With one, a check
     * runs after 6000 ms and moves on only if the ad has not loaded; otherwise the ad listener's
     * close or failure callback moves on. Example: data ready at 0.5 s and no ad loaded by 6.5 s,
     * so the timer starts the main screen.
     */
    private void scheduleNavigation(){
        if(interstitialAd == null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToMain();
                }
            }, 1000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd != null) {
                        if (!interstitialAd.isLoaded()) {
                            navigateToMain();
                        }
                    }
                }
            }, 6000);
        }
    }

    /**
     * Finishing removes the splash from the back stack, so Back from the main screen does not
     * return here.
     */
    private void navigateToMain() {
        startActivity(new Intent(SplashActivity.this, RelaxSoundsActivity.class));
        finish();
    }

}
