/*
 * Turns every broadcast it receives into a start request to SoundClubService with the action
 * REMIND_NOTIFICATION, so the service does the work. It then logs a receive_remind_notif event to
 * MobclickAgent through the application context.
 */
package com.garneza.soundclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;

public class NotificationRemiderReceiver extends BroadcastReceiver {

    private static final String logTag = NotificationRemiderReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent it = new Intent(context, SoundClubService.class);
        it.setAction("REMIND_NOTIFICATION");
        context.startService(it);
        MobclickAgent.onEvent(context.getApplicationContext(), "receive_remind_notif");
    }
}
