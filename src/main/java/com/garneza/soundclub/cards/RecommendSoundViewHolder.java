/*
 * Binds one recommended online sound to a list row and runs its download. Binding fills the title
 * and a cover taken from memory, from a cached file or fetched by Ion. It marks the row as stored
 * when the shared cache already holds a mix sound with the same id. Clicks move the row through
 * idle, offer-download and downloading states, which are kept only as view visibility. Progress
 * and outcome come back through DownloadHandler, and a finished file becomes a MixSound that is
 * added to the cache, saved and broadcast.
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
import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RecommendSoundViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = RecommendSoundViewHolder.class.getSimpleName();

    private RelativeLayout mLayout;
    private ImageView mCover;
    private TextView mTitle;
    private ImageView mDownloadBtn;
    /**
     * Its visibility doubles as the "download running" flag that the click listeners read.
     */
    private TextView mDownloadProgressTV;
    private View mDivider;
    private RelativeLayout mDownloadLayout;
    private ImageView mDownloadCancelBtn;
    private OnLineSound mOnLineSound;
    private boolean isLastLine;
    /**
     * Its visibility doubles as the "stored locally" flag that the click listeners read.
     */
    private ImageView mLocalFlagIV;
    /**
     * Shared singleton cache: onBindView reads it to find stored sounds and completeDownloadSound
     * writes new ones into it.
     */
    private ContentCache mSoundClubModel = ContentCache.getInstance();
    /**
     * Only the latest download is kept here, so the cancel button and the completion callback act
     * on the one started last.
     */
    private Future<File> mDownloading;

    /**
     * Bound to the looper of the thread that builds the holder, so progress from Ion's worker
     * thread is applied to the views on that thread.
     */
    private DownloadHandler mHandler = new DownloadHandler(Looper.myLooper());

    public RecommendSoundViewHolder(View itemView) {
        super(itemView);
        mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        mDivider = itemView.findViewById(R.id.divider);
        mDownloadCancelBtn = (ImageView) itemView.findViewById(R.id.download_cancel);
        mLocalFlagIV = (ImageView) itemView.findViewById(R.id.local_icon);
        mDownloadLayout = (RelativeLayout) itemView.findViewById(R.id.download_mask_layout);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mDownloadProgressTV = (TextView) itemView.findViewById(R.id.download_progress);
        mDownloadBtn = (ImageView) itemView.findViewById(R.id.download_icon);
        mCover = (ImageView) itemView.findViewById(R.id.cover);
        // While no download runs, a stored row opens the player and any other row reveals the mask
        // with its download button; during a download a tap does nothing.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadProgressTV.getVisibility() != View.VISIBLE) {
                    boolean soundLoaded = mLocalFlagIV.getVisibility() == View.VISIBLE;
                    if (soundLoaded) {
                        gotoSoundPlayActivity(mOnLineSound);
                    } else {
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Same behaviour as the row itself, so a tap on the cover also opens the sound or offers
        // the download.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadProgressTV.getVisibility() != View.VISIBLE) {
                    boolean soundLoaded = mLocalFlagIV.getVisibility() == View.VISIBLE;
                    if (soundLoaded) {
                        gotoSoundPlayActivity(mOnLineSound);
                    } else {
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Enters the downloading state before starting, so taps on the row or cover are ignored
        // while it runs.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadLayout.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.VISIBLE);
                loadSound(mOnLineSound);
            }
        });
        // Hides every download view at once, whether or not there was a running download to
        // cancel.
        mDownloadCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadProgressTV.getVisibility() == View.VISIBLE) {// 下载中
                    if (mDownloading != null && !mDownloading.isCancelled()) {
                        mDownloading.cancel();
                    }
                }
                mDownloadLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the last-row flag first because onBindView reads it to hide the divider under the
     * final row.
     */
    public synchronized void onBindViewHolder(OnLineSound onLineSound, boolean isLastLine) {
        this.isLastLine = isLastLine;
        onBindView(onLineSound);
    }

    public void onBindView(final OnLineSound onLineSound) {
        mTitle.setText(onLineSound.title);
        // Resets the cover and the download views first, so a recycled row shows neither the
        // previous sound's cover nor its progress.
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
        // The sound counts as stored when the cache has a mix sound under the same id; that object
        // also receives the cover below.
        MixSound sound = mSoundClubModel.getMixSoundById().get(onLineSound.id);
        boolean soundLoaded = sound != null;
        if (soundLoaded) {
            mLocalFlagIV.setVisibility(View.VISIBLE);
        } else {
            mLocalFlagIV.setVisibility(View.GONE);
        }
        // load image
        if (onLineSound.image != null) {
            mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mCover.setImageBitmap(onLineSound.image);
            if (soundLoaded) {
                sound.setCoverBitmap(onLineSound.image);
                // A title background colour of zero makes SoundStore derive one from the cover's
                // palette.
                if (sound.getTitlebgcolor() == 0) {
                    SoundStore.applyPaletteColor(sound);
                }
            }
        } else {
            // Uses the last path segment of the thumb as the file name, e.g. "img/covers/a.png"
            // gives "a.png"; with no slash lastIndexOf returns -1 and the whole string is kept.
            final String imagename = onLineSound.thumb.substring(onLineSound.thumb.lastIndexOf("/") + 1);
            Bitmap cachedImage = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
            if (cachedImage != null) {
                // Keeps the bitmap on the online sound, so later binds take the first branch
                // without reading the file again.
                onLineSound.image = cachedImage;
                mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mCover.setImageBitmap(onLineSound.image);
                if (soundLoaded) {
                    sound.setCoverBitmap(onLineSound.image);
                    if (sound.getTitlebgcolor() == 0) {
                        SoundStore.applyPaletteColor(sound);
                    }
                }
            } else {
                // Writes the thumb under the same name loadCoverBitmap reads, so the next bind
                // finds it in the cached branch.
                String localpath = mTitle.getContext().getFilesDir().getPath() + File.separator + imagename;
                // Fetches the thumb into the files directory; the callback gives it to the sound it
                // was fetched for, and shows it only if the row was not rebound meanwhile.
                Ion.with(mTitle.getContext()).load(onLineSound.thumb).write(new File(localpath))
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    onLineSound.image = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
                                    if (RecommendSoundViewHolder.this.mOnLineSound == onLineSound) {
                                        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        mCover.setImageBitmap(onLineSound.image);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Downloads the source into the files directory under localsrcname, keeping the future in
     * mDownloading and reporting progress and outcome through the handler.
     */
    private void loadSound(final OnLineSound onLineSound) {
        // A missing sound or one without a source URL only resets the row.
        if (onLineSound == null || onLineSound.src == null) {
            downloadFailed();
            return;
        }
        String localpath = mTitle.getContext().getFilesDir().getPath() + File.separator + onLineSound.localsrcname;
        // Rejects a local name that resolves outside the files directory, such as one starting
        // with "../"; the row is reset and nothing is fetched.
        if (!isInsideDir(mTitle.getContext().getFilesDir(), new File(localpath))) {
            downloadFailed();
            return;
        }
        mDownloading = Ion.with(mTitle.getContext()).load(onLineSound.src).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Runs off the main thread, so the value goes through the handler instead of
                // touching views. Without a known length there is no percentage to show.
                if (total <= 0) {
                    return;
                }
                Message message = new Message();
                message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS;
                Bundle data = new Bundle();
                final NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
                nf.setMinimumFractionDigits(2);
                // Formats in US style with two decimals and keeps the integer part, e.g. 512 of
                // 2048 gives "25.00%" and then 25.
                String p = nf.format((float) downloaded / total);
                data.putInt(DownloadHandler.BUNDLE_DOWNLOAD_PROGRESS, Integer.valueOf(p.substring(0, p.lastIndexOf("."))));
                message.setData(data);
                mHandler.sendMessage(message);
            }
        }).write(new File(localpath)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                // An error is reported with a toast only if the download was not cancelled; a
                // cancelled one falls through to the next branch and, when no file came back,
                // resets the row without a toast.
                if (e != null && !mDownloading.isCancelled()) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                    mHandler.sendMessage(message);
                    Toast.makeText(mTitle.getContext(), onLineSound.title + " download failed!", Toast.LENGTH_SHORT).show();
                } else if (file == null) {// error or cancelled
                    Message message = new Message();
                    message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                    mHandler.sendMessage(message);
                } else { //ok
                    // On success the handler first shows 100%, then the file is registered as a
                    // sound.
                    Toast.makeText(mTitle.getContext(), onLineSound.title + " download OK", Toast.LENGTH_SHORT).show();
                    Message message = new Message();
                    message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_OK;
                    mHandler.sendMessage(message);
                    completeDownloadSound(onLineSound, file);
                }

            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a separator to the
     * base so a sibling is not taken for a child, e.g. base "/data/files/" rejects
     * "/data/files2/a". A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the player for this sound's id with MIXFLAG false, while SoundViewHolder sets it true
     * only for mix-category items.
     */
    private void gotoSoundPlayActivity(OnLineSound sound) {
        Intent intent = new Intent(mTitle.getContext(), SoundPlayActivity.class);
        intent.putExtra("MixSoundId", sound.id);
        intent.putExtra("MIXFLAG", false);
        mTitle.getContext().startActivity(intent);
    }

    /**
     * Inner class, so it can call the holder's view methods; messages carry at most the percent,
     * and OK only shows 100% because completeDownloadSound hides the views itself.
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
                case MSG_DOWNLOAD_PROGRESS_FAILED:
                    downloadFailed();
                    break;
                case MSG_DOWNLOAD_PROGRESS_OK:
                    updateDownloadProgress(100);
                    break;
                default:
                    break;
            }
        }

    }

    private void updateDownloadProgress(int percent) {
        mDownloadProgressTV.setText(percent + "%");
    }

    /**
     * Returns the row to idle by resetting the text and hiding progress and mask; the download
     * button is not touched.
     */
    private void downloadFailed() {
        mDownloadProgressTV.setText("0%");
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the download views, marks the row as stored unless it was rebound to another sound
     * meanwhile, then adds the sound to the model.
     */
    private void completeDownloadSound(OnLineSound sound, File file) {
        if (mOnLineSound == sound) {
            mDownloadProgressTV.setVisibility(View.GONE);
            mDownloadProgressTV.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
            mLocalFlagIV.setVisibility(View.VISIBLE);
        }
        // The model update runs even when the row now shows another sound, since it depends only
        // on the sound and file passed in.
        if (sound != null && file != null) {
            String pathPrefix = mTitle.getContext().getFilesDir().getPath();
            String localsrc = pathPrefix + File.separator + sound.localsrcname;
            // The stored sound is a single Sound at half volume, wrapped in a one-item MixSound
            // that takes the online id, cover bitmap and title colour.
            Sound newSound = new Sound();
            newSound.setCategory(sound.category);
            newSound.setCoverPath(pathPrefix + File.separator + sound.localimagename);
            newSound.setSourcePath(localsrc);
            newSound.setTitle(sound.title);
            newSound.setVolume(0.5f);
            newSound.genarateId();
            ArrayList<Sound> sounds = new ArrayList<Sound>();
            sounds.add(newSound);
            MixSound mixSound = new MixSound(newSound.getTitle(),
                    false, newSound.getCategory(), (byte) 0, sounds);
            mixSound.setId(sound.id);
            mixSound.setCoverBitmap(sound.image);
            mixSound.setTitlebgcolor(sound.titlecolor);

            // Creates the category list on first use, then adds the mix sound to its category, to
            // the front of the full list and to the id map that onBindView checks for the stored
            // flag.
            ArrayList<MixSound> categorySounds = mSoundClubModel.getMixSoundsByCategory().get(sound.category);
            if (categorySounds == null) {
                categorySounds = new ArrayList<MixSound>();
                mSoundClubModel.getMixSoundsByCategory().put(sound.category, categorySounds);
            }
            categorySounds.add(mixSound);
            mSoundClubModel.getMixSounds().add(0, mixSound);
            mSoundClubModel.getMixSoundById().put(mixSound.getId(), mixSound);
            // Saves the category map only once all three collections hold the new sound, then
            // sends the "soundsupdate" broadcast.
            SoundStore.saveSounds(mTitle.getContext(), mSoundClubModel.getMixSoundsByCategory());
            mTitle.getContext().sendBroadcast(new Intent("soundsupdate"));
        }
    }

}
