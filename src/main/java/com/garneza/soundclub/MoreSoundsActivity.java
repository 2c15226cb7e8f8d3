/*
 * Lists online sounds of one kind, chosen by the launching intent, in a vertical RecyclerView
 * under a toolbar titled for that kind. onCreate reads the op type, plus the category number for
 * category listings, and builds the toolbar from them. onPostCreate then takes the matching list
 * from the shared content cache and hands it to a MoreSoundListAdapter. Analytics events are sent
 * on creation, and Umeng session tracking follows onResume and onPause.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garneza.soundclub.cards.MoreSoundListAdapter;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.umeng.analytics.MobclickAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class MoreSoundsActivity extends SwipeBackActivity implements View.OnClickListener {

    private static final String TAG = MoreSoundsActivity.class.getSimpleName();
    private SwipeBackLayout swipeBackLayout;
    private Toolbar toolbar;
    private int optype;
    private int category;
    private FirebaseAnalytics analytics;
    private ContentCache dataStore;
    private RecyclerView recyclerView;
    private List<OnLineSound> sounds;
    private MoreSoundListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_sounds);
        getWindow().setBackgroundDrawable(null);

        //设置支持滑动返回
        swipeBackLayout = getSwipeBackLayout();
        // Only a swipe from the left edge closes the activity.
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        dataStore = ContentCache.getInstance();

        Intent intent = getIntent();
        // Without an optype extra, the featured listing is shown. category is read only for
        // category listings and otherwise keeps its default of 0.
        optype = intent.getIntExtra("optype", OnLineSound.OP_TYPE_FEATURED);
        if (optype == OnLineSound.OP_TYPE_CATEGORY) {
            category = intent.getIntExtra("category", 0);
        }

        // initToolbar runs after optype and category are set because the title depends on them.
        initToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.list);

        analytics = FirebaseAnalytics.getInstance(MoreSoundsActivity.this);
        Bundle mBundle = new Bundle();
        // For listings that are not by category, the logged category is 0.
        mBundle.putInt("category", category);
        analytics.logEvent("activity_moresounds_oncreate", mBundle);
        MobclickAgent.onEvent(MoreSoundsActivity.this, "activity_moresounds_oncreate");
    }

    private void initToolbar() {
        try {
            // On API 19 and up the status bar gets the accent colour: set directly from Lollipop
            // on, and through an added view of status bar height on KitKat. Any exception is
            // printed and the toolbar is still set up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WindowManager.LayoutParams mAttributes = getWindow().getAttributes();
                mAttributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.
                        LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
                    View statusBarView = new View(this);
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = 0;
                    // A missing status_bar_height resource leaves the added view 0 pixels tall.
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                    statusBarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    rootView.addView(statusBarView, params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        setSupportActionBar(toolbar);
        ActionBar aBar = getSupportActionBar();
        // Category listings take their title from the category name, and the other three types use
        // a fixed label. Any other optype keeps the default title.
        if (optype == OnLineSound.OP_TYPE_CATEGORY) {
            aBar.setTitle(SoundStore.getCategoryName(getResources(), category));
        } else if (optype == OnLineSound.OP_TYPE_RECOMMEND) {
            aBar.setTitle("RECOMMEND");
        } else if (optype == OnLineSound.OP_TYPE_HOT) {
            aBar.setTitle("HOT");
        } else if (optype == OnLineSound.OP_TYPE_FEATURED) {
            aBar.setTitle("FEATURED");
        }
        aBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fade pair replaces the default exit animation when the up arrow is tapped.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Category listings look up the cache map by category number and all others by optype. The
        // adapter receives whatever the map holds for that key.
        if (optype == OnLineSound.OP_TYPE_CATEGORY) {
            sounds = dataStore.getOnlineSoundsByCategory().get(category);
        } else {
            sounds = dataStore.getMainOpSoundsByType().get(optype);
        }
        adapter = new MoreSoundListAdapter();
        adapter.setData(sounds);
        recyclerView.setAdapter(adapter);
        // A vertical linear layout stacks the sounds one per row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session tracking needs onPause and onResume paired.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
