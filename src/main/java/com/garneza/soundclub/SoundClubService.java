/*
 * Runs an Android service that owns a PlayerManager for mixing sounds, shows an ongoing
 * notification whose buttons send actions back through onStartCommand, and offers a sleep timer.
 * Bound clients reach the service through LocalBinder and register PlaybackListeners, which are
 * held as weak references and told about notification actions and player errors. The sleep timer
 * keeps its own name-keyed map of listeners for ticks; when it finishes it stops every sound and
 * broadcasts. Each playback change sends a broadcast, and the notification is rebuilt from the
 * current playing and paused lists.
 */
package com.garneza.soundclub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.PlayerException;
import com.garneza.soundclub.player.PlayerManager;
import com.garneza.soundclub.player.Sound;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Club Sound Service.
 */
public class SoundClubService extends Service {
	
	private static final String TAG = SoundClubService.class.getSimpleName();

	/**
	 * Shared singleton cache; the service only shuts down and cancels its loader in onDestroy.
	 */
	private ContentCache contentCache;

	/**
	 * Created in onCreate; every playback call goes through it, and its playing and paused lists
	 * decide what the notification shows.
	 */
	private PlayerManager playerManager;
	
	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * The single playback notification id, so each updateNotification replaces the previous one
	 * and stopAll or stopMix can cancel it.
	 */
	private static int NOTIFICATION_ID = 0x10;
	/**
	 * A separate id, so a reminder never replaces the playback notification.
	 */
	private static final int REMINDER_NOTIFICATION_ID = 0x11;
	
	/**
	 * notifyCallback calls this only when it is non-null.
	 */
	private Callback callback;

