/*
 * Tracks which mixes are playing and which are paused for the sound service. Each Sound in a
 * MixSound gets its own SoundPlayer, stored by sound id, and the mix moves between the playing and
 * paused lists as its status changes. The map and both lists are static, so all instances share
 * them and each new PlayerManager replaces them with empty ones. SoundPlayer reports errors
 * through notifyService.
 */
package com.garneza.soundclub.player;

import android.content.Context;

import com.garneza.soundclub.SoundClubService;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerManager {

	private static final String logTag = PlayerManager.class.getSimpleName();

	private SoundClubService service;
	private static HashMap<String, SoundPlayer> players;
	private static ArrayList<MixSound> playingSounds;
	private static ArrayList<MixSound> pausedSounds;

	public PlayerManager(SoundClubService service) {
		this.service = service;
		players = new HashMap<String, SoundPlayer>();
		playingSounds = new ArrayList<MixSound>();
		pausedSounds = new ArrayList<MixSound>();
	}

	protected Context getContext() {
		return this.service.getApplicationContext();
	}

	public ArrayList<MixSound> getPlaying() {
		return playingSounds;
	}

	public ArrayList<MixSound> getPaused() {
		return pausedSounds;
	}

	// play status: 0 stopped, 1 playing, 2 paused
	public void start(MixSound mSound) throws PlayerException {
		// A null mix, or one with no sounds, does nothing. Starting a mix while others are paused
		// also resumes the paused ones.
		if (mSound != null) {
			ArrayList<Sound> sounds = mSound.getSounds();
			if (sounds != null && sounds.size() != 0) {
				for (Sound sound : sounds) {
					SoundPlayer player = new SoundPlayer(this);
					// Tracked before play, so stop(mSound) also releases a player whose play threw; a
					// player already kept for this sound id is stopped and released, not orphaned.
					SoundPlayer previous = players.put(sound.getId(), player);
					if (previous != null) {
						previous.stop();
						previous.release();
					}
					player.play(sound, mSound);
				}
				playingSounds.add(mSound);
				mSound.setPlayStatus(1);
				if (pausedSounds.size() > 0) {
					resumeAll();
				}
			}
		}
	}

	/**
	 * Only the players for this mix's sound ids are released. A mix with no sounds keeps its
	 * status and its list entries.
	 */
	public void stop(MixSound mSound) {
		if (mSound != null) {
			ArrayList<Sound> sounds = mSound.getSounds();
			if (sounds != null && sounds.size() != 0) {
				for (Sound sound : sounds) {
					SoundPlayer player = players.get(sound.getId());
					if (player != null) {
						player.stop();
						player.release();
						players.remove(sound.getId());
					}
				}
				mSound.setPlayStatus(0);
				playingSounds.remove(mSound);
				pausedSounds.remove(mSound);
			}
		}
	}

	/**
	 * Runs the same steps as releaseAll.
	 */
	public void stopAll() {
		for (String key : players.keySet()) {
			players.get(key).stop();
			players.get(key).release();
		}
		players.clear();
		for (MixSound playing : playingSounds) {
			playing.setPlayStatus(0);
		}
		for (MixSound paused : pausedSounds) {
			paused.setPlayStatus(0);
		}
		playingSounds.clear();
		pausedSounds.clear();
	}

	public void resumeAll() throws PlayerException {
		// Reuses the player already kept for each sound id. Calling SoundPlayer.play on a player
		// that still holds a sound resumes it from its current position.
		for (MixSound mSound : pausedSounds) {
			ArrayList<Sound> sounds = mSound.getSounds();
			for (Sound sound : sounds) {
				SoundPlayer player = players.get(sound.getId());
				if (player == null) {
					player = new SoundPlayer(this);
					players.put(sound.getId(), player);
				}
				player.play(sound, mSound);
			}
			mSound.setPlayStatus(1);
			playingSounds.add(mSound);
		}
		pausedSounds.clear();
	}

	/**
	 * Pauses each player, then moves every playing mix to the paused list.
	 */
	public void pauseAll() {
		for (String key : players.keySet()) {
			players.get(key).pause();
		}

		for (MixSound mSound : playingSounds) {
			pausedSounds.add(mSound);
			mSound.setPlayStatus(2);
		}
		playingSounds.clear();
	}

	public void releaseAll() {
		for (String key : players.keySet()) {
			players.get(key).stop();
			players.get(key).release();
		}
		players.clear();
		for (MixSound playing : playingSounds) {
			playing.setPlayStatus(0);
		}
		for (MixSound paused : pausedSounds) {
			paused.setPlayStatus(0);
		}
		playingSounds.clear();
		pausedSounds.clear();
	}

	/**
	 * Finds the player by the sound's id and applies the volume stored on the sound; an unknown id
	 * is ignored.
	 */
	public void setVolume(Sound sound) {
		if (sound != null) {
			SoundPlayer player = players.get(sound.getId());
			if (player != null){
				player.setVolume(sound.getVolume());
			}
		}
	}

	public void notifyService(MixSound sound){
		service.onSoundChanged(sound);
	}

}
