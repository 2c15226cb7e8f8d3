/* Stand-in for an obfuscated event-tracking SDK class (com.b.a.b_2): a is an event or a page
   pause, b a page resume; like the other trackers here it only writes them to logcat. */
package com.b.a;

import android.content.Context;

import com.stats.agent.AnalyticsLogger;

public final class b_2 {

    private b_2() {
    }

    public static void a(Context context, String eventId) {
        AnalyticsLogger.logEvent(context, eventId);
    }

    public static void a(Context context) {
        AnalyticsLogger.onPause(context);
    }

    public static void b(Context context) {
        AnalyticsLogger.onResume(context);
    }
}
