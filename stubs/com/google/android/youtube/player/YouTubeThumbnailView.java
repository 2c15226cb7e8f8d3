/* Stand-in for the YouTube Android Player API's YouTubeThumbnailView: a plain ImageView whose
   initialisation always succeeds with a loader that fetches nothing. */
package com.google.android.youtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The developer key is ignored and success is posted even when the YouTube app is absent, where
 * the real view reports a failure.
 */
@SuppressLint("AppCompatCustomView")
public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationSuccess(YouTubeThumbnailView.this,
                            new YouTubeThumbnailLoader(YouTubeThumbnailView.this));
                }
            }
        });
    }

    public interface OnInitializedListener {

        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }
}
