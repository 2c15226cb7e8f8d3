/*
 * A home sub-page view that shows a column of online-content cards once ContentCache delivers
 * online sounds, switching among a spinner, a retry view, a network-error view and the scrolling
 * content. onFinishInflate finds the views and registers a connectivity receiver. loadContent,
 * which relies on the inherited activity field, sets up the cards and picks one of three paths:
 * restore from a saved file, a network load with a 60 s timeout, or the error view. Results arrive
 * through onLoaded, onEmpty and onError, while retry taps and connectivity changes re-enter
 * through refreshContent. releaseCards unregisters the receiver, cancels the timeout and destroys
 * the cards, and onLoaded tolerates being called after that.
 */
package com.garneza.soundclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garneza.soundclub.cards.OLCardAD;
import com.garneza.soundclub.cards.OLCardCategorySound;
import com.garneza.soundclub.cards.OLCardCoverFlow;
import com.garneza.soundclub.cards.OLCardFeatured;
import com.garneza.soundclub.cards.OLCardHot;
import com.garneza.soundclub.cards.OLCardRecommend;
import com.garneza.soundclub.player.Category;

public class SubPageDisco extends AbstractHomeSubPage implements ContentCache.OnlineSoundListener{
    private static final String TAG = SubPageDisco.class.getSimpleName();

    private RelativeLayout retryLayout;
    private RelativeLayout errorLayout;
    private ImageView retryImage;
    private ProgressBar progressBar;

    private ConnectivityReceiver connectivityReceiver;

    private ContentCache dataManager;
    private Handler handler;
    private NestedScrollView contentScroll;
    private Runnable timeoutRunnable;

    private OLCardAD adCard;
    private OLCardFeatured featuredCard;
    private OLCardHot hotCard;
    private OLCardCoverFlow coverFlowCard;
    private OLCardRecommend recommendCard;
    private OLCardCategorySound categoryCard1;
    private OLCardCategorySound categoryCard2;


    public SubPageDisco(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubPageDisco(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dataManager = ContentCache.getInstance();

        retryImage = (ImageView) findViewById(R.id.retry_iv);
        contentScroll = (NestedScrollView) findViewById(R.id.content);
        retryLayout = (RelativeLayout) findViewById(R.id.retry_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorLayout = (RelativeLayout) findViewById(R.id.internet_error);

        adCard = (OLCardAD) findViewById(R.id.native_ad_layout_bg);
        featuredCard = (OLCardFeatured) findViewById(R.id.ol_card_featured);
        hotCard = (OLCardHot) findViewById(R.id.ol_card_hot);
        coverFlowCard = (OLCardCoverFlow) findViewById(R.id.ol_card_coverflow);
        recommendCard = (OLCardRecommend) findViewById(R.id.ol_card_recommend);
        categoryCard1 = (OLCardCategorySound) findViewById(R.id.ol_card_categorysound1);
        categoryCard2 = (OLCardCategorySound) findViewById(R.id.ol_card_categorysound2);

        // A retry tap hides everything but the spinner and clears cached files; refreshContent
        // then chooses between the saved file and a network load.
        retryImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentScroll.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                SoundStore.clearCachedFiles(getContext().getApplicationContext());
                refreshContent();
            }
        });

        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered from inflation until releaseCards unregisters it.
        getContext().registerReceiver(connectivityReceiver, intentFilter);
    }

    public void loadContent() {
        coverFlowCard.setFocusable(true);
        coverFlowCard.setFocusableInTouchMode(true);
        coverFlowCard.requestFocus();
        featuredCard.setActivity(activity);
        hotCard.setActivity(activity);
        recommendCard.setActivity(activity);
        categoryCard1.setActivity(activity);
        // The two category cards are fixed to the rain and meditation categories.
        categoryCard1.setCategoryId(Category.CATEGORY_RAIN);

        categoryCard2.setActivity(activity);
        categoryCard2.setCategoryId(Category.CATEGORY_MEDITATION);

        // The timeout acts only while the spinner is still visible, so a result callback that
        // already hid it keeps the retry view from appearing.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(progressBar.getVisibility() == View.VISIBLE){
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        };


        // A saved file wins even without a network, and in that branch no spinner or timeout is
        // set up.
        if(SoundStore.hasOnlineSoundsFile(activity)){
            dataManager.restoreOnlineSounds(getContext(), this);
        }else if (SoundStore.isNetworkAvailable(getContext().getApplicationContext())) {
            dataManager.loadOnlineSounds(getContext().getApplicationContext(), this);
            errorLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // After 60 s without a callback the spinner gives way to the retry view.
            handler.postDelayed(timeoutRunnable,60000);
        }else{
            // Offline with no saved file, the error view is shown; the connectivity receiver
            // retries later only while this view is visible.
            errorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Non-pro users get the ad card shown and loaded; pro users get it hidden. The null checks
     * make this a no-op after releaseCards.
     */
    public void updateAdVisibility(boolean isPro) {

        if(!isPro){
            if (adCard != null) {
                adCard.setVisibility(View.VISIBLE);
                adCard.loadAd();
            }
        }else {
            if(adCard!=null){
                adCard.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Each card is destroyed and its field nulled; that null state is what onLoaded and
     * updateAdVisibility check against later.
     */
    public void releaseCards(){

        if(connectivityReceiver!=null){
            activity.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if(handler!=null){
            // Cancels the 60 s timeout posted by loadContent on this handler.
            handler.removeCallbacks(timeoutRunnable);
        }

        if (coverFlowCard != null) {
            coverFlowCard.onDestroy();
            coverFlowCard = null;
        }

        if (featuredCard != null) {
            featuredCard.onDestroy();
            featuredCard = null;
        }
        if (hotCard != null) {
            hotCard.onDestroy();
            hotCard = null;
        }
        if (recommendCard != null) {
            recommendCard.onDestroy();
            recommendCard = null;
        }

        if (categoryCard1 != null) {
            categoryCard1.onDestroy();
            categoryCard1 = null;
        }
        if (categoryCard2 != null) {
            categoryCard2.onDestroy();
            categoryCard2 = null;
        }
        if (adCard != null) {
            adCard.onDestroy();
            adCard = null;
        }
    }

    @Override
    public void onLoaded() {
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        // Cards released by releaseCards before the data arrived have nothing left to bind.
        if (coverFlowCard == null) {
            return;
        }
        coverFlowCard.bindData();
        featuredCard.bindData();
        hotCard.bindData();
        recommendCard.bindData();
        categoryCard1.bindData();
        categoryCard2.bindData();
    }

    /**
     * An empty result is treated like an error: the spinner gives way to the retry view and the
     * content stays hidden.
     */
    @Override
    public void onEmpty() {
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
    }

    /**
     * Unlike loadContent, the network is checked first, so offline the error view is shown even
     * when a saved file exists. A network load arms a 30 s timeout on a new Handler, and it shows
     * the retry view only if the spinner is still up.
     */
    private void refreshContent() {

        if (SoundStore.isNetworkAvailable(getContext().getApplicationContext())) {
            if(SoundStore.hasOnlineSoundsFile(activity)){
                dataManager.restoreOnlineSounds(getContext(), this);
            }else {
                dataManager.loadOnlineSounds(getContext().getApplicationContext(), this);
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 30000);
            }
        } else {
            errorLayout.setVisibility(VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * On every connectivity broadcast a reload starts only if the error view is showing;
     * refreshContent makes its own network check.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            SoundStore.isNetworkAvailable(context.getApplicationContext());
            if (errorLayout.getVisibility() == View.VISIBLE) {
                refreshContent();
            }

        }
    }

}
