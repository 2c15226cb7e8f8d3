/*
 * Shows one online sound as a cover-flow page and lets the user download it into the local
 * library. bindView fills in the title, cover and status icons for an OnLineSound, fetching
 * missing images with Ion into the app's files directory. Taps on the cover, title or download
 * icon go through onClick, which either opens the player or starts loadSound. Download progress
 * and outcome reach the views as messages on DownloadHandler. completeDownloadSound turns a
 * finished download into a MixSound and registers it in the shared ContentCache, whose by-id map
 * is what marks a sound as downloaded throughout this class.
 */
package com.garneza.soundclub.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Views are looked up in onFinishInflate, so bindView and onClick may only run after this layout
 * has been inflated.
 */
public class CoverFlowPage extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = CoverFlowPage.class.getSimpleName();

	private TextView mTitle;
	private ImageView mCover;

	private ImageView mHeadSetIV;
	private ImageView mDownloadIV;
	private TextView mProgressTV;

    /**
     * The sound currently bound by bindView; the cover-download callback compares against it so a
     * late image is not drawn onto a page already rebound to another sound.
     */
    private OnLineSound mOnLineSound;
    /**
     * Shared cache; its by-id map of MixSound decides whether this page treats the sound as
     * downloaded.
     */
    private ContentCache mSoundClubModel;

	//download
	private Future<File> mDownloading;

	//handler
	private DownloadHandler mHandler;

    private Typeface tf;

	public CoverFlowPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The handler runs on the looper of the thread that inflates the view, so download
		// progress sent as messages is applied to the views on that thread.
		mHandler = new DownloadHandler(Looper.myLooper());

        //Model
        mSoundClubModel = ContentCache.getInstance();

        //typeface
		tf = Typeface.createFromAsset(getContext().getAssets(), "roboto-light.ttf");

        mTitle = (TextView) findViewById(R.id.title);
		mTitle.setOnClickListener(this);
		mTitle.setTypeface(tf);

        mDownloadIV = (ImageView) findViewById(R.id.download_icon);
		mDownloadIV.setOnClickListener(this);

		mHeadSetIV = (ImageView) findViewById(R.id.local_icon);

        mCover = (ImageView) findViewById(R.id.cover);
		mCover.setOnClickListener(this);

		mProgressTV = (TextView) findViewById(R.id.progressbar);
		mProgressTV.setTypeface(tf);
	}

	public void bindView(final OnLineSound onlineSound) {
		this.mOnLineSound = onlineSound;

		mTitle.setText(mOnLineSound.title.toUpperCase());
		// A local MixSound under the same id means the sound has already been downloaded.
		MixSound localSound = mSoundClubModel.getMixSoundById().get(mOnLineSound.id);
		boolean isDownload = localSound != null;

		//cover
		final String imagename = mOnLineSound.topcoversrc.substring(mOnLineSound.topcoversrc.lastIndexOf("/") + 1);
		// The cover file name is the last path segment of topcoversrc, e.g. "covers/rain.jpg"
		// gives "rain.jpg"; with no "/" the index is -1, so the whole string is used. Lookup order
		// is the in-memory bitmap, then the file on disk, then a network fetch that writes to that
		// same file.
		if (onlineSound.topcover != null) {
			mCover.setImageBitmap(onlineSound.topcover);
		} else {
			Bitmap bmp = SoundStore.loadCoverBitmap(getContext(), imagename);
			if (bmp != null) {
				onlineSound.topcover = bmp;
				mCover.setImageBitmap(onlineSound.topcover);
			} else {
				Ion.with(getContext())
						.load(onlineSound.topcoversrc)
						.write(new File(getContext().getFilesDir().getPath() + File.separator + imagename))
						.setCallback(new FutureCallback<File>() {
							@Override
							public void onCompleted(Exception e, File result) {
								// The fetched file is read back by the same file name. On failure
								// loadCoverBitmap's result is still assigned; it is shown only while
								// the card still shows this sound.
								onlineSound.topcover = SoundStore.loadCoverBitmap(getContext(), imagename);
								if (mOnLineSound == onlineSound) {
									mCover.setImageBitmap(onlineSound.topcover);
								}
							}
						});
			}
		}

		//图标
		final String iconName = mOnLineSound.thumb.substring(mOnLineSound.thumb.lastIndexOf("/") + 1);
		// The thumbnail follows the same naming rule. A missing file is only fetched here and no
		// view is updated when it arrives, so it is read from disk on a later bind or by
		// gotoSoundPlayActivity.
		Bitmap coverBitmap = SoundStore.loadCoverBitmap(mTitle.getContext(), iconName);
		if (coverBitmap == null) {
			final String filepath = mTitle.getContext().getFilesDir().getPath() + File.separator +iconName;
            Ion.with(mTitle.getContext())
                    .load(mOnLineSound.thumb)
                    .write(new File(filepath))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else if (isDownload && localSound.getCoverBitmap() == null) {
            // A downloaded sound with no cover bitmap yet gets the thumbnail, and its title
            // background color is derived from it only while that color is still 0.
            localSound.setCoverBitmap(coverBitmap);
            if (localSound.getTitlebgcolor() == 0) {
                SoundStore.applyPaletteColor(localSound);
            }
        }

        // Downloaded sounds show the headset icon; otherwise all three indicators stay hidden
        // until a cover tap reveals the download icon.
        if (isDownload) {
			mHeadSetIV.setVisibility(VISIBLE);
			mDownloadIV.setVisibility(GONE);
			mProgressTV.setVisibility(GONE);
        } else {
			mHeadSetIV.setVisibility(GONE);
			mDownloadIV.setVisibility(GONE);
			mProgressTV.setVisibility(GONE);
        }
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Cover tap: a downloaded sound opens the player; otherwise, unless a download is in
		// progress, the download icon is offered.
		if (viewId == R.id.cover) {
			if (mSoundClubModel.getMixSoundById().get(mOnLineSound.id) != null) {
				mHeadSetIV.setVisibility(VISIBLE);
				mDownloadIV.setVisibility(GONE);
				mProgressTV.setVisibility(GONE);
				gotoSoundPlayActivity(mOnLineSound);
			} else {
				if (mProgressTV.getVisibility() != VISIBLE) {
					mProgressTV.setVisibility(GONE);
					mHeadSetIV.setVisibility(GONE);
					mDownloadIV.setVisibility(VISIBLE);
				}
			}
		} else if ((viewId == R.id.download_icon || viewId == R.id.title)
				&& mSoundClubModel.getMixSoundById().get(mOnLineSound.id) == null && mProgressTV.getVisibility() != VISIBLE) {
			// A sound already downloaded, or still downloading, is not fetched again.
			mDownloadIV.setVisibility(GONE);
			mHeadSetIV.setVisibility(GONE);
			mProgressTV.setVisibility(VISIBLE);
			loadSound(mOnLineSound);
		}
	}

	/**
	 * Starts an Ion download of sound.src into the files directory; progress and outcome become
	 * DownloadHandler messages, and a successful file is registered by completeDownloadSound.
	 */
	private void loadSound(final OnLineSound sound) {
		// With no sound or no source URL nothing is started, and the card leaves the progress
		// text.
		if (sound == null || sound.src == null) {
			downloadFailed();
			return;
		}

		// completeDownloadSound rebuilds this same path from localsrcname to set the Sound's
		// source path.
		String filepath = mTitle.getContext().getFilesDir().getPath() + File.separator + sound.localsrcname;

		// The future is kept so the completion callback can tell a cancelled download from a
		// failed one.
		mDownloading = Ion.with(mTitle.getContext())
                .load(sound.src)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Without a known length there is no percentage to show.
                        if (total <= 0) {
                            return;
                        }
                        Message message = new Message();
                        message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS;
                        Bundle data = new Bundle();

                        // fixed locale so the decimal separator is always "."
                        NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.US);
                        numberFormat.setMinimumFractionDigits(2);
                        String result = numberFormat.format((float) downloaded / total);
                        // The percent text is cut before its decimal point and parsed. For
                        // example, 512 of 2048 bytes gives 0.25, formatted "25.00%", so progress
                        // is 25; 1234 of 10000 gives "12.34%" and 12, so the value is truncated.
                        int progress = Integer.valueOf(result.substring(0, result.lastIndexOf(".")));
                        data.putInt(DownloadHandler.BUNDLE_DOWNLOAD_PROGRESS, progress);

                        message.setData(data);
                        mHandler.sendMessage(message);
                    }
                })
                .write(new File(filepath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // A cancelled download skips the failure toast and goes to the else
                        // branch, where a null result is reported as a plain failure.
                        if (e != null && !mDownloading.isCancelled()) {
                            e.printStackTrace();
                            Message message = new Message();
                            message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                            mHandler.sendMessage(message);
                            Toast.makeText(mTitle.getContext(), sound.title + " download failed!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (result == null) {
                                Message message = new Message();
                                message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                                mHandler.sendMessage(message);
                            } else {
                                // Success first queues the 100% message, then
                                // completeDownloadSound hides the progress text and shows the
                                // headset icon.
                                Toast.makeText(mTitle.getContext(), sound.title + " download OK", Toast.LENGTH_SHORT).show();
                                Message message = new Message();
                                message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_OK;
                                mHandler.sendMessage(message);
                                completeDownloadSound(sound, result);
                            }
                        }
                    }
                });
	}

	/**
	 * Opens the player only if the sound's thumbnail file is already on disk; otherwise the tap
	 * does nothing. The id passed is the same id completeDownloadSound stores in the cache.
	 */
	private void gotoSoundPlayActivity(OnLineSound sound) {
		if (sound != null && sound.thumb != null && !sound.thumb.equals("")) {
			String iconName = sound.thumb.substring(sound.thumb.lastIndexOf("/") + 1);
			Bitmap coverBitmap = SoundStore.loadCoverBitmap(mTitle.getContext(), iconName);
			if (coverBitmap != null) {
				Intent intent = new Intent(mTitle.getContext(), SoundPlayActivity.class);
				intent.putExtra("MixSoundId", sound.id);
				intent.putExtra("MIXFLAG", false);
				mTitle.getContext().startActivity(intent);
			}
		}
	}

	private void updateDownloadProgress(int progress) {
		mProgressTV.setText(progress + "%");
	}

	/**
	 * Resets the progress text for the next attempt and hides both the progress text and the
	 * download icon.
	 */
	private void downloadFailed() {
		mProgressTV.setText("0%");
		mProgressTV.setVisibility(GONE);
		mDownloadIV.setVisibility(GONE);
	}

	/**
	 * The views are switched to the downloaded state before the null check, so even a null sound
	 * or file leaves the headset icon showing.
	 */
	private void completeDownloadSound(final OnLineSound sound, File result) {
		mProgressTV.setVisibility(GONE);
		mProgressTV.setText("0%");
		mDownloadIV.setVisibility(GONE);
		mHeadSetIV.setVisibility(VISIBLE);

		if (sound == null || result == null) {
			return;
		}

		String dirPath = mTitle.getContext().getFilesDir().getPath();
		String filepath = dirPath + File.separator + sound.localsrcname;

		//sound obj
		Sound soundobj = new Sound();
		// The cover path uses localimagename, while the bitmap attached below is read from the
		// thumbnail's file name.
		soundobj.setCategory(sound.category);
		soundobj.setCoverPath(dirPath + File.separator + sound.localimagename);
		soundobj.setSourcePath(filepath);
		soundobj.setTitle(sound.title);
		soundobj.setVolume(0.5f);
		// genarateId gives the Sound its own id; the wrapping MixSound is given the online id
		// instead.
		soundobj.genarateId();

		//Mix sound obj
		ArrayList<Sound> sounds = new ArrayList<>();
		sounds.add(soundobj);
		// A single-sound MixSound wraps the new Sound, and the online id replaces its own so
		// getMixSoundById().get(sound.id) finds it.
		MixSound mixsound = new MixSound(soundobj.getTitle(), false, soundobj.getCategory(), (byte) 0, sounds);

		mixsound.setId(sound.id);

		//加载缩略图
		final String iconName = sound.thumb.substring(sound.thumb.lastIndexOf("/") + 1);
		sound.image = SoundStore.loadCoverBitmap(getContext(), iconName);
		mixsound.setCoverBitmap(sound.image);
		if (mixsound.getTitlebgcolor() == 0) {
			SoundStore.applyPaletteColor(mixsound);
		}

		// The sound is added to three cache views: its category list (created on first use), the
		// front of the flat list, and the by-id map. The by-id entry is what switches later
		// bindView and onClick calls to the downloaded state.
		ArrayList<MixSound> localsounds = mSoundClubModel.getMixSoundsByCategory().get(sound.category);
		if (localsounds == null) {
			localsounds = new ArrayList<>();
			mSoundClubModel.getMixSoundsByCategory().put(sound.category, localsounds);
		}
		localsounds.add(mixsound);
		mSoundClubModel.getMixSounds().add(0, mixsound);
		mSoundClubModel.getMixSoundById().put(mixsound.getId(), mixsound);

		//save sounds
		SoundStore.saveSounds(mTitle.getContext(), mSoundClubModel.getMixSoundsByCategory());

		// broadcast sounds update
		mTitle.getContext().sendBroadcast(new Intent("soundsupdate"));
	}

	/**
	 * Inner, non-static handler so it can call the page's view-update methods; message codes 1 to
	 * 3 map to progress, success (shown as 100%) and failure, and other codes are ignored.
	 */
	class DownloadHandler extends Handler {
		public static final int MSG_DOWNLOAD_PROGRESS = 1;
		public static final int MSG_DOWNLOAD_PROGRESS_OK = 2;
		public static final int MSG_DOWNLOAD_PROGRESS_FAILED = 3;
		public static final String BUNDLE_DOWNLOAD_PROGRESS = "progress";

		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_DOWNLOAD_PROGRESS:
					int progress = msg.getData().getInt(BUNDLE_DOWNLOAD_PROGRESS);
					updateDownloadProgress(progress);
					break;
				case MSG_DOWNLOAD_PROGRESS_OK:
					updateDownloadProgress(100);
					break;
				case MSG_DOWNLOAD_PROGRESS_FAILED:
					downloadFailed();
					break;
				default:
					break;
			}
		}
	}
}
