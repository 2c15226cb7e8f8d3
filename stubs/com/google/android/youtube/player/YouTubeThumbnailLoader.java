/* Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader: no thumbnail is fetched;
   setVideo only records the id on the view and reports it as loaded (the view keeps its placeholder). */
package com.google.android.youtube.player;

public final class YouTubeThumbnailLoader {

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(String videoId) {
        if (released) {
            throw new IllegalStateException("released");
        }
        view.setContentDescription("thumbnail " + videoId);
        // Called synchronously here; the YouTube API calls it after an asynchronous load.
        if (listener != null) {
            listener.onThumbnailLoaded(view, videoId);
        }
    }

    public void release() {
        released = true;
        listener = null;
    }

    public interface OnThumbnailLoadedListener {

        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    public enum ErrorReason {
        NETWORK_ERROR,
        INTERNAL_ERROR,
        UNKNOWN
    }
}