	// Listener that gets notified when playback status or sound changes
	private List<WeakReference<PlaybackListener>> listeners;
	/**
	 * Null until startTimer runs; each startTimer call replaces it with a new timer.
	 */
	public PlaybackTimer playbackTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One builder is reused for every playback notification update.
		mNotificationBuilder = new NotificationCompat.Builder(this);
		contentCache = ContentCache.getInstance();
		listeners = new ArrayList<>();
		initPlayer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service; clients call getService on it.
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions come from the notification buttons built in updateNotification and from a
		// reminder request; any other action is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && !action.isEmpty()) {
				if (action.equals("ACTION_NOTIF_CLOSE")) {
					// Releases every sound and cancels the notification, then tells each live
					// listener; cleared references are skipped.
					stopAll();
					if (!listeners.isEmpty()) {
						for (WeakReference<PlaybackListener> ref : listeners) {
							if (ref.get() != null) {
								ref.get().onClosed();
							}
						}
					}
				} else if (action.equals("ACTION_NOTIF_REPLAYALL")) {
					playAll();
					if (!listeners.isEmpty()) {
						for (WeakReference<PlaybackListener> ref : listeners) {
							if (ref.get() != null) {
								ref.get().onReplayed();
							}
						}
					}
				} else if (action.equals("ACTION_NOTIF_PAUSEALL")) {
					pauseAll();
					if (!listeners.isEmpty()) {
						for (WeakReference<PlaybackListener> ref : listeners) {
							if (ref.get() != null) {
								ref.get().onPaused();
							}
						}
					}
				} else if (action.equals("REMIND_NOTIFICATION")) {
					showReminder();
				}
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// there are intents still to deliver.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stop and release the media player, and drop a running sleep timer with it.
		releasePlayer();
		cancelTimer();
		// The loader is shut down and then cancelled, after playback and the timer are stopped.
		contentCache.shutdownLoader();
		contentCache.cancelLoader();
		super.onDestroy();
	}

	private void initPlayer() {
		playerManager = new PlayerManager(SoundClubService.this);	
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Drops every weak listener reference; the timer's own name-keyed listener map is separate
		// and left as it is.
		if (!listeners.isEmpty()) {
			listeners.clear();
		}
		return super.onUnbind(intent);
	}

	// The rest of the methods are convenience methods

	public void playSound(Sound cSound) {
		// Only passes the sound to setVolume of the PlayerManager; no broadcast or notification
		// update follows.
		playerManager.setVolume(cSound);
	}

	public void startMix(MixSound cMix, boolean updateNotification) {
		// On PlayerException the mix goes to onSoundChanged, so a live listener can react, or else
		// this mix is stopped.
		try {
			playerManager.start(cMix);
			sendBroadcast(new Intent("SP_STARTPLAY"));
			if (updateNotification) {
				updateNotification(19);
			}
		} catch (PlayerException e) {
			onSoundChanged(cMix);
			e.printStackTrace();
		}
	}

	public void playAll(){
		try {
			// On failure onSoundChanged(null) runs, which stops everything when no live listener
			// is registered.
			playerManager.resumeAll();
			updateNotification(18);
			sendBroadcast(new Intent("SP_PLAYALL"));
		} catch (PlayerException e) {
			onSoundChanged(null);
			e.printStackTrace();
		}
	}

	public void pauseAll(){
		playerManager.pauseAll();
		updateNotification(17);
		// Uses the same action string as stopAll, so receivers see a pause and a full stop alike.
		sendBroadcast(new Intent("SP_STOPALL"));
	}

	public void stopMix(MixSound cMix, boolean updateNotification){
		playerManager.stop(cMix);
		sendBroadcast(new Intent("SP_STOPPLAY"));
		if (updateNotification) {
			// turn off notification
			if (playerManager.getPlaying().size() == 0) {
				mNotificationManager.cancel(NOTIFICATION_ID);
			} else {
				updateNotification(19);
			}
		}
	}

	public void stopAll(){
		// Releases the sounds, unlike releasePlayer, which calls stopAll on the manager.
		playerManager.releaseAll();
		mNotificationManager.cancel(NOTIFICATION_ID);
		sendBroadcast(new Intent("SP_STOPALL"));
	}

	public boolean isPlaying() {
		return playerManager.getPlaying().size() > 0;
	}

	public boolean hasStoppedSounds() {
		return playerManager.getPaused().size() > 0;
	}

	/*
	 * releasePlayer - Cleanup
	 */
	private void releasePlayer() {
		playerManager.stopAll();
	}

	public ArrayList<MixSound> getPlayingSounds() {
		return playerManager.getPlaying();
	}

	public ArrayList<MixSound> getStoppedSounds() {
		return playerManager.getPaused();
	}

	/**************************************************************************
	 * NOTIFICATION
	 **************************************************************************/
	private void updateNotification(int action) {

		// A fresh RemoteViews on each call, so no text, icon or click target from an earlier state
		// carries over.
		RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_play);
		Notification pendingNotification = mNotificationBuilder
				.setContent(notificationView)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_launcher))
				.setSmallIcon(R.mipmap.ic_notificon_status)
				.build();

		// Set Ticker Message
		pendingNotification.tickerText = getApplicationContext().getString(R.string.app_name) + " " +  getApplicationContext().getString(R.string.play_status_play);
		pendingNotification.when = System.currentTimeMillis();
		// Assignment replaces any flags that build set, leaving only the ongoing flag, so the user
		// cannot swipe the notification away.
		pendingNotification.flags = Notification.FLAG_ONGOING_EVENT;

		Intent openSoundIntent = new Intent(this, SoundPlayActivity.class);
		// Stays null when zero or several sounds match, so the notification body then has no tap
		// action.
		PendingIntent contentIntent = null;

		// 19: single mix started, 18: all resumed, 17: all paused
		if (action == 19 || action == 18) {
			// Codes 19 and 18 describe what is playing; with exactly one mix, its title, cover and
			// id go into the view and into the intent that opens SoundPlayActivity.
			if (playerManager.getPlaying().size() == 1) { 
				MixSound playingSound = playerManager.getPlaying().get(0);
				notificationView.setTextViewText(R.id.notif_sound_name, playingSound.getTitle()); 
				notificationView.setImageViewBitmap(R.id.icon, playingSound.getCoverBitmap());
				openSoundIntent.putExtra("MixSoundId", playingSound.getId());
				openSoundIntent.putExtra("SendFrom", 16);
				openSoundIntent.putExtra("MIXFLAG", playingSound.getCategory() == Category.CATEGORY_MIXSOUND);

				// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused
				// and its extras are replaced by this mix's.
				contentIntent = PendingIntent.getActivity(SoundClubService.this, 0, openSoundIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			} else if (playerManager.getPlaying().size() > 1) {
				notificationView.setTextViewText(R.id.notif_sound_name, getApplicationContext().getString(R.string.app_name));
				notificationView.setImageViewResource(R.id.icon, R.mipmap.ic_notification_launcher);
			} 
		} else if (action == 17) {
			// Code 17 follows pauseAll, so the paused list describes the notification instead.
			if (playerManager.getPaused().size() == 1) { 
				MixSound playingSound = playerManager.getPaused().get(0);
				notificationView.setTextViewText(R.id.notif_sound_name, playingSound.getTitle()); 
				notificationView.setImageViewBitmap(R.id.icon, playingSound.getCoverBitmap());
				openSoundIntent.putExtra("MixSoundId", playingSound.getId());
				openSoundIntent.putExtra("SendFrom", 16);
				openSoundIntent.putExtra("MIXFLAG", playingSound.getCategory() == Category.CATEGORY_MIXSOUND);
				contentIntent = PendingIntent.getActivity(SoundClubService.this, 0, openSoundIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			} else if (playerManager.getPaused().size() > 1) {
				notificationView.setTextViewText(R.id.notif_sound_name, getApplicationContext().getString(R.string.app_name));
				notificationView.setImageViewResource(R.id.icon, R.mipmap.ic_notification_launcher);
			} 						
		}

		// The play or pause button depends only on whether anything is playing, not on the action
		// code; after pauseAll nothing plays, so a play icon bound to ACTION_NOTIF_REPLAYALL
		// appears.
		if (playerManager.getPlaying().size() > 0) {
			notificationView.setImageViewResource(R.id.notif_sound_play, R.drawable.ic_notification_pause);
			notificationView.setTextViewText(R.id.notif_sound_status, getResources().getText(R.string.play_status_playing));
			// Pause button
			Intent pauseButton = new Intent(this, SoundClubService.class);
			pauseButton.setAction("ACTION_NOTIF_PAUSEALL");
			// The pause, replay and close intents share request code 0 but differ in action, so
			// each is a distinct PendingIntent.
			notificationView.setOnClickPendingIntent(R.id.notif_sound_play, PendingIntent.getService(this, 0, pauseButton, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			notificationView.setImageViewResource(R.id.notif_sound_play, R.drawable.ic_notification_play);
			notificationView.setTextViewText(R.id.notif_sound_status, getResources().getText(R.string.play_status_stop));
			// Replay button
			Intent replayButton = new Intent(this, SoundClubService.class);
			replayButton.setAction("ACTION_NOTIF_REPLAYALL");	
			notificationView.setOnClickPendingIntent(R.id.notif_sound_play, PendingIntent.getService(this, 0, replayButton, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// close
		Intent closeButton = new Intent(this, SoundClubService.class);
		closeButton.setAction("ACTION_NOTIF_CLOSE");
		notificationView.setOnClickPendingIntent(R.id.notif_sound_close, PendingIntent.getService(this, 0, closeButton, PendingIntent.FLAG_UPDATE_CURRENT));

		if (contentIntent != null) {
			pendingNotification.contentIntent = contentIntent;
		}
		mNotificationManager.notify(NOTIFICATION_ID, pendingNotification);	
	}

	/**
	 * Reminder raised for NotificationRemiderReceiver; a tap opens the app.
	 */
	private void showReminder() {
		Intent openApp = new Intent(this, SplashActivity.class);
		// Auto-cancel removes the reminder when tapped, and the tap opens SplashActivity.
		Notification reminder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_notificon_status)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.remind_text))
				.setContentIntent(PendingIntent.getActivity(this, 1, openApp, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		mNotificationManager.notify(REMINDER_NOTIFICATION_ID, reminder);
	}

	/**************************************************************************
	 * End NOTIFICATION functions
	 **************************************************************************/

	// Binder giving bound clients access to the service
	public static class LocalBinder extends Binder {
		private static final String TAG = LocalBinder.class.getSimpleName();

		/**
		 * Set once by the constructor; getService returns the running service instance.
		 */
		private SoundClubService service = null;

		public LocalBinder(SoundClubService service) {
			this.service = service;
		}

		public SoundClubService getService() {
			return this.service;
		}
	}

	static class PlaybackTimer extends CountDownTimer {

		/**
		 * Strong references keyed by name; adding with an existing name replaces the earlier
		 * listener.
		 */
		Map<String, PlaybackListener> listeners;
		SoundClubService service;
		/**
		 * Set true on each tick and false on finish; SoundClubService.addListener checks it before
		 * attaching to the timer.
		 */
		boolean running;

		public PlaybackTimer(SoundClubService service, long millisInFuture,	long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.service = service;
			listeners = new HashMap<String, PlaybackListener>();
		}

		public void addListener(String listenerName, PlaybackListener listener) {
			listeners.put(listenerName, listener);
		}

		public void removeListener(String listenerName) {
			if (listenerName != null) {
				listeners.remove(listenerName);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			running = true;
			if (!listeners.isEmpty()) {
				for (String listenerName : listeners.keySet()) {
					PlaybackListener listener = listeners.get(listenerName);
					if (listener != null) {
						listener.onTick(millisUntilFinished);
					}
				}
			}
		}

		@Override
		public void onFinish() {
			running = false;
			// stop all playing sounds
			service.stopAll();

			if (listeners != null && !listeners.isEmpty()) {
				for (String listenerName : listeners.keySet()) {
					PlaybackListener listener = listeners.get(listenerName);
					if (listener != null) {
						listener.onFinished();
					}
				}
				// Cleared after notifying, since a finished timer does not tick again.
				listeners.clear();
			}
			// Receivers learn of the timer ending even when no listener was attached.
			service.sendBroadcast(new Intent("pcdtimer_finish"));
		}
	}
	
	/*
	 * notifyCallback - notifies callback if available
	 */
	public void notifyCallback() {
		if (callback != null) {
			callback.onNotified();
		}
	}
	
	public interface Callback {
		public void onNotified();
	}
	
	/**************************************************************************
	 * PlaybackListener interface
	 **************************************************************************/
	public interface PlaybackListener {
		
		public void onTick(long millisUntilFinished);

		public void onFinished();

		public void onSoundChanged(MixSound mix);

		public void onPaused();

		public void onReplayed();

		public void onClosed();
	}
	/**************************************************************************
	 * End PlaybackListener Interface
	 **************************************************************************/
	
	/**************************************************************************
	 * Timer event callbacks from service
	 **************************************************************************/
	public void onSoundChanged(MixSound currentMix) {
		// A live listener decides what to do, and nothing is stopped here. Without one, cleared
		// references included, the service stops playback itself.
		boolean delivered = false;
		// Example: if one of two references is cleared and the other is live, only the live one is
		// called and delivered becomes true, so nothing is stopped here.
		for (WeakReference<PlaybackListener> ref : listeners) {
			if (ref.get() != null) {
				ref.get().onSoundChanged(currentMix);
				delivered = true;
			}
		}
		if (!delivered) { // no live listener registered
			if (currentMix == null) {
				stopAll();
			} else {
				stopMix(currentMix, true);
			}
		}
	}
	
	/**
	 * May return null before the first startTimer call.
	 */
	public PlaybackTimer getPlaybackTimer() {
		return playbackTimer;
	}
	
	public void removeListener(String listenerName) {
		// Without a timer there is nothing to remove, so the call does nothing.
		if (playbackTimer != null) {
			playbackTimer.removeListener(listenerName);
		}
	}
	
	/*
	 * Convenience functions for timer
	 */
	public void startTimer(long duration, String listenerName, PlaybackListener listener) {
		// A running timer is cancelled first, so only the new duration stops playback. The
		// listeners of the old timer are not carried over.
		cancelTimer();
		// With a 1000 ms interval, a duration of 60000 gives about sixty onTick calls and then
		// onFinish.
		playbackTimer = new PlaybackTimer(this, duration, 1000); // 1 second tick
		// Only the caller's listener is attached to the new timer.
		playbackTimer.addListener(listenerName, listener);
		playbackTimer.start();
	}
	
	public void cancelTimer() {
		if (playbackTimer != null) {
			playbackTimer.cancel();
		}
	}
	
	public void addListener(String listenerName, PlaybackListener listener) {
		// A client registering again, and references already cleared, are dropped first.
		for (Iterator<WeakReference<PlaybackListener>> it = listeners.iterator(); it.hasNext(); ) {
			PlaybackListener known = it.next().get();
			// Compares by identity, so only the same listener object counts as already registered.
			if (known == null || known == listener) {
				it.remove();
			}
		}
		listeners.add(new WeakReference<>(listener));
		// Only a timer that has ticked at least once gets the listener; one added before the first
		// tick gets no ticks.
		if (playbackTimer != null && playbackTimer.running) {
			playbackTimer.addListener(listenerName, listener);
		}
	}
	/**************************************************************************
	 * End Timer event callbacks from service
	 **************************************************************************/
	
}
