/*
 * Shows the sounds of one category, chosen by the integer "category" extra, as a three-column grid
 * filled from the per-category lists held by ContentCache. onCreate sets things up in order:
 * swipe-back from the left edge, the list lookup, setupToolbar (status bar tint, title and an up
 * button that closes with a fade), the adapter with its spacing decoration, then a banner ad
 * unless SoundStore.isGoPro reports true. initAdView must run before loadAd, because loadAd uses
 * the adView field that initAdView sets, and onDestroy releases that view only when it exists.
 * Screen and ad events go to two analytics services.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garneza.soundclub.cards.CategorySoundListAdapter;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.umeng.analytics.MobclickAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SoundsByCategoryActivity extends SwipeBackActivity implements
        View.OnClickListener {
    private static final String TAG = SoundsByCategoryActivity.class.getSimpleName();

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private CategorySoundListAdapter adapter;
    private List<OnLineSound> soundList;

    private ContentCache dataManager;
    private SwipeBackLayout swipeBackLayout;
    private FirebaseAnalytics analytics;
    private AdView adView;
    private AdRequest adRequest;


    private int category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundby_category);
        // Clearing the window background leaves only the layout's own views drawn behind the grid.
        getWindow().setBackgroundDrawable(null);
        swipeBackLayout = getSwipeBackLayout();
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        dataManager = ContentCache.getInstance();

        Intent intent = getIntent();
        // Without the extra the value is 0, so the first category is shown.
        category = intent.getIntExtra("category", 0);
        // The category number is used directly as the key into the cached per-category lists, and
        // the adapter gets whatever that lookup returns.
        soundList = dataManager.getOnlineSoundsByCategory().get(category);

        // setupToolbar reads the category field for the title, so the field has to be set before
        // this call.
        setupToolbar();

        adapter = new CategorySoundListAdapter();
        adapter.setData(soundList);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView = (RecyclerView) findViewById(R.id.list);

        // The span count passed here (3) matches the grid's column count, so the decoration's
        // column arithmetic lines up with the layout.
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels, 3));
        // Vertical scrolling is switched off in the layout manager, so this list never scrolls by
        // itself.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        // Ads are set up only for users who are not pro; for pro users adView stays null, which
        // onDestroy relies on.
        if (!SoundStore.isGoPro(this)) {
            initAdView();
            loadAd();
        }

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putInt("mixlist_evt", 1);
        analytics.logEvent("mixlist_oncreate", bundle);
        MobclickAgent.onEvent(this, "mixlist_oncreate");
    }

    private void setupToolbar() {

        try {
            // On API 19 and later the status bar is first made translucent; the branches below
            // then either replace that with a solid colour or paint a strip under it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // From Lollipop on, translucency is removed again and the window draws the status
                // bar itself in the accent colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }
                // True only on API 19 and 20, where the bar stays translucent and a view the
                // height of the system status bar is added to the content to show the accent
                // colour beneath it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ViewGroup decorContent = (ViewGroup) findViewById(android.R.id.content);
                    View statusBar = new View(this);
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    // If the platform dimension is not found the id is 0, the height becomes 0 and
                    // the added strip takes no space.
                    int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            statusBarHeight);
                    statusBar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    decorContent.addView(statusBar, params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        // The action bar title is the category's name, looked up from the same number used to pick
        // the list.
        bar.setTitle(SoundStore.getCategoryName(getResources(), category));
        bar.setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes the activity with a fade in place of the default transition.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                );
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        // The ad view is detached from its request and listener and destroyed before the activity
        // itself is torn down.
        if (adView != null) {
            adRequest = null;
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Adds horizontal padding around each grid cell, the same amount whatever column the cell is
     * in.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int spanCount;

        public SpacesItemDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {//设置offset  位置 + 个数 -》 offsets

            // A view with no adapter position gives -1, and -1 % 3 is -1, which lands in the last
            // branch and still gets the same offsets.
            int pos = parent.getChildAdapterPosition(view);
            // Example: with spanCount 3, position 4 gives column 1; with spacing 8 px,
            // neighbouring cells sit 16 px apart and the outer edges get 8 px.
            int col = pos % spanCount;
            if (col == 0) {
                outRect.left = spacing;
                outRect.right = spacing;
            } else if (col == 1) {
                outRect.left = spacing;
                outRect.right = spacing;
            } else {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        }
    }

    /**
     * The load attempt is logged before the request is built, so it is counted even if building or
     * loading throws.
     */
    private void loadAd() {
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("ad_cs_load", bundle);
        MobclickAgent.onEvent(this, "ad_cs_load");

        // Exceptions from building or loading the request are printed, not passed on, so a failed
        // ad never stops the screen.
        try {
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the banner in the layout and attaches a listener; only its open and loaded
     * callbacks add behaviour beyond the default.
     */
    private void initAdView() {

        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {


            @Override
            public void onAdClosed() {

                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                analytics = FirebaseAnalytics.getInstance(SoundsByCategoryActivity.this);
                Bundle bundle = new Bundle();
                analytics.logEvent("ad_cs_load_open", bundle);
                MobclickAgent.onEvent(SoundsByCategoryActivity.this, "ad_cs_load_open");
            }

            @Override
            public void onAdLoaded() {
                // A loaded ad switches the banner to visible and logs the success to both
                // services.
                adView.setVisibility(View.VISIBLE);
                analytics = FirebaseAnalytics.getInstance(SoundsByCategoryActivity.this);
                Bundle bundle = new Bundle();
                analytics.logEvent("ad_cs_load_ok", bundle);
                MobclickAgent.onEvent(SoundsByCategoryActivity.this, "ad_cs_load_ok");
            }

        });
    }
}
