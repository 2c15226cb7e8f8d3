/* Stand-in for an event-tracking SDK's AnalyticsLogger (com.tracking.analytics): like the other
   trackers here it only writes events and page pause/resume to logcat. */
package com.tracking.analytics;

import android.content.Context;

public final class AnalyticsLogger {

    private AnalyticsLogger() {
    }

    public static void logEvent(Context context, String eventId) {
        com.stats.agent.AnalyticsLogger.logEvent(context, eventId);
    }

    public static void onPause(Context context) {
        com.stats.agent.AnalyticsLogger.onPause(context);
    }

    public static void onResume(Context context) {
        com.stats.agent.AnalyticsLogger.onResume(context);
    }
}
