/* Stand-in for an event-tracking SDK's AnalyticsTracker: events are only written to logcat, nothing is sent. */
package com.tracker.analytics;

import android.content.Context;
import android.util.Log;

public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    public static void logEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
