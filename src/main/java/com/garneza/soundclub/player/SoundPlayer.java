/*
 * Loops one Sound without a gap by alternating two MediaPlayers over the same source. play
 * prepares the primary player, and PrepareHandler prepares the secondary a second later. Each
 * player's seek-complete callback starts that player and launches a LoopMonitor thread, which
 * polls every 100 ms and, once less than a second is left, seeks the other player to 0 so it takes
 * over. Completion ends a player's monitor, and pause or stop ends both. Errors from either player
 * are reported to PlayerManager along with the bound MixSound.
 */
package com.garneza.soundclub.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class SoundPlayer implements MediaPlayer.OnErrorListener {

	private PrepareHandler handler;
	private LoopMonitor primaryLoop, secondaryLoop;
	private Sound sound;
	private PlayerManager manager;
	private Context context;
	private MediaPlayer primaryPlayer, secondaryPlayer;
	private boolean seekPending;
	private AssetFileDescriptor assetFd;

	private MixSound mixSound;

	private static final String logTag = SoundPlayer.class.getSimpleName();

	public SoundPlayer(PlayerManager manager) {
		this.context = manager.getContext();
		this.manager = manager;
		this.handler = new PrepareHandler(this);
		this.seekPending = false;

		primaryPlayer = new MediaPlayer();
		primaryPlayer.setOnErrorListener(this);
		primaryLoop = new LoopMonitor(this, 1);
		primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking to 0 after prepare sends the first start through onSeekComplete, which
				// also launches the monitor.
				primaryPlayer.seekTo(0);
			}
		});
		primaryPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				primaryLoop.resetTrigger();
				primaryLoop.setLooping(true);
				primaryLoop.setPosition(0);
				Thread primaryLoopThread = new Thread(primaryLoop);
				primaryLoopThread.start();
				mp.start();
			}
		});
		primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				primaryLoop.setLooping(false);
				primaryLoop.resetTrigger();
			}
		});

		secondaryPlayer = new MediaPlayer();
		secondaryPlayer.setOnErrorListener(this);
		secondaryLoop = new LoopMonitor(this, 2);
		secondaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The secondary is normally started by the primary monitor's seekTo(0); this seek
				// runs only when seekPending is set.
				if (seekPending) {
					secondaryPlayer.seekTo(0);
					seekPending = false;
				}
			}
		});
		secondaryPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				secondaryLoop.setLooping(true);
				secondaryLoop.setPosition(0);
				secondaryLoop.resetTrigger();
				Thread secondaryLoopThread = new Thread(secondaryLoop);
				secondaryLoopThread.start();
				mp.start();
			}
		});
		secondaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				secondaryLoop.setLooping(false);
				secondaryLoop.resetTrigger();
			}
		});
	}

	/**
	 * Built with no Looper argument, the handler uses the constructing thread's Looper, so
	 * prepareSource runs on that thread.
	 */
	static class PrepareHandler extends Handler {

		private SoundPlayer player;

		public PrepareHandler(SoundPlayer player) {
			super();
			this.player = player;
		}

		@Override
		public void handleMessage(Message msg) {
			if (16 == msg.what) {
				this.player.prepareSource();
			}
		}

	}

	private void prepareSource() {
		String sourcePath = sound.getSourcePath();
		// A name without "/" is an asset, which is reopened only while assetFd still holds the
		// reference that play left; stop and release clear it. A path containing "/" is always
		// prepared.
		if (assetFd != null || sourcePath.contains("/")) {
			try {
				if (!sourcePath.contains("/")) {
					this.assetFd = context.getAssets().openFd(sound.getSourcePath());
					secondaryPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
					assetFd.close();
				} else {
					secondaryPlayer.setDataSource(sourcePath);
				}
				secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				secondaryPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mode 1 watches the primary and hands off to the secondary; mode 2 does the reverse.
	 */
	static class LoopMonitor implements Runnable {

		private SoundPlayer owner;
		private long position;
		private boolean seekTriggered;
		private volatile boolean looping;
		private int mode;

		public LoopMonitor(SoundPlayer owner, int mode) {
			super();
			this.mode = mode;
			this.owner = owner;
			seekTriggered = false;
		}

		// must be synchronized.

		public synchronized void resetTrigger() {
			this.seekTriggered = false;
		}

		public synchronized void setLooping(boolean looping) {
			this.looping = looping;
		}

		public synchronized void setPosition(long position) {
			this.position = position;
		}

		@Override
		public void run() {
			while (this.looping) {
				try {
					MediaPlayer primary = owner.primaryPlayer;
					MediaPlayer secondary = owner.secondaryPlayer;
					if (mode == 1) {
						this.position = primary.getCurrentPosition();
						long dur = Math.abs(primary.getDuration());
						long diff = dur - this.position;
						// With a duration of 30000 and a position of 29100, 900 ms are left, so
						// the other player is seeked to 0 once. seekTriggered blocks any repeat
						// until a seek-complete callback resets it.
						if (diff < 1000 && !this.seekTriggered) {
							secondary.seekTo(0);
							this.seekTriggered = true;
						}
					} else if (mode == 2) {
						this.position = secondary.getCurrentPosition();
						long dur = Math.abs(secondary.getDuration());
						long diff = dur - this.position;
						if (diff < 1000 && !this.seekTriggered) {
							primary.seekTo(0);
							this.seekTriggered = true;
						}
					}
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.seekTriggered = false;
		}

	}

	/**
	 * Returning true tells MediaPlayer the error is handled, so the completion listener is not
	 * called for it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(logTag, "OnError - Error code: " + what + " Extra code: " + extra);
		reportError(mp, mixSound);
		return true;
	}

	private void reportError(MediaPlayer mp, MixSound sound) {
		manager.notifyService(sound);
	}

	/**
	 * When a sound is already bound, play acts as resume and ignores its arguments. Seeking the
	 * primary to its current position fires onSeekComplete, which restarts the primary and its
	 * monitor.
	 */
	public void play(Sound sound, MixSound mixSound) throws PlayerException {
		if (this.sound != null) {
			this.primaryPlayer.seekTo(this.primaryPlayer.getCurrentPosition());
		} else {
			this.sound = sound;
			this.mixSound = mixSound;
			try {
				String sourcePath = sound.getSourcePath();
				// A source without "/" is opened as an asset through AssetManager.openFd; any
				// other source is passed to MediaPlayer as a path.
				if (!sourcePath.contains("/")) {
					this.assetFd = context.getAssets().openFd(sound.getSourcePath());
					primaryPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
					assetFd.close();
				} else {
					primaryPlayer.setDataSource(sourcePath);
				}
				primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				primaryPlayer.prepareAsync();
				// Schedules the secondary's preparation one second later. Each failure is rethrown
				// as a PlayerException that names its exception class.
				this.handler.sendEmptyMessageDelayed(16, 1000);
			} catch (IOException e) {
				e.printStackTrace();
				throw new PlayerException(IOException.class.getSimpleName());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new PlayerException(IllegalArgumentException.class.getSimpleName());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				throw new PlayerException(IllegalStateException.class.getSimpleName());
			} catch (Exception e) {
				e.printStackTrace();
				throw new PlayerException(Exception.class.getSimpleName());
			}
		}
	}

	/**
	 * PlayerManager calls stop before this and then discards the object, because released
	 * MediaPlayers cannot be reused.
	 */
	protected void release() {
		this.primaryPlayer.reset();
		this.secondaryPlayer.reset();
		this.primaryPlayer.release();
		this.secondaryPlayer.release();
		this.sound = null;
		this.mixSound = null;
		this.assetFd = null;
	}

	public void stop() {
		// Removing the queued message 16 keeps a stopped player from preparing its secondary
		// later. Clearing looping lets both monitor threads exit at their next check.
		this.handler.removeMessages(16);
		if (primaryPlayer.isPlaying()) {
			this.primaryPlayer.stop();
		}
		if (secondaryPlayer.isPlaying()) {
			this.secondaryPlayer.stop();
		}
		this.assetFd = null;
		this.primaryLoop.setLooping(false);
		this.secondaryLoop.setLooping(false);
	}

	public void pause() {
		if (primaryPlayer.isPlaying()) {
			this.primaryPlayer.pause();
		}
		if (secondaryPlayer.isPlaying()) {
			this.secondaryPlayer.pause();
		}
		// Both monitors stop here, so a resume depends on the seek-complete callback that play
		// triggers to start a new one.
		this.primaryLoop.setLooping(false);
		this.secondaryLoop.setLooping(false);
	}

	/**
	 * Both players get the same volume on both channels, so the level does not change at a
	 * hand-off.
	 */
	public void setVolume(float volume) {
		primaryPlayer.setVolume(volume, volume);
		secondaryPlayer.setVolume(volume, volume);
	}

}
