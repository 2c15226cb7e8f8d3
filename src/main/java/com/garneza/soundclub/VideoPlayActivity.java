/*
 * Plays one video, chosen by the id in the launching intent, in a YouTube player fragment, and
 * lists up to five random other entries from ContentCache as suggestions below it. onCreate reads
 * the id and a favorites flag, resolves the entry, builds the suggestion list and starts player
 * initialization, whose callbacks either cue the video or offer a recovery dialog; the dialog's
 * result comes back through onActivityResult and retries initialization. When SoundStore.isGoPro
 * returns false, an ad banner is wired and requested, and a successful load reveals it and moves
 * the suggestion label below it. The two buttons toggle the entry in favorites and share a link
 * built from the package name, and onDestroy releases thumbnail loaders and the banner.
 */
package com.garneza.soundclub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garneza.soundclub.content.VideoEntry;
import com.umeng.analytics.MobclickAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class VideoPlayActivity extends SwipeBackActivity
        implements  View.OnClickListener,YouTubePlayer.OnInitializedListener {

    private static final String TAG=VideoPlayActivity.class.getSimpleName();

    private YouTubePlayerFragment youtubeFragment;
    private SwipeBackLayout swipeBackLayout;
    private ImageView shareButton;
    private ImageView addToListButton;
    private String videoId;
    private ListView suggestList;
    private SuggestAdapter suggestAdapter;
    private TextView suggestLabel;
    private TextView titleView;
    private NestedScrollView scrollView;
     /**
      * Decides both the icon on addToListButton and whether the next tap runs addToList or
      * removeFromList; starts from the isLoadFromFavPage extra, which defaults to false.
      */
     private boolean isInFavorites;
    private AdView adView;

    /**
     * Null when videoId is not a key in the cache's id map; the title then stays unset and
     * pickSuggestions returns an empty list.
     */
    private VideoEntry video;
    /**
     * The same list the adapter reads, so click positions index it directly.
     */
    private List<VideoEntry> suggestions;
    private ContentCache videoRepository;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        getWindow().setBackgroundDrawable(null);


        // Called after setContentView; the pre-Lollipop branch looks up the content container to
        // add its status-bar view.
        applyTranslucentStatusBar();

        swipeBackLayout = getSwipeBackLayout();
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        Intent intent=getIntent();
        // Keys both the cache lookup below and the cueVideo call once the player is ready.
        videoId=intent.getStringExtra("videoId");
        isInFavorites = intent.getBooleanExtra("isLoadFromFavPage",false);

        scrollView=(NestedScrollView)findViewById(R.id.nested_scrollview);
        suggestLabel=(TextView)findViewById(R.id.suggest_label);
        suggestList = (ListView) findViewById(R.id.list);

        shareButton = (ImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        addToListButton= (ImageView) findViewById(R.id.addinlist);
        if(isInFavorites) {
            addToListButton.setImageResource(R.drawable.ic_delete_sweep);
        }else{
            addToListButton.setImageResource(R.drawable.ic_playlist_add);
        }

        addToListButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);

        videoRepository = ContentCache.getInstance();
        video = videoRepository.getVideoById().get(videoId);
        // A missing entry only logs an error; the screen still opens and the player still cues
        // videoId.
        if(video!=null) {

            titleView.setText(video.title);
        }else{
            Log.e(TAG, "video is null!");
        }

        suggestAdapter=new SuggestAdapter(this);
        suggestions=pickSuggestions();

        suggestAdapter.setData(suggestions);

        scrollView.smoothScrollTo(0, 0);

        suggestList.setAdapter(suggestAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(view.getContext(),VideoPlayActivity.class);
                intent.putExtra("videoId", suggestions.get(position).id);
                view.getContext().startActivity(intent);
                // Opens the suggestion in a fresh instance and finishes this one, so following
                // suggestions replaces the screen instead of stacking players on the back stack.
                finish();
            }
        });

        youtubeFragment=(YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtube_fragment);
        // Initialization is asynchronous; the result arrives in onInitializationSuccess or
        // onInitializationFailure on this activity.
        youtubeFragment.initialize(SoundStore.getApiKey(), this);

        MobclickAgent.onEvent(this, "videoplay_oncreate");
        if(!SoundStore.isGoPro(this)) {
            // setupAdListener has to run first: it is what assigns adView, which loadAd then uses.
            setupAdListener();
            loadAd();
        }

    }

   /**
    * Logs an ad-start analytics event and requests a banner; any exception from building or
    * loading the request is printed and swallowed, so the screen works without an ad.
    */
   private void loadAd(){

        analytics= FirebaseAnalytics.getInstance(this);
        Bundle params=new Bundle();
        params.putInt("ad_start_vp_evt",1);
        analytics.logEvent("ad_start_vp",params);
        MobclickAgent.onEvent(this, "ad_vp_load");
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
   }
    private void setupAdListener(){
        // Only onAdLoaded changes the banner's visibility here; a failed load leaves it as the
        // layout declares it.
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                // Re-anchors the suggestion label below the banner with margins given in dp and
                // converted to pixels, e.g. at density 2.0 they become 28, 36, 28 and 8 px (left,
                // top, right, bottom). These params replace the label's previous ones entirely.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                layoutParams.setMargins((int)(14*metrics.density), (int)(18*metrics.density), (int)(14*metrics.density), (int)(4*metrics.density));
                layoutParams.addRule(RelativeLayout.BELOW, R.id.adView);
                suggestLabel.setLayoutParams(layoutParams);
                analytics=FirebaseAnalytics.getInstance(VideoPlayActivity.this);
                Bundle bundle=new Bundle();
                bundle.putInt("ad_vp_loaded_evt",1);
                analytics.logEvent("ad_vp_loaded", bundle);
                MobclickAgent.onEvent(VideoPlayActivity.this, "ad_vp_load_ok");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                analytics=FirebaseAnalytics.getInstance(VideoPlayActivity.this);
                Bundle bundle=new Bundle();
                bundle.putInt("ad_vp_open_evt", 1);
                analytics.logEvent("ad_vp_open", bundle);
                MobclickAgent.onEvent(VideoPlayActivity.this, "ad_vp_load_open");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

        });

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume so analytics sees when this screen is in the
        // foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {

        // adView stays null when ads were skipped because isGoPro returned true, hence the check
        // before destroy.
        if(suggestAdapter!=null) {
            suggestAdapter.releaseThumbnails();
        }
        if(adView!=null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Returns an empty list when the cache has no list or the current entry is unresolved.
     * Otherwise it draws 5 distinct indices from 0 to size - 1 and drops each drawn entry whose id
     * matches videoId ignoring case, so the result has 5 entries, one fewer per match.
     */
    private List<VideoEntry> pickSuggestions() {
        List<VideoEntry> all = videoRepository.getVideos();
        List<VideoEntry> picked = null;
        if (all == null || video == null) {
            picked = new ArrayList<VideoEntry>();
        } else {
            picked = new ArrayList<VideoEntry>();
            // range is the highest valid index, e.g. 12 videos give range 11 and indices 0 to 11;
            // with 5 or fewer videos range is at most 4 and randomIndices returns null.
            Object[] index = randomIndices(5, all.size() - 1);

            // Too few videos to pick from leaves no suggestions.
            if (index != null) {
                for (int i = 0; i < index.length; i++) {
                    if(!all.get((Integer)index[i]).id.equalsIgnoreCase(videoId)) {
                        picked.add (all.get((Integer)index[i]));
                    }
                }
            }
        }
        return picked;
    }

    /**
     * Returns count distinct Integers between 0 and range inclusive, or null when count > range.
     * Rounding Math.random() * range yields values from 0 to range, which is range + 1 possible
     * values, so with count <= range the set can always grow to count and the loop ends.
     */
    private Object[] randomIndices(int count, int range) {
        if (count > range) {
            return null;
        }

        Set<Integer> generated = new HashSet<Integer>();
        while (generated.size() < count) {
            Integer next = (int) Math.round(Math.random() * range);
            generated.add(next);
        }
        // Elements are Integers in hash-set order, not in draw order.
        return generated.toArray();
    }



    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A recoverable error shows the library's dialog, whose outcome returns through
        // onActivityResult under RecoveryRequestCode; any other error shows a toast containing the
        // result text.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RecoveryRequestCode).show();
        } else {
            Toast.makeText(this,
                    String.format(getString(R.string.error_player), result.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int errorCode, Intent intent) {
        // Retries whatever the dialog's result code; a failing retry lands in
        // onInitializationFailure again.
        if (requestCode == RecoveryRequestCode) {
            // Retry initialization if user performed a recovery action
            getPlayerProvider().initialize(SoundStore.getApiKey(), this);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
       player.setFullscreenControlFlags(5);
        // Only a fresh player is cued; cueVideo loads videoId without starting playback.
        if (!wasRestored) {
            player.cueVideo(videoId);
        }
    }


    /**
     * Ties the recovery dialog in onInitializationFailure to the retry in onActivityResult.
     */
    private static final int RecoveryRequestCode = 1;

    private YouTubePlayer.Provider getPlayerProvider() {
        // The same fragment as youtubeFragment, fetched again through the fragment manager.
        return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addinlist:
                // The helpers already set isInFavorites themselves, so both paths leave the flag
                // matching the icon just swapped.
                if(isInFavorites) {
                    removeFromList();
                    isInFavorites = false;
                }else{
                    addToList();
                    isInFavorites = true;
                }
                break;

            case R.id.share:
                shareApp();
                break;

            default:
                break;
        }
    }

    /**
     * Saves the entry through ContentCache, swaps the icon to the remove action and broadcasts
     * bundle_update_data for any receiver registered for that action.
     */
    private void addToList() {
        ContentCache.addFavoriteVideo(this,video);

        addToListButton.setImageResource(R.drawable.ic_delete_sweep);
        this.isInFavorites = true;
        sendBroadcast(new Intent("bundle_update_data"));
        Toast.makeText(this, "Mark video!", Toast.LENGTH_SHORT).show();
        MobclickAgent.onEvent(this, "mark_video");
    }

    /**
     * Mirrors addToList with the same broadcast, but logs no analytics event.
     */
    private void removeFromList() {
        ContentCache.removeFavoriteVideo(this,video);
        addToListButton.setImageResource(R.drawable.ic_playlist_add);
        this.isInFavorites = false;
        sendBroadcast(new Intent("bundle_update_data"));
        Toast.makeText(this, "Cancel video mark!", Toast.LENGTH_SHORT).show();

    }


    /**
     * Shares a text link built from this app's package name; if no app handles ACTION_SEND the
     * exception is printed and the share event is still logged.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        MobclickAgent.onEvent(this,"share_app");
    }
    /**
     * Uses the same recycling scheme as the home page's video list adapter: one loader per
     * thumbnail view, kept in thumbnailLoaders after asynchronous initialization, with the view's
     * tag holding the id to load until then.
     */
    private static final class SuggestAdapter extends BaseAdapter {

        private final SuggestThumbnailListener thumbnailListener;
        private final LayoutInflater inflater;
        private Typeface typeface;
        private VideoPlayActivity activity;
        private List<VideoEntry> videos;
        private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailLoaders;

        public SuggestAdapter(VideoPlayActivity activity) {
            thumbnailLoaders = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
            inflater = LayoutInflater.from(activity);
            thumbnailListener = new SuggestThumbnailListener();
            this.activity = activity;
            typeface = Typeface.createFromAsset(activity.getAssets(), "roboto-light.ttf");
        }

        /**
         * Keeps the caller's list by reference; null is accepted and makes getCount return 0.
         */
        public void setData(List<VideoEntry> videos) {
            this.videos = videos;
            if (videos != null && videos.size() > 0) {
                Log.d(TAG, "setData count:" + videos.size());
            } else {
                Log.w(TAG, "setData null");
            }
        }

        /**
         * Called from onDestroy; releases every loader initialized so far without clearing the
         * map.
         */
        public void releaseThumbnails() {
            for (YouTubeThumbnailLoader loader : thumbnailLoaders.values()) {
                loader.release();
            }
        }

        @Override
        public int getCount() {
            return videos == null ? 0 : videos.size();
        }

        @Override
        public Object getItem(int position) {
            return getVideo(position);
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

            // 1) A new view: tag it with the id and start asynchronous initialization;
            // onInitializationSuccess loads whatever id the tag holds by then.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video_suggest, parent, false);

                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail);
                thumbnail.setTag(entry.id);
                thumbnail.initialize(SoundStore.getApiKey(), thumbnailListener);
            } else {
                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail);
                YouTubeThumbnailLoader loader = thumbnailLoaders.get(thumbnail);
                if (loader == null) {
                    // 2) The view is already created, and is currently being initialized. We store the
                    //    current videoId in the tag.
                    thumbnail.setTag(entry.id);
                } else {
                    // 3) The view is already created and already initialized. Simply set the right videoId
                    //    on the loader.
                    thumbnail.setImageResource(R.color.videoBg);
                    loader.setVideo(entry.id);
                }
            }

            TextView duration = (TextView) convertView.findViewById(R.id.duration);
            duration.setTypeface(typeface);
            duration.setText(entry.duration);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setTypeface(typeface);
            title.setText(entry.title);
            return convertView;
        }

        private final class SuggestThumbnailListener implements
                YouTubeThumbnailView.OnInitializedListener,
                YouTubeThumbnailLoader.OnThumbnailLoadedListener {

            @Override
            public void onInitializationSuccess(
                    YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
                loader.setOnThumbnailLoadedListener(this);
                // Storing the loader lets getView reuse it when this view is recycled, and reading
                // the tag only now picks up any id set while initialization was pending.
                thumbnailLoaders.put(view, loader);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageResource(R.color.videoBg);
                String videoId = (String) view.getTag();
                loader.setVideo(videoId);
            }

            @Override
            public void onInitializationFailure(
                    YouTubeThumbnailView view, YouTubeInitializationResult result) {
                // Failures here use ic_load_failed with CENTER scaling, unlike the home list; no
                // loader is stored, so a recycle of this view only retags it.
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(R.drawable.ic_load_failed);
            }

            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
                // Switches back to cropping once the image arrives, so a view that showed the
                // error icon fills normally on a later success.
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(R.drawable.ic_load_failed);
            }
        }
    }

    /**
     * Gives the status bar a black background. From Lollipop the translucent flag set first is
     * cleared again and the window paints the bar Color.BLACK. On KitKat alone the bar stays
     * translucent and a black view as tall as the platform status_bar_height dimension is appended
     * to the content container. Below KitKat nothing changes, and any exception is printed and
     * ignored.
     */
    private void applyTranslucentStatusBar() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                getWindow().getAttributes().flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                Window window = getWindow();

                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.BLACK);

                } else {

                    // Pre Lollipop: add a black view behind the status bar.

                    ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
                    View statusBarView = new View(this);
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                    int statusBarHeight = 0;
                    // Stays 0 when the platform dimension is not found, giving the added view no
                    // height.
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                    ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);

                    statusBarView.setBackgroundColor(Color.BLACK);

                    mContentView.addView(statusBarView, lParams);
                }

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
