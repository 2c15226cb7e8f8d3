/* Stand-in for an event-tracking SDK's AnalyticsLogger (com.stats.agent): events and page
   pause/resume are only written to logcat, nothing is sent. */
package com.stats.agent;

import android.content.Context;
import android.util.Log;

public final class AnalyticsLogger {

    private static final String TAG = "AnalyticsLogger";

    private AnalyticsLogger() {
    }

    public static void logEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "page pause " + name(context));
    }

    public static void onResume(Context context) {
        Log.i(TAG, "page resume " + name(context));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
