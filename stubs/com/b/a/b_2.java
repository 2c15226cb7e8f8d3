/* Stand-in for an obfuscated event-tracking SDK class (com.b.a.b_2): events and page
   pause/resume are only written to logcat, nothing is sent. */
package com.b.a;

import android.content.Context;
import android.util.Log;

public final class b_2 {

    private static final String TAG = "b_2";

    private b_2() {
    }

    public static void a(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void a(Context context) {
        Log.i(TAG, "page pause " + name(context));
    }

    public static void b(Context context) {
        Log.i(TAG, "page resume " + name(context));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
