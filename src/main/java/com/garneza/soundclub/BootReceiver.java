/*
 * Starts SoundClubService for every broadcast this receiver gets, using the service's simple class
 * name as the action, then reports a boot_complete event to MobclickAgent.
 */
package com.garneza.soundclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;

public class BootReceiver extends BroadcastReceiver
{
	private static final String logTag = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent it = new Intent(context, SoundClubService.class);
		it.setAction(SoundClubService.class.getSimpleName());
		context.startService(it);
		MobclickAgent.onEvent(context, "boot_complete");
	}
}
