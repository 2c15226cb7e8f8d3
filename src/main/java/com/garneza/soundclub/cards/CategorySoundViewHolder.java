/*
 * Shows one online sound with its title, its cover and a flag that marks it as already stored
 * locally. Tapping the cover either opens the player or reveals a download button. Ion writes the
 * download into the app files directory, and progress is posted through a Handler on the looper of
 * the thread that built the holder. On success the sound becomes a MixSound in the shared
 * ContentCache, is saved, and a "soundsupdate" broadcast goes out. mOnLineSound is the sound
 * currently bound, and async callbacks compare against it so they do not touch a holder that has
 * been rebound to another sound.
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

public class CategorySoundViewHolder extends RecyclerView.ViewHolder{

    private static final String TAG = CategorySoundViewHolder.class.getSimpleName();

    private TextView mTitle;
    private ImageView mCover;
    private ImageView mCoverLoading;
    private TextView mDownloadProgressTV;
    private RelativeLayout mDownloadLayout;
    private ImageView mLocalFlagIV;
    /**
     * Receives progress, success and failure messages so that view changes happen on the looper
     * thread rather than in Ion callbacks.
     */
    private DownloadHandler mHandler;
    private ImageView mDownloadCancelBtn;
    private ImageView mDownloadBtn;

    /**
     * The sound currently bound; click handlers act on it and async callbacks test identity
     * against it.
     */
    private OnLineSound mOnLineSound;
    /**
     * The running download, kept so the cancel button can stop it and the completion callback can
     * tell a cancel from an error.
     */
    private Future<File> mDownloading;
    /**
     * Shared in-memory store of local mix sounds, by id and by category.
     */
    private ContentCache mSoundClubModel;
    private FirebaseAnalytics mFirebaseAnalytics;

    public CategorySoundViewHolder(View itemView) {
        super(itemView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(itemView.getContext());
        mSoundClubModel = ContentCache.getInstance();
        //create message queue for updating download progress
        mHandler = new DownloadHandler(Looper.myLooper());

        mDownloadCancelBtn = (ImageView)itemView.findViewById(R.id.download_cancel);
        mLocalFlagIV = (ImageView)itemView.findViewById(R.id.local_icon);
        mDownloadLayout = (RelativeLayout)itemView.findViewById(R.id.download_mask_layout);
        mTitle = (TextView)itemView.findViewById(R.id.title);
        mDownloadProgressTV = (TextView)itemView.findViewById(R.id.download_progress);
        mDownloadBtn = (ImageView)itemView.findViewById(R.id.download_icon);
        mCover = (ImageView)itemView.findViewById(R.id.cover);
        mCoverLoading = (ImageView)itemView.findViewById(R.id.cover_loading);
        // The cover click does nothing while progress is showing; otherwise the local flag decides
        // between playing and offering a download.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDownloadProgressTV.getVisibility() != View.VISIBLE){
                    // The flag's visibility serves as the "already downloaded" state, set by
                    // onBindView and by completeDownloadSound.
                    boolean isLocalHasSound = (mLocalFlagIV.getVisibility() == View.VISIBLE);
                    if(isLocalHasSound){
                        gotoSoundPlayActivity(mOnLineSound);
                    }else {
                        //show download button
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mDownloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Swaps the download button for the progress text, then starts the download for whatever
        // sound is bound at the moment of the click.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show progress indicator
                mDownloadLayout.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.VISIBLE);
                loadSound(mOnLineSound);
            }
        });

        // The download is only cancelled when progress is visible and a live future exists, but
        // the overlay is hidden in every case, so the button also dismisses an offered download.
        mDownloadCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDownloadProgressTV.getVisibility() == View.VISIBLE && mDownloading != null && !mDownloading.isCancelled()){
                    mDownloading.cancel();
                    if(mFirebaseAnalytics != null){
                        mFirebaseAnalytics.logEvent("download_cancel", new Bundle());
                    }
                    MobclickAgent.onEvent(mDownloadProgressTV.getContext(),"download_cancel");
                }
                mDownloadLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.GONE);
                mDownloadProgressTV.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Synchronized entry point used by the adapter; the binding work is done in onBindView.
     */
    public synchronized void onBindViewHolder(OnLineSound onLineSound){
       onBindView(onLineSound);
    }

    /**
     * Holders are reused, so the overlay and progress text are reset first. The cover is then
     * looked for in order: the bitmap cached on the sound, the file on disk named after the last
     * segment of thumb, and finally a network fetch into the files directory.
     */
    public void onBindView(final OnLineSound onLineSound){
        mTitle.setText(onLineSound.title);
        mCoverLoading.setBackgroundColor(Color.LTGRAY);
        mCoverLoading.setVisibility(View.VISIBLE);
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadProgressTV.setText("0%");
        mDownloadLayout.setVisibility(View.GONE);

        this.mOnLineSound = onLineSound;
        // A MixSound exists for this id only if the sound was downloaded before, either from an
        // earlier run or from completeDownloadSound.
        MixSound mixSound = mSoundClubModel.getMixSoundById().get(mOnLineSound.id);
        boolean isLocalHasSound = (mixSound != null);
        if(isLocalHasSound){
            mLocalFlagIV.setVisibility(View.VISIBLE);
        }else {
            mLocalFlagIV.setVisibility(View.GONE);
        }
        if(onLineSound.image != null){
            mCover.setImageBitmap(onLineSound.image);
            mCoverLoading.setVisibility(View.GONE);
            //刷新本地已下载的音频背景色和封面
            if(isLocalHasSound){
                mixSound.setCoverBitmap(onLineSound.image);
                // A title background colour of 0 counts as unset, so the palette colour is only
                // worked out once.
                if (mixSound.getTitlebgcolor() == 0) {
                    SoundStore.applyPaletteColor(mixSound);
                }
            }
        }else {
            // For a thumb of "a/b/c.jpg" this gives "c.jpg"; with no slash, lastIndexOf returns -1
            // and the whole string is used. thumb must be non-null when image is null.
            final String imagename = onLineSound.thumb.substring(onLineSound.thumb.lastIndexOf("/") + 1);
            Bitmap cover = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
            if (cover != null) {
                onLineSound.image = cover;
                mCover.setImageBitmap(onLineSound.image);
                mCoverLoading.setVisibility(View.GONE);

                if(isLocalHasSound){
                    mixSound.setCoverBitmap(onLineSound.image);
                    if (mixSound.getTitlebgcolor() == 0) {
                        SoundStore.applyPaletteColor(mixSound);
                    }
                }
            }else {
                String localPath = mTitle.getContext().getFilesDir().getPath() + File.separator +  imagename;
                // The fetched file is saved under the same name the disk lookup above uses, so a
                // later bind finds it without going to the network.
                Ion.with(mTitle.getContext()).load(onLineSound.thumb).write(new File(localPath)).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            // The image goes to the sound it was fetched for, and is shown only
                            // if the holder was not rebound to another sound in the meantime.
                            onLineSound.image = SoundStore.loadCoverBitmap(mTitle.getContext(), imagename);
                            if (mOnLineSound == onLineSound) {
                                mCover.setImageBitmap(onLineSound.image);
                                mCoverLoading.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Without a sound or a source URL the overlay is reset at once and nothing is fetched.
     */
    private void loadSound(final OnLineSound soundData) {
        if (soundData == null || soundData.src == null) {
            downloadFailed();
            return;
        }
        // The target is the files directory plus localsrcname, the same path completeDownloadSound
        // records as the source path.
        String localPath = mTitle.getContext().getFilesDir().getPath();
        localPath = localPath + File.separator +  soundData.localsrcname;
        if(mFirebaseAnalytics != null){
            Bundle bundle = new Bundle();
            bundle.putInt("download_start_category", soundData.category);
            mFirebaseAnalytics.logEvent("download_start", bundle);
        }
        MobclickAgent.onEvent(mDownloadProgressTV.getContext(),"download_start");

        // Stored before any callback can run, since both the completion callback and the cancel
        // button read it.
        mDownloading = Ion.with(mTitle.getContext())
                .load(soundData.src)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Without a known length there is no percentage to show.
                        if (total <= 0) {
                            return;
                        }
                        /** send message to handler for updating on UI thread */
                        Message updateMsg = new Message();
                        updateMsg.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS;
                        Bundle bundle = new Bundle();
                        // fixed locale so the decimal point used for parsing below is always '.'
                        NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.US);
                        // With two fraction digits, 512 of 1024 bytes formats as "50.00%", and
                        // cutting at the last '.' leaves "50", which is sent as the integer
                        // progress.
                        numberFormat.setMinimumFractionDigits(2);
                        String result = numberFormat.format((float) downloaded / total);
                        bundle.putInt(DownloadHandler.BUNDLE_DOWNLOAD_PROGRESS, Integer.valueOf(result.substring(0, result.lastIndexOf("."))));
                        updateMsg.setData(bundle);
                        mHandler.sendMessage(updateMsg);
                    }
                })
                        //saveSoundSource after download completed
                .write(new File(localPath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // An error that came from a cancel skips this branch and falls to the file
                        // == null check below.
                        if (e != null&& !mDownloading.isCancelled()) {
                            e.printStackTrace();
                            //download failed message
                            Message message = new Message();
                            message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                            mHandler.sendMessage(message);
                            Toast.makeText(mTitle.getContext(), soundData.title + " download failed!", Toast.LENGTH_SHORT).show();
                        } else if(file == null){
                            //cancel message
                            Message message = new Message();
                            // Cancelled or empty results reset the overlay the same way a failure
                            // does, but without a toast.
                            message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_FAILED;
                            mHandler.sendMessage(message);
                        } else{
                            // The OK message is queued before the sound is saved;
                            // completeDownloadSound hides the overlay straight away, and the
                            // handler then sets the text to 100% on the already hidden view.
                            Toast.makeText(mTitle.getContext(), soundData.title + " download OK", Toast.LENGTH_SHORT).show();
                            //download ok message
                            Message message = new Message();
                            message.what = DownloadHandler.MSG_DOWNLOAD_PROGRESS_OK;
                            mHandler.sendMessage(message);
                            //save sound data
                            completeDownloadSound(soundData, file);
                        }
                    }
                });
    }

    /**
     * Opens the player by id, with MIXFLAG false; a null sound does nothing.
     */
    private void gotoSoundPlayActivity(OnLineSound sound){
        if(sound != null){
            Intent intent = new Intent(mTitle.getContext(), SoundPlayActivity.class);
            intent.putExtra("MixSoundId", sound.id);
            intent.putExtra("MIXFLAG", false);
            mTitle.getContext().startActivity(intent);
        }
    }

    private void updateDownloadProgress(int progress){
        mDownloadProgressTV.setText(progress + "%");
    }

    /**
     * Resets the overlay to its unbound state: text "0%", and both the text and the mask hidden.
     */
    private void downloadFailed(){
        mDownloadProgressTV.setText("0%");
        mDownloadProgressTV.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay and shows the local flag before saving, so the UI updates even if
     * soundData or file is null; a holder rebound to another sound meanwhile is left alone.
     */
    private void completeDownloadSound(OnLineSound soundData, File file){
        if (mOnLineSound == soundData) {
            mDownloadProgressTV.setVisibility(View.GONE);
            mDownloadProgressTV.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
            mLocalFlagIV.setVisibility(View.VISIBLE);
        }
        if(soundData != null && file != null ){
            String localPath = mTitle.getContext().getFilesDir().getPath();
            String soundPath = localPath + File.separator + soundData.localsrcname;

            // Each download becomes a MixSound holding one Sound at volume 0.5, with the Sound's
            // own id generated.
            Sound sound = new Sound();
            sound.setCategory(soundData.category);
            sound.setCoverPath(localPath + File.separator + soundData.localimagename);
            sound.setSourcePath(soundPath);
            sound.setTitle(soundData.title);
            sound.setVolume(0.5f);
            sound.genarateId();
            ArrayList<Sound> sounds = new ArrayList<Sound>();
            sounds.add(sound);
            MixSound mixSound = new MixSound(sound.getTitle(),false,sound.getCategory(),(byte) 0,sounds);
            // The mix takes the online id, which is the key onBindView uses to detect a local
            // copy.
            mixSound.setId(soundData.id);
            mixSound.setCoverBitmap(soundData.image);
            mixSound.setTitlebgcolor(soundData.titlecolor);
            /** put to local model */
            ArrayList<MixSound> categorySounds = mSoundClubModel.getMixSoundsByCategory().get(soundData.category);
            if(categorySounds == null){
                categorySounds = new ArrayList<MixSound>();
                mSoundClubModel.getMixSoundsByCategory().put(soundData.category,categorySounds);
            }
            categorySounds.add(mixSound);
            // Inserted at index 0 so the new sound comes first in the overall list.
            mSoundClubModel.getMixSounds().add(0,mixSound);
            mSoundClubModel.getMixSoundById().put(mixSound.getId(), mixSound);
            // The whole category map is written out, not just the new sound.
            SoundStore.saveSounds(mTitle.getContext(), mSoundClubModel.getMixSoundsByCategory());
            //update all list view
            mTitle.getContext().sendBroadcast(new Intent("soundsupdate"));
            if(mFirebaseAnalytics != null){
                Bundle params = new Bundle();
                params.putInt("download_success_category",mixSound.category);
                mFirebaseAnalytics.logEvent("download_success", params);
            }
            MobclickAgent.onEvent(mDownloadProgressTV.getContext(),"download_success");
        }
    }

    /**
     * Inner (non-static) handler that calls the holder's own view methods on the looper it was
     * built with.
     */
    class DownloadHandler extends Handler {
        /**
         * Messages
         */
        public static final int MSG_DOWNLOAD_PROGRESS = 0x01;
        public static final int MSG_DOWNLOAD_PROGRESS_OK = 0x02;
        public static final int MSG_DOWNLOAD_PROGRESS_FAILED = 0x03;
        /**
         * Bundle
         */
        public static final String BUNDLE_DOWNLOAD_PROGRESS = "progress";


        public DownloadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_DOWNLOAD_PROGRESS:
                    /** get value from bundle object */
                    int progress = msg.getData().getInt(BUNDLE_DOWNLOAD_PROGRESS);
                    /** update UI here */
                    updateDownloadProgress(progress);
                    break;
                case MSG_DOWNLOAD_PROGRESS_OK:
                    // Success always shows 100%, whatever the last progress value was.
                    updateDownloadProgress(100);
                    break;
                case MSG_DOWNLOAD_PROGRESS_FAILED:
                    // Failure and cancel share the same reset.
                    downloadFailed();
                    break;
            }
        }
    }
}
