/* Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the outcome of
   initialising a player or thumbnail view. No error is ever user-recoverable here. */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /**
     * Always false here; the YouTube API deems SERVICE_MISSING user-recoverable.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube player service is missing.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
