/* Stand-in for the YouTube Android Player API's YouTubePlayerFragment: initialisation always
   succeeds and cueing a video only shows its id as text; no video is decoded or fetched. */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The developer key is never checked and onInitializationSuccess always gets wasRestored false;
 * setFullscreenControlFlags only stores the flags and has no effect on the view.
 */
@SuppressWarnings("deprecation")
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final YouTubePlayer player = new Player();
    private TextView textView;
    private String cuedVideoId;
    private int fullscreenControlFlags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        showCuedVideo();
        return textView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
                }
            }
        });
    }

    public String getCuedVideoId() {
        return cuedVideoId;
    }

    private void showCuedVideo() {
        if (textView != null && cuedVideoId != null) {
            textView.setText("Video " + cuedVideoId);
        }
    }

    private final class Player implements YouTubePlayer {

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void cueVideo(String videoId) {
            cuedVideoId = videoId;
            showCuedVideo();
        }
    }
}
