/*
 * Binds one online sound to a list card and drives its download. onBindView fills in the title,
 * the local flag and the cover, taking the cover bitmap from the item, from a file in the app
 * files dir, or from Ion. Tapping the cover of a sound that is not local shows a download mask.
 * The download button calls loadSound, whose Ion progress and result callbacks post messages to
 * DownloadHandler, which updates the percentage or resets the card. On success,
 * completeDownloadSound adds the file as a MixSound to the shared ContentCache maps, saves them
 * and sends a "soundsupdate" broadcast.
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
import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;
import com.umeng.analytics.MobclickAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The card keeps its state in view visibility: a visible progress text means a download is
 * running, and a visible local icon means the sound is in the cache's by-id map.
 */
public class MainOpSoundViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = MainOpSoundViewHolder.class.getSimpleName();
    private ImageView mCover;
    private TextView mTitle;
    private ImageView mDownloadBtn;
    /**
     * The item currently bound; async callbacks compare it by reference to tell whether the holder
     * was rebound to another item meanwhile.
     */
    private OnLineSound mOnLineSound;
    private ImageView mLocalFlagIV;
    private TextView mDownloadProgressTV;
    private RelativeLayout mDownloadLayout;
    /**
     * Built on the looper of the thread that creates the holder, so messages from the Ion
     * callbacks change the views on that thread.
     */
    private DownloadHandler mHandler;
    /**
     * The running sound download, kept so the cancel button can cancel it and the result callback
     * can tell a cancel from a real failure.
     */
    private Future<File> mDownloading;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView mDownloadCancelBtn;
    /**
     * Shared singleton cache; an id present in its by-id map makes the card count as downloaded.
     */
    private ContentCache mSoundClubModel;

    public MainOpSoundViewHolder(View itemView) {
        super(itemView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(itemView.getContext());
        mSoundClubModel = ContentCache.getInstance();
        mHandler = new DownloadHandler(Looper.myLooper());
        mDownloadCancelBtn = (ImageView) itemView.findViewById(R.id.download_cancel);
        mLocalFlagIV = (ImageView) itemView.findViewById(R.id.local_icon);
        mDownloadLayout = (RelativeLayout) itemView.findViewById(R.id.download_mask_layout);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mDownloadProgressTV = (TextView) itemView.findViewById(R.id.download_progress);
        mDownloadBtn = (ImageView) itemView.findViewById(R.id.download_icon);
        mCover = (ImageView) itemView.findViewById(R.id.cover);
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cover taps are ignored while a download shows progress.
                if (mDownloadProgressTV.getVisibility() != View.VISIBLE) {
                    boolean downloaded = mLocalFlagIV.getVisibility() == View.VISIBLE;
                    if (downloaded) {
                        gotoSoundPlayActivity(mOnLineSound);
                    } else {
                        // A sound that is not local only reveals the mask with its download
                        // button; nothing starts until that button is tapped.
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress text replaces the button before the download starts, which also
                // makes cover taps do nothing until the card is reset.
                mDownloadLayout.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.VISIBLE);
                loadSound(mOnLineSound);
            }
        });
        mDownloadCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a download that shows progress and is not already cancelled gets cancelled;
                // its completion callback then skips the failure toast.
                if (mDownloadProgressTV.getVisibility() == View.VISIBLE && null != mDownloading && !mDownloading.isCancelled()) {
                    mDownloading.cancel();
                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.logEvent("download_cancel", new Bundle());
                    }
                    MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_cancel");
                }
                // The mask is hidden whether or not anything was cancelled, so this button also
                // just dismisses the offer to download.
                mDownloadLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Adapter entry point; it only delegates to onBindView.
     */
    public synchronized void onBindViewHolder(OnLineSound onLineSound) {

        onBindView(onLineSound);

    }

    /**
     * Every view is reset first because the holder is reused across items. onLineSound is final so
     * the thumbnail callback can check it against mOnLineSound later.
     */
    public void onBindView(final OnLineSound onLineSound) {
        mTitle.setText(onLineSound.title);
        mCover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mCover.setBackgroundColor(Color.LTGRAY);
        mCover.setImageResource(R.drawable.ic_online_default);
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadProgressTV.setText("0%");
        mDownloadLayout.setVisibility(View.GONE);
        mOnLineSound = onLineSound;
        MixSound localSound = mSoundClubModel.getMixSoundById().get(mOnLineSound.id);
        boolean localSoundExists = localSound != null;
        if (localSoundExists) {
            mLocalFlagIV.setVisibility(View.VISIBLE);
        } else {
            mLocalFlagIV.setVisibility(View.GONE);
        }


        // The cover comes from the first source found: the bitmap already on the item, then a file
        // in the files dir named after the thumb's last path segment, then a network fetch into
        // that file.
        if (onLineSound.image != null) {
            mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mCover.setImageBitmap(onLineSound.image);
            // The cached MixSound gets the cover too, and its title color is derived from the
            // image when none is set (0).
            if (localSoundExists) {
                localSound.setCoverBitmap(onLineSound.image);
                if (localSound.getTitlebgcolor() == 0) {
                    SoundStore.applyPaletteColor(localSound);
                }
            }
        } else {
            // A thumb ending in /img/a.jpg gives imagename "a.jpg"; a thumb with no slash is used
            // whole, since lastIndexOf returns -1 and the substring starts at 0.
            final String imagename = mOnLineSound.thumb.substring(mOnLineSound.thumb.lastIndexOf("/") + 1);
            Bitmap coverBitmap = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
            if (coverBitmap != null) {
                // The decoded bitmap is stored on the item so later binds skip the file read.
                mOnLineSound.image = coverBitmap;
                mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mCover.setImageBitmap(mOnLineSound.image);
                if (localSoundExists) {
                    localSound.setCoverBitmap(onLineSound.image);
                    if (localSound.getTitlebgcolor() == 0) {
                        SoundStore.applyPaletteColor(localSound);
                    }
                }
            } else {
                String coverbitmappath = mTitle.getContext().getFilesDir().getPath() + File.separator + imagename;
                // A name that resolves outside the files dir, such as "..", skips the fetch and
                // leaves the default cover.
                if (!isInsideDir(mTitle.getContext().getFilesDir(), new File(coverbitmappath))) {
                    return;
                }
                // The thumbnail is written straight to the file and then decoded from that file in
                // the callback.
                Ion.with(mTitle.getContext()).load(mOnLineSound.thumb).write(new File(coverbitmappath)).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            // The image goes to the item it was fetched for, and is shown only if
                            // the holder was not rebound to another item before the fetch finished.
                            onLineSound.image = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
                            if (mOnLineSound == onLineSound) {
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
     * Starts the download into the files dir under localsrcname. Progress and the download result
     * are posted to mHandler; a missing sound or source URL resets the card directly.
     */
    private void loadSound(final OnLineSound onLineSound) {
        if (onLineSound == null || onLineSound.src == null) {
            downloadFailed();
            return;
        }
        if (mFirebaseAnalytics != null) {
            Bundle downloadBundle = new Bundle();
            downloadBundle.putInt("download_start_category", onLineSound.category);
            mFirebaseAnalytics.logEvent("download_start", downloadBundle);
        }
        MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_start");
        // The target is the files dir plus localsrcname, the same path completeDownloadSound
        // records as the sound's source.
        String downloadpath = mTitle.getContext().getFilesDir().getPath() + File.separator + onLineSound.localsrcname;
        // A name that resolves outside the files dir fails through the handler, so the card resets
        // like any other failed download.
        if (!isInsideDir(mTitle.getContext().getFilesDir(), new File(downloadpath))) {
            Message failMsg = new Message();
            failMsg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
            mHandler.sendMessage(failMsg);
            return;
        }
        // The future is stored so the cancel button and the completion check can reach it.
        mDownloading = Ion.with(mTitle.getContext()).load(onLineSound.src).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Without a known length there is no percentage to show.
                if (total <= 0) {
                    return;
                }
                Message msg = new Message();
                msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS;
                Bundle bd = new Bundle();
                // fixed locale so the decimal separator is always "."
                NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.US);
                numberFormat.setMinimumFractionDigits(2);
                // For example, 1234 of 10000 bytes gives 0.1234, formatted as "12.34%". Cutting at
                // the last "." leaves "12", which parses to 12. A full download gives "100.00%"
                // and so 100.
                String result = numberFormat.format((float) downloaded / total);
                result = result.substring(0, result.lastIndexOf("."));
                bd.putInt(DownloadHandler.BUNDLE_DOWNLOAD_PROGRESS, Integer.valueOf(result));
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }
        }).write(new File(downloadpath)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // A cancelled download skips this branch, so no toast is shown; its null result
                // then resets the card through the branch below.
                if (e != null && !mDownloading.isCancelled()) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                    mHandler.sendMessage(msg);
                    Toast.makeText(mTitle.getContext(), onLineSound.title + " download failed!", Toast.LENGTH_SHORT).show();
                } else {
                    // A cancel, or a result with no file, resets the card through the failure
                    // message.
                    if (null == result) {
                        Message msg = new Message();
                        msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                        mHandler.sendMessage(msg);
                    } else {

                        Toast.makeText(mTitle.getContext(), onLineSound.title + " download OK", Toast.LENGTH_SHORT).show();
                        Message msg = new Message();
                        msg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_OK;
                        mHandler.sendMessage(msg);
                        // Registers the file in the cache and marks the card local, unless the
                        // holder now shows another item.
                        completeDownloadSound(onLineSound, result);
                    }
                }
            }
        });
    }

    /**
     * Opens the player with the item's id as MixSoundId, plus fixed SendFrom and MIXFLAG extras; a
     * null sound does nothing.
     */
    private void gotoSoundPlayActivity(OnLineSound sound) {
        if (sound == null) {
            return;
        }
        Intent intent = new Intent(mTitle.getContext(), SoundPlayActivity.class);
        intent.putExtra("MixSoundId", sound.id);
        intent.putExtra("SendFrom", 16);
        intent.putExtra("MIXFLAG", false);
        mTitle.getContext().startActivity(intent);
    }

    /**
     * A non-static inner class, so its messages can reach the holder's views; it runs on the
     * looper passed to its constructor.
     */
    class DownloadHandler extends Handler {
        public static final String BUNDLE_DOWNLOAD_PROGRESS = "progress";
        public static final int MSG_DOWNLOAD_PROGRESS = 1;
        public static final int MSG_DOWNLOAD_PROGRESS_OK = 2;
        public static final int MSG_DOWNLOAD_PROGRESS_FAILED = 3;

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
                    // Success always shows 100%, whatever the last progress value was.
                    updateDownloadProgress(100);
                    break;
                case MSG_DOWNLOAD_PROGRESS_FAILED:
                    downloadFailed();
                    break;
            }
        }
    }

    private void updateDownloadProgress(int value) {
        mDownloadProgressTV.setText(value + "%");
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator stops a sibling such as "files2" from matching "files", and the directory
     * itself also fails. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the card to its idle look: mask and progress text hidden, and the text set back to
     * 0%.
     */
    private void downloadFailed() {
        mDownloadProgressTV.setText("0%");
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * Marks the card as local, unless it was rebound to another item meanwhile, then registers the
     * file as a one-track MixSound unless that id is already cached. Nothing is registered or saved
     * for a duplicate.
     */
    private void completeDownloadSound(OnLineSound onLineSound, File soundFile) {
        if (mOnLineSound == onLineSound) {
            mDownloadProgressTV.setVisibility(View.GONE);
            mDownloadProgressTV.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
            mLocalFlagIV.setVisibility(View.VISIBLE);
        }
        if (onLineSound == null || soundFile == null) {
            return;
        }
        boolean soundExists = mSoundClubModel.getMixSoundById().get(onLineSound.id) != null;
        if (soundExists) {
            return;
        }
        final String root = mTitle.getContext().getFilesDir().getPath();
        String soundSourcepath = root + File.separator + onLineSound.localsrcname;
        Sound sound = new Sound();
        sound.setCategory(onLineSound.category);
        sound.setCoverPath(root + File.separator + onLineSound.localimagename);
        sound.setSourcePath(soundSourcepath);
        sound.setTitle(onLineSound.title);
        sound.setVolume(0.5f);
        sound.genarateId();
        ArrayList<Sound> lst = new ArrayList<>();
        lst.add(sound);
        // The single track is wrapped as a MixSound, and its id is then replaced with the online
        // id so that onBindView's by-id lookup finds it.
        MixSound local = new MixSound(sound.getTitle(), false, sound.getCategory(), (byte) 0, lst);
        local.setId(onLineSound.id);
        local.setCoverBitmap(onLineSound.image);
        local.setTitlebgcolor(onLineSound.titlecolor);
        // A category list is created and stored the first time that category gets a sound.
        ArrayList<MixSound> soundlist = mSoundClubModel.getMixSoundsByCategory().get(onLineSound.category);
        if (soundlist == null) {
            soundlist = new ArrayList<>();
            mSoundClubModel.getMixSoundsByCategory().put(onLineSound.category, soundlist);
        }
        soundlist.add(local);
        // The new download goes to the front of the flat list but to the end of its category list.
        mSoundClubModel.getMixSounds().add(0, local);
        mSoundClubModel.getMixSoundById().put(local.getId(), local);
        // Only the by-category map is saved; the change is then announced with a "soundsupdate"
        // broadcast.
        SoundStore.saveSounds(mTitle.getContext(), mSoundClubModel.getMixSoundsByCategory());
        mTitle.getContext().sendBroadcast(new Intent("soundsupdate"));
        if (mFirebaseAnalytics != null) {
            Bundle downloadBundle = new Bundle();
            downloadBundle.putInt("download_success_category", local.category);
            mFirebaseAnalytics.logEvent("download_success", downloadBundle);
        }
        MobclickAgent.onEvent(mDownloadProgressTV.getContext(), "download_success");
    }

}
