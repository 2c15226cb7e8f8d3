/*
 * Shows up to six favourite videos from the shared content cache in a list, each row with a
 * YouTube thumbnail, duration and title, and opens the player for a tapped row. onCreate builds
 * the toolbar and connects an adapter to a list the activity owns, and onPostCreate fills that
 * list from the cache through refreshVideos. The nested adapter starts one thumbnail loader per
 * inflated row view and keeps it in a map keyed by that view. It reuses the loader when the row is
 * recycled and releases every stored loader when the activity is destroyed. Analytics events are
 * sent on creation, and Umeng session tracking follows onResume and onPause.
 */
package com.garneza.soundclub;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneza.soundclub.content.VideoEntry;
import com.umeng.analytics.MobclickAgent;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class MoreMarkVideosActivity extends SwipeBackActivity implements View.OnClickListener {

    private static final String TAG = MoreMarkVideosActivity.class.getSimpleName();
    private SwipeBackLayout swipeBackLayout;
    private Toolbar toolbar;
    private FirebaseAnalytics analytics;

    private ListView listView;
    private VideoAdapter adapter;
    private List<VideoEntry> videos;
    private ContentCache dataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_videos);
        // With the window background removed, only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        //设置支持滑动返回
        swipeBackLayout = getSwipeBackLayout();
        // Only a swipe that starts at the left edge closes the activity.
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        initToolbar();

        dataStore = ContentCache.getInstance();
        // The same list instance is handed to the adapter, so refreshVideos can change its
        // contents in place and then only needs notifyDataSetChanged.
        videos = new ArrayList<>();
        adapter = new VideoAdapter(MoreMarkVideosActivity.this);
        adapter.setVideos(videos);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions index straight into videos because the adapter shows the first
                // items of that same list. The player gets the video id plus a flag marking that
                // it was opened from favourites.
                Intent intent = new Intent(view.getContext(), VideoPlayActivity.class);
                intent.putExtra("videoId", videos.get(position).id);
                intent.putExtra("isLoadFromFavPage", true);
                view.getContext().startActivity(intent);
            }
        });

        // One event goes to Firebase with a small bundle, and one with the same name goes to
        // Umeng.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle mBundle = new Bundle();
        mBundle.putInt("morevideo_evt", 1);
        analytics.logEvent("morevideo_oncreate", mBundle);
        MobclickAgent.onEvent(MoreMarkVideosActivity.this, "morevideo_oncreate");

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list is filled after onCreate, so the adapter and ListView already exist when the
        // data arrives.
        refreshVideos();
    }

    private void initToolbar() {
        try {
            // On API 19 and up the status bar is tinted with the accent colour. The whole block
            // sits in a try, so a failure here still lets the toolbar set up below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WindowManager.LayoutParams mAttributes = getWindow().getAttributes();
                mAttributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.
                        LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the window draws the status bar background itself, so
                    // translucency is turned off again and the colour is set directly.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }

                // KitKat has no status bar colour call, so a plain view of the status bar's
                // height, painted in the accent colour, is added to the content root instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
                    View statusBarView = new View(this);
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = 0;
                    // When the system dimension is not found its id is 0, and the added view stays
                    // 0 pixels tall.
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.LayoutParams window_param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                    statusBarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    rootView.addView(statusBarView, window_param);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        setSupportActionBar(toolbar);
        // Throws if the layout has no toolbar, because toolbar is used without a null check.
        ActionBar aBar = getSupportActionBar();

        aBar.setTitle("MARK VIDEOS");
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
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // This frees the YouTube thumbnail loaders created for the rows. adapter is null only
            // if onCreate did not reach the line that creates it.
            adapter.releaseLoaders();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session tracking needs onPause and onResume paired in each activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Copies the cache's favourite videos into the shared list and redraws, returning true only
     * when the cache gave a non-empty list. A null or empty result leaves the current rows as they
     * are, so an empty cache on the first call leaves the list empty and returns false.
     */
    public boolean refreshVideos() {
        List<VideoEntry> lastVideos = dataStore.getFavoriteVideos();
        boolean shown = false;
        if (lastVideos != null && lastVideos.size() != 0) {
            videos.clear();
            videos.addAll(lastVideos);
            adapter.notifyDataSetChanged();
            shown = true;
        }
        return shown;
    }

    /**
     * Adapter over the activity's video list that drives YouTube thumbnail loading. Loaders are
     * created asynchronously, one per inflated row view, and stored in thumbnailLoaders once
     * ready.
     */
    private static final class VideoAdapter extends BaseAdapter {

        /**
         * Maps each thumbnail view to the loader its initialization produced; recycled rows look
         * up their loader here.
         */
        private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailLoaders;
        private LayoutInflater inflater;
        private ThumbnailCallbacks thumbnailCallbacks;
        private List<VideoEntry> videos;

        @Override
        public Object getItem(int i) {
            return getVideo(i);
        }

        public VideoAdapter(Context context) {
            thumbnailLoaders = new HashMap<>();
            inflater = LayoutInflater.from(context);
            thumbnailCallbacks = new ThumbnailCallbacks();
        }

        public void setVideos(List<VideoEntry> videos) {
            this.videos = videos;
        }

        public void releaseLoaders() {
            if (thumbnailLoaders != null && thumbnailLoaders.values() != null && thumbnailLoaders.values().size() > 0) {
                for (YouTubeThumbnailLoader loader : thumbnailLoaders.values()) {
                    loader.release();
                }
            }
        }

        @Override
        public int getCount() {
            // Caps the rows at six: 9 videos give 6, 4 give 4, and a null list gives 0.
            int limit = 6;
            int videoCount = videos == null ? 0 : videos.size();
            return videoCount <= limit ? videoCount : limit;
        }

        public VideoEntry getVideo(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoEntry entry = videos.get(position);
            View view;

            // A new row's thumbnail starts asynchronous initialization. The video id travels in
            // the view's tag so the success callback knows what to load.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_video_suggest, parent, false);
                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);

                thumbnail.setTag(entry.id);
                thumbnail.initialize(SoundStore.getApiKey(), thumbnailCallbacks);
            } else {
                view = convertView;
                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
                YouTubeThumbnailLoader loader = thumbnailLoaders.get(thumbnail);
                // No loader yet means this view's initialization is still pending. Updating the
                // tag makes the callback load the row's current video rather than the one the view
                // first showed.
                if (loader == null) {
                    thumbnail.setTag(entry.id);
                } else {
                    // With a ready loader, the placeholder colour hides the previous video's image
                    // until the new one arrives.
                    thumbnail.setImageResource(R.color.videoBg);
                    loader.setVideo(entry.id);
                }
            }

            TextView durationView = (TextView) view.findViewById(R.id.duration);
            durationView.setText(entry.duration);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(entry.title);

            return view;
        }

        /**
         * Callbacks shared by all thumbnail views. Initialization registers the loader and starts
         * the first load, while load results only switch the scale type or show the failure icon.
         */
        private final class ThumbnailCallbacks implements YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener {
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView yThumbnail, YouTubeThumbnailLoader yLoader) {
                yLoader.setOnThumbnailLoadedListener(this);
                // Storing the loader here lets getView reuse it for recycled rows and lets
                // releaseLoaders free it later.
                thumbnailLoaders.put(yThumbnail, yLoader);
                yThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                yThumbnail.setImageResource(R.color.videoBg);
                // Reads the id that getView put in the tag, which may have changed since
                // initialize was called.
                yLoader.setVideo((String) yThumbnail.getTag());
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView yThumbnail, YouTubeInitializationResult error) {
                // A failed initialization leaves no loader in the map, so later binds of this view
                // only update the tag.
                yThumbnail.setScaleType(ImageView.ScaleType.CENTER);
                yThumbnail.setImageResource(R.drawable.ic_load_failed);
            }

            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView yThumbnail, String videoId) {
                yThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView yThumbnail, YouTubeThumbnailLoader.ErrorReason errorReason) {
                yThumbnail.setScaleType(ImageView.ScaleType.CENTER);
                yThumbnail.setImageResource(R.drawable.ic_load_failed);
            }
        }
    }
}
