/*
 * Shows the user's favorite videos as a card of up to six rows with YouTube thumbnails. bindData
 * copies ContentCache's favorite list into mVideos, which the adapter reads by reference, and
 * hides the card when there are none. A broadcast receiver registered in onFinishInflate reruns
 * bindData on the BUNDLE_UPDATE_DATA action. onDestroy releases the thumbnail loaders and
 * unregisters that receiver, so it pairs with one inflation. Tapping a row opens VideoPlayActivity
 * for that video, and the More label opens MoreMarkVideosActivity.
 */
package com.garneza.soundclub.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneza.soundclub.MoreMarkVideosActivity;
import com.garneza.soundclub.R;
import com.garneza.soundclub.VideoPlayActivity;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.content.VideoEntry;
import com.garneza.soundclub.ContentCache;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCardMarkVideo extends AbstractLocalCard {
	private static final String TAG = LocalCardMarkVideo.class.getSimpleName();

	//ListView
	private ListView mListView;
	private MarkVideoAdapter mListAdapter;
	private List<VideoEntry> mVideos;

	//More
	private TextView mMore;

	//BR
	public static final String BUNDLE_UPDATE_DATA = "bundle_update_data";
	/**
	 * Receiver registered for the BUNDLE_UPDATE_DATA action string; it is set only once
	 * onFinishInflate has run.
	 */
	private MarkVideoUpdateBR mMarkVideoUpdateBR;

	private ContentCache mSoundClubModel;

	public LocalCardMarkVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalCardMarkVideo(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mSoundClubModel = ContentCache.getInstance();

		mVideos = new ArrayList<>();
		mListAdapter = new MarkVideoAdapter(getContext());
		mListAdapter.setData(mVideos);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(view.getContext(), VideoPlayActivity.class);
				// The position indexes mVideos directly; rows exist only for the first six
				// entries, so it stays in range.
				intent.putExtra("videoId", mVideos.get(position).id);
				intent.putExtra("isLoadFromFavPage", true);
				view.getContext().startActivity(intent);
			}
		});

		//More
		mMore = (TextView) findViewById(R.id.more);
		mMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), MoreMarkVideosActivity.class);
				getContext().startActivity(intent);
			}
		});

		//BR
		mMarkVideoUpdateBR = new MarkVideoUpdateBR();
		IntentFilter intentFilter = new IntentFilter(BUNDLE_UPDATE_DATA);
		getContext().registerReceiver(mMarkVideoUpdateBR, intentFilter);
	}

	/**
	 * Undoes what onFinishInflate set up: the loaders held by the adapter are released and the
	 * receiver is unregistered.
	 */
	@Override
	public void onDestroy() {
		if (mListAdapter != null) {
			mListAdapter.releaseLoaders();
		}

		if (mMarkVideoUpdateBR != null) {
			getContext().unregisterReceiver(mMarkVideoUpdateBR);
		}
	}

	/**
	 * Returns true when the card is shown. With null or empty favorites the card is hidden and
	 * mVideos keeps its old contents. Otherwise the list is replaced in place, so the adapter,
	 * which holds the same list, sees the new entries.
	 */
	public boolean bindData() {
		boolean isDisplay = false;
		List<VideoEntry> videos = mSoundClubModel.getFavoriteVideos();
		if (videos == null || videos.size() == 0) {
			setVisibility(GONE);
		} else {
			isDisplay = true;
			setVisibility(VISIBLE);
			mVideos.clear();
			mVideos.addAll(videos);
			mListAdapter.notifyDataSetChanged();
		}

		return isDisplay;
	}

	/**
	 * Runs bindData again whenever the update action arrives.
	 */
	class MarkVideoUpdateBR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(BUNDLE_UPDATE_DATA)) {
				bindData();
			}
		}
	}

	/**
	 * Maps each thumbnail view to the loader created for it, so recycled rows reuse that loader
	 * instead of initializing again.
	 */
	private static final class MarkVideoAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ThumbnailListener thumbnailListener;
		private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap = new HashMap<>();

		private List<VideoEntry> entries;

		public MarkVideoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			thumbnailListener = new ThumbnailListener();
		}

		public void setData(List<VideoEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Releases every loader initialized so far; the map itself is not cleared.
		 */
		public void releaseLoaders() {
			if (thumbnailViewToLoaderMap != null && thumbnailViewToLoaderMap.values() != null && thumbnailViewToLoaderMap.values().size() > 0) {
				for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
					loader.release();
				}
			}
		}

		@Override
		public int getCount() {
			// Only the first entries up to six are shown: ten favorites give six rows, three give
			// three.
			int count = entries == null ? 0 : entries.size();

			//Top 6
			if (count > 6) count = 6;
			return count;
		}

		@Override
		public VideoEntry getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoEntry entry = entries.get(position);
			View view;
			// 1) A new row: the video id goes into the tag, and onInitializationSuccess reads it
			// once the view's loader is ready.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_video_suggest, parent, false);
				YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
				thumbnail.setTag(entry.id);
				thumbnail.initialize(SoundStore.getApiKey(), thumbnailListener);
			} else {
				view = convertView;
				YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
				YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(thumbnail);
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

			TextView duration = (TextView) view.findViewById(R.id.duration);
			duration.setText(entry.duration);

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(entry.title);

			return view;
		}

		/**
		 * Shared by every row. Once a view initializes, its loader is stored, the view gets a
		 * placeholder, and the loader is asked for the id in the tag, which getView may have
		 * updated while initialization ran. Failures show the error drawable centred, and loaded
		 * images are cropped.
		 */
		private final class ThumbnailListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener {
			@Override
			public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
				loader.setOnThumbnailLoadedListener(this);
				thumbnailViewToLoaderMap.put(view, loader);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageResource(R.color.videoBg);
				loader.setVideo((String) view.getTag());
			}

			@Override
			public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageResource(R.drawable.ic_load_error_small);
			}

			@Override
			public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			@Override
			public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageResource(R.drawable.ic_load_error_small);
			}
		}
	}

}
