/*
 * Shows one online sound as a list row with its title, cover, a local flag and an optional
 * download mask, and downloads its audio on request. onBindViewHolder stores the divider flag and
 * then onBindView resets the row, reads the local flag from the shared ContentCache and resolves
 * the cover from memory, disk or the network. The row and cover clicks either open the player for
 * a local sound or reveal the download mask. The download button calls loadSound, whose progress
 * and result reach the views only through DownloadHandler. On success, completeDownloadSound
 * registers a new MixSound in ContentCache, saves it and broadcasts "soundsupdate". Async
 * callbacks compare mOnLineSound with their own sound to tell whether the holder still shows that
 * row.
 */
package com.garneza.soundclub.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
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
import com.umeng.analytics.MobclickAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MoreSoundViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = MoreSoundViewHolder.class.getSimpleName();

    private RelativeLayout mLayout;
    private View mDivider;
    private TextView mTitle;
    private ImageView mDownloadBtn;
    private ImageView mCover;
    private ImageView mLocalFlagIV;

    private TextView mDownloadProgressTV;
    private RelativeLayout mDownloadLayout;
    private ImageView mDownloadCancelBtn;

    private OnLineSound mOnLineSound;
    /**
     * Set by onBindViewHolder just before onBindView reads it to hide the divider; calling
     * onBindView alone keeps the previous value.
     */
    private boolean isLastLine;

    /**
     * Shared singleton whose by-id map decides the local flag and whose maps and list receive each
     * finished download.
     */
    private ContentCache mSoundClubModel;

    /**
     * Pending audio download, set by loadSound; the cancel button cancels it, and the completion
     * callback checks it to tell a cancel from a failure.
     */
    private Future<File> mDownloading;

    private FirebaseAnalytics mFirebaseAnalytics;

    public MoreSoundViewHolder(View itemView) {
        super(itemView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(itemView.getContext());
        mSoundClubModel = ContentCache.getInstance();
        // mHandler is declared further down but assigned here; it is bound to the looper of the
        // thread that builds the holder, so download messages are handled on that thread.
        mHandler = new DownloadHandler(Looper.myLooper());

        mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        mDivider = itemView.findViewById(R.id.divider);
        mDownloadCancelBtn = (ImageView) itemView.findViewById(R.id.download_cancel);
        mLocalFlagIV = (ImageView) itemView.findViewById(R.id.local_icon);
        mDownloadLayout = (RelativeLayout) itemView.findViewById(R.id.download_mask_layout);

        mTitle = (TextView) itemView.findViewById(R.id.title);
        mDownloadProgressTV = (TextView) itemView.findViewById(R.id.download_progress);
        mDownloadBtn = (ImageView) itemView.findViewById(R.id.download_icon);
        mCover = (ImageView) itemView.findViewById(R.id.cover);

        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress text marks a running download, and taps are ignored
                // meanwhile; otherwise a visible local flag opens the player, and no flag reveals
                // the mask with its download button.
                if (mDownloadProgressTV.getVisibility() != View.VISIBLE) {
                    if (mLocalFlagIV.getVisibility() == View.VISIBLE) {
                        gotoSoundPlayActivity(mOnLineSound);
                    } else {
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Cover taps follow exactly the same rules as taps on the row.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadProgressTV.getVisibility() != View.VISIBLE) {
                    if (mLocalFlagIV.getVisibility() == View.VISIBLE) {
                        gotoSoundPlayActivity(mOnLineSound);
                    } else {
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Showing the progress text here puts the row into the downloading state that the two
        // click handlers above check.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadLayout.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.VISIBLE);
                loadSound(mOnLineSound);
            }
        });
        mDownloadCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cancel is only performed and logged while a download shows as running and
                // its future is still live; in every case the mask, button and text are hidden,
                // returning the row to idle.
                if (mDownloadProgressTV.getVisibility() == View.VISIBLE && mDownloading != null && !mDownloading.isCancelled()) {
                    mDownloading.cancel();
                    Bundle bundle = new Bundle();
                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.logEvent("download_cancel", bundle);
                    }
                    MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_cancel");
                }
                mDownloadLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.GONE);
            }
        });
    }

    /**
     * isLastLine has to be stored before onBindView runs, because onBindView reads it.
     */
    public synchronized void onBindViewHolder(OnLineSound onLineSound, boolean isLastLine) {
        this.isLastLine = isLastLine;
        onBindView(onLineSound);
    }
    /**
     * Holders are reused, so every view is first put back to its default before the state of this
     * sound is applied.
     */
    public void onBindView(final OnLineSound onLineSound) {

        mTitle.setText(onLineSound.title);
        mCover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mCover.setBackgroundColor(Color.LTGRAY);
        mCover.setImageResource(R.drawable.ic_online_default);

        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadProgressTV.setText("0%");
        mDownloadLayout.setVisibility(View.GONE);

        if (isLastLine) {
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
        }

        this.mOnLineSound = onLineSound;

        // A sound counts as downloaded when its online id is a key in the cache's by-id map, which
        // completeDownloadSound fills under the same id.
        boolean isDownloaded = mSoundClubModel.getMixSoundById().get(this.mOnLineSound.id) != null;
        if (isDownloaded) {
            mLocalFlagIV.setVisibility(View.VISIBLE);
        } else {
            mLocalFlagIV.setVisibility(View.GONE);
        }

        // Cover lookup order: the bitmap already kept on the sound, then a stored file named after
        // the last path segment of thumb, then a network fetch. A thumb ending in "/img/a.png"
        // gives "a.png"; a thumb without "/" is used whole, since lastIndexOf returns -1.
        if (onLineSound.image != null) {
            mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mCover.setImageBitmap(onLineSound.image);
        } else {

            final String imagename = onLineSound.thumb.substring(onLineSound.thumb.lastIndexOf("/") + 1);
            Bitmap b = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
            if (b != null) {
                // Keeping the bitmap on the sound lets later binds of it skip the disk read.
                onLineSound.image = b;
                mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mCover.setImageBitmap(onLineSound.image);
            } else {
                String localImagePath = mTitle.getContext().getFilesDir().getPath() + File.separator + imagename;
                // The fetched file is written under the same name that loadCoverBitmap reads, so
                // the callback can reload it from there.
                Ion.with(mTitle.getContext()).load(onLineSound.thumb).write(new File(localImagePath)).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            // The image goes to the sound it was fetched for, and is shown only if
                            // the holder was not rebound to another row before the fetch finished.
                            onLineSound.image = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
                            if (MoreSoundViewHolder.this.mOnLineSound == onLineSound) {
                                mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mCover.setImageBitmap(onLineSound.image);
                            }
                        }
                    }
                });
            }
        }
    }

    private DownloadHandler mHandler;

    /**
     * Carries download events to the views: a progress message holds a whole percent under
     * "progress", OK sets the text to 100%, and FAILED resets the row through downloadFailed.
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
            }
        }
    }

    /**
     * Only resets the row when there is no sound or no source URL. The file is saved in the files
     * directory under localsrcname, the same path later stored in the Sound.
     */
    private void loadSound(final OnLineSound onLineSound) {
        if (onLineSound == null || onLineSound.src == null) {
            downloadFailed();
            return;
        }
        // completeDownloadSound builds the Sound's source path from the same localsrcname, so the
        // registered sound points at this file.
        String localPath = mTitle.getContext().getFilesDir().getPath() + File.separator + onLineSound.localsrcname;
        Bundle bundle = new Bundle();
        bundle.putInt("download_start_category", onLineSound.category);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("download_start", bundle);
        }
        MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_start");

        // The future is kept so the cancel button can reach it; both callbacks post messages
        // instead of changing views themselves.
        mDownloading = Ion.with(mTitle.getContext()).load(onLineSound.src).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Without a known length there is no percentage to show.
                if (total <= 0) {
                    return;
                }
                Message msg = new Message();
                msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS;

                Bundle data = new Bundle();

                // the whole-number part of the formatted percentage is passed on
                NumberFormat format = NumberFormat.getPercentInstance(Locale.US);
                format.setMinimumFractionDigits(2);
                // The ratio is formatted as a US percent with at least two decimals, and the text
                // before the last "." is sent. For example, 512 of 2048 formats as "25.00%" and
                // yields 25.
                String progressInPercentage = format.format(downloaded * 1.0f / total);
                data.putInt(DownloadHandler.BUNDLE_DOWNLOAD_PROGRESS, Integer.valueOf(progressInPercentage.substring(0, progressInPercentage.lastIndexOf("."))));
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }).write(new File(localPath)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // A cancelled future skips this branch, with no toast; the check on result below
                // then decides whether the failed message is still sent.
                if (e != null && !mDownloading.isCancelled()) {
                    e.printStackTrace();

                    Message msg = new Message();
                    msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                    mHandler.sendMessage(msg);

                    Toast.makeText(mTitle.getContext(), onLineSound.title + " download failed!", Toast.LENGTH_SHORT).show();
                } else if (result == null) {
                    Message msg = new Message();
                    msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                    mHandler.sendMessage(msg);
                } else {
                    Toast.makeText(mTitle.getContext(), onLineSound.title + " download OK", Toast.LENGTH_SHORT).show();
                    Message msg = new Message();
                    msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_OK;
                    mHandler.sendMessage(msg);
                    completeDownloadSound(onLineSound, result);
                }
            }
        });

    }

    /**
     * The online id is passed as MixSoundId; it matches the id given to the MixSound in
     * completeDownloadSound, so the player can find the downloaded sound.
     */
    private void gotoSoundPlayActivity(OnLineSound onLineSound) {
        Intent intent = new Intent(mTitle.getContext(), SoundPlayActivity.class);
        intent.putExtra("MixSoundId", onLineSound.id);
        intent.putExtra("MIXFLAG", false);
        mTitle.getContext().startActivity(intent);
    }

    private void updateDownloadProgress(int progress) {
        mDownloadProgressTV.setText(progress + "%");
    }

    /**
     * Returns the row to idle but leaves the local flag and the download button as they are.
     */
    private void downloadFailed() {
        mDownloadProgressTV.setText("0%");
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * The UI is updated before the null check, so the row shows as local even if nothing is
     * registered; a holder rebound to another row meanwhile is left alone.
     */
    private void completeDownloadSound(final OnLineSound onLineSound, File downLoadedSrc) {
        // update ui
        if (this.mOnLineSound == onLineSound) {
            mDownloadProgressTV.setVisibility(View.GONE);
            mDownloadProgressTV.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
            mLocalFlagIV.setVisibility(View.VISIBLE);
        }

        if (onLineSound == null || downLoadedSrc == null)
            return;
        // add sound
        String localPath = mTitle.getContext().getFilesDir().getPath();
        // The same path loadSound wrote the audio to.
        String localSrcWithPath = localPath + File.separator + onLineSound.localsrcname;

        Sound sound = new Sound();
        sound.setCategory(onLineSound.category);
        sound.setCoverPath(localPath + File.separator + onLineSound.localimagename);
        sound.setSourcePath(localSrcWithPath);
        sound.setTitle(onLineSound.title);
        // The Sound starts at half volume and gets its own generated id, while the MixSound below
        // takes the online id so that the by-id lookup in onBindView finds it.
        sound.setVolume(0.5f);
        sound.genarateId();

        ArrayList<Sound> sounds = new ArrayList<Sound>();
        sounds.add(sound);

        // The single Sound is wrapped in a MixSound titled and categorised like the sound itself.
        MixSound ms = new MixSound(sound.getTitle(), false, sound.getCategory(), (byte) 0, sounds);
        ms.setId(onLineSound.id);
        ms.setCoverBitmap(onLineSound.image);

        // The category list is created and stored the first time a sound of that category is
        // downloaded.
        ArrayList<MixSound> mss = mSoundClubModel.getMixSoundsByCategory().get(onLineSound.category);
        if (mss == null) {
            mss = new ArrayList<MixSound>();
            mSoundClubModel.getMixSoundsByCategory().put(onLineSound.category, mss);
        }
        mss.add(ms);
        // The same MixSound goes to the front of the flat list, to the end of its category list
        // and into the by-id map; these three have to stay in step.
        mSoundClubModel.getMixSounds().add(0, ms);
        mSoundClubModel.getMixSoundById().put(ms.getId(), ms);

        // Only the by-category map is passed on to be saved.
        SoundStore.saveSounds(mTitle.getContext(), mSoundClubModel.getMixSoundsByCategory());

        // The "soundsupdate" broadcast tells other components that the cache has changed; the
        // analytics events come after it.
        mTitle.getContext().sendBroadcast(new Intent("soundsupdate"));

        Bundle bundle = new Bundle();
        bundle.putInt("download_success_category", ms.category);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("download_success", bundle);
        }
        MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_success");
    }
}
