/*
 * Shows a pull-to-refresh list of video cards whose data comes from ContentCache and whose
 * thumbnails come from YouTube thumbnail loaders. onFinishInflate wires the views, caps the first
 * progress spinner at 30 seconds and registers a connectivity receiver; release later undoes the
 * receiver, the pending handler tasks and the loaders. Loads can start from loadVideos, from a
 * swipe, or from a connectivity change while the error panel is up, and their results come back
 * through onVideosLoaded or onFailed, which stop both spinners. The page's videos list is the same
 * object the adapter reads, so results are copied into it in place and the adapter is notified. A
 * tapped row opens VideoPlayActivity with that entry's id.
 */
package com.garneza.soundclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garneza.soundclub.content.VideoEntry;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubPageVideo extends AbstractHomeSubPage implements ContentCache.VideoListener {
    private static final String TAG = SubPageVideo.class.getSimpleName();
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ListView videoList;
    private ContentCache videoRepository;
    private NetworkChangeReceiver networkReceiver;
    private VideoListAdapter videoAdapter;
    /**
     * Handed to videoAdapter by reference through setVideos, so it is refilled in place rather
     * than replaced; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<VideoEntry> videos;
    private RelativeLayout errorLayout;
    private Handler handler;
    private Runnable hideProgressTask;
    private Runnable refreshTimeoutTask;

    public SubPageVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubPageVideo(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract class EndLessOnScrollListener extends RecyclerView.OnScrollListener {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // VideoPlayActivity also calls getInstance and resolves the passed id through
        // getVideoById, so a tapped entry is looked up again there.
        videoRepository = ContentCache.getInstance();
        videos = new ArrayList<>();

        videoList = (ListView) findViewById(R.id.list);
        // The cast assumes this page is inflated inside a RelaxSoundsActivity; any other host
        // context throws ClassCastException here.
        videoAdapter=new VideoListAdapter((RelaxSoundsActivity) getContext());
        videoAdapter.setVideos(videos);
        videoList.setAdapter(videoAdapter);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(view.getContext(),VideoPlayActivity.class);
                // position indexes videos directly; this holds because the adapter reads this same
                // list and its getItemId is the position.
                intent.putExtra("videoId", videos.get(position).id);
                view.getContext().startActivity(intent);
            }
        });

        // When initial launch, show the progress bar.
        errorLayout = (RelativeLayout) findViewById(R.id.internet_error);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        handler = new Handler();

        // Caps the initial spinner: if no load result has hidden it within 30 s (30 * 1000 ms),
        // this hides it. The visibility check makes it a no-op once onVideosLoaded or onFailed has
        // already done so.
        hideProgressTask = new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        // Only the online branch shows the spinner and arms the cap; offline, the error panel
        // stays up until NetworkChangeReceiver gets a broadcast and retries.
        if (SoundStore.isNetworkAvailable(getContext().getApplicationContext())) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressTask, 30 * 1000);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }


        // Ends a swipe refresh that got no result within 30 s and tells the user. refreshLayout is
        // read when this runs, not when it is created, so assigning it a few lines below is fine.
        refreshTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext().getApplicationContext(), "load failed!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorAccent,R.color.colorPrimary,R.color.colorPrimaryDark);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An offline swipe stops the indicator at once instead of waiting for the timeout,
                // and no load is issued.
                if (!SoundStore.isNetworkAvailable(activity.getApplicationContext())) {
                    refreshLayout.setRefreshing(false);
                    return;
                }

                videoRepository.loadVideos(activity, SubPageVideo.this);
                // Each refresh replaces the earlier 30 s timeout, so a late one cannot end this
                // refresh early.
                handler.removeCallbacks(refreshTimeoutTask);
                handler.postDelayed(refreshTimeoutTask, 30 * 1000);
            }
        });


        // Registered on each inflate; release unregisters it, so release has to be called when
        // this page is discarded or the receiver keeps firing into it.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter mFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(networkReceiver, mFilter);
    }


    /**
     * Tears down what onFinishInflate set up: thumbnail loaders, the connectivity receiver and
     * both pending handler tasks. handler is nulled afterwards, so nothing that posts to it may
     * run after this.
     */
    public void release() {
        if(videoAdapter != null) {
            videoAdapter.releaseThumbnails();
        }
        if (networkReceiver != null) {
            activity.unregisterReceiver(networkReceiver);
        }

        if (handler != null) {
            handler.removeCallbacks(hideProgressTask);
            handler.removeCallbacks(refreshTimeoutTask);
            handler = null;
        }
    }

    /**
     * Starts a load that reports back to this page; offline it shows the error panel instead,
     * which is what lets the connectivity receiver retry later.
     */
    public void loadVideos() {
        if (SoundStore.isNetworkAvailable(getContext().getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            videoRepository.loadVideos(activity, this);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onVideosLoaded(List<VideoEntry> videoEntries) {

        if(refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }
        progressBar.setVisibility(View.GONE);

        if (videoEntries == null || videoEntries.isEmpty()) {
            return;
        }

        videos.clear();
        videos.addAll(videoEntries);

        videoAdapter.notifyDataSetChanged();

    }

    @Override
    public void onFailed() {

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Hides the error panel before reloading; if still offline, loadVideos shows it again.
     */
    private void retryLoad() {
        errorLayout.setVisibility(View.GONE);
        loadVideos();
    }


    /**
     * Retries only while the error panel is visible, that is after a load found no network;
     * broadcasts arriving while content is shown are ignored. retryLoad goes through loadVideos,
     * whose own availability check decides whether the reload runs.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SoundStore.isNetworkAvailable(context.getApplicationContext());
            if (errorLayout.getVisibility() == View.VISIBLE) {
                retryLoad();
            }
        }
    }
    /**
     * Binds VideoEntry rows to card views and keeps one YouTubeThumbnailLoader per thumbnail view,
     * created asynchronously the first time that view is inflated and reused when the list
     * recycles the view.
     */
    private static final class VideoListAdapter extends BaseAdapter {

        private final ThumbnailListener thumbnailListener;
        private final LayoutInflater inflater;
        private Typeface typeface;
        private List<VideoEntry> videos;
        /**
         * Filled only in onInitializationSuccess, so a view missing here is either still
         * initializing or failed to initialize; getView relies on that to choose between retagging
         * and reusing a loader.
         */
        private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailLoaders;

        public VideoListAdapter(RelaxSoundsActivity activity) {
            thumbnailLoaders = new HashMap<>();
            inflater = LayoutInflater.from(activity);
            thumbnailListener = new ThumbnailListener();
            typeface = Typeface.createFromAsset(activity.getAssets(), "roboto-light.ttf");
        }

        public void setVideos(ArrayList<VideoEntry> videos) {
            this.videos = videos;
        }

        /**
         * Releases every loader created so far; the map itself is not cleared.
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
            VideoEntry ve = videos.get(position);

            // 1) A new view: the tag carries the video id until asynchronous initialization
            // finishes, when onInitializationSuccess reads the tag and loads that id.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_videolist_card, parent, false);

                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail);
                thumbnail.setTag(ve.id);
                thumbnail.initialize(SoundStore.getApiKey(), thumbnailListener);
            } else {
                YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail);
                YouTubeThumbnailLoader loader = thumbnailLoaders.get(thumbnail);
                if (loader == null) {
                    // 2) The view is already created, and is currently being initialized. We store the
                    //    current videoId in the tag.
                    thumbnail.setTag(ve.id);
                } else {
                    // 3) The view is already created and already initialized. Simply set the right videoId
                    //    on the loader.
                    thumbnail.setImageResource(R.color.videoBg);
                    loader.setVideo(ve.id);
                }
            }
            TextView durationView = (TextView) convertView.findViewById(R.id.duration);
            durationView.setTypeface(typeface);
            durationView.setText(ve.duration);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
            titleTextView.setTypeface(typeface);
            titleTextView.setText(ve.title);
            return convertView;
        }

        private final class ThumbnailListener implements
                YouTubeThumbnailView.OnInitializedListener,
                YouTubeThumbnailLoader.OnThumbnailLoadedListener {

            @Override
            public void onInitializationSuccess(YouTubeThumbnailView view,
                                                YouTubeThumbnailLoader loader) {

                // Storing the loader lets later recycles of this view reuse it. The id is read
                // from the tag only now, so it reflects any retagging getView did meanwhile, e.g.
                // a view inflated for row 0 and recycled for row 7 before initialization completes
                // loads row 7's thumbnail.
                loader.setOnThumbnailLoadedListener(this);
                thumbnailLoaders.put(view, loader);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageResource(R.color.videoBg);
                String videoId = (String) view.getTag();
                loader.setVideo(videoId);
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView view,
                                                YouTubeInitializationResult result) {
                // No loader is stored for this view, so when it is recycled getView only updates
                // its tag and this error image stays.
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageResource(R.drawable.ic_load_error);
            }

            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
                // The placeholder color set before setVideo is replaced by the loaded image,
                // cropped to fill the view.
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
                // Same error look as a failed initialization, but the loader stays in the map, so
                // a recycle still sets a new id on it.
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageResource(R.drawable.ic_load_error);
            }
        }
    }
}
