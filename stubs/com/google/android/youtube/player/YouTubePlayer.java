/* Stand-in for the YouTube Android Player API's YouTubePlayer: only the calls the app makes. */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setFullscreenControlFlags(int flags);

    void cueVideo(String videoId);

    interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
