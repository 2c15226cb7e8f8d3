/*
 * Describes one playable sound: id, source and cover paths, cover bitmap, volume, title and
 * category, with the category starting at -1. PlayerManager keys its players by the id, so two
 * sounds that share an id also share a player slot.
 */
package com.garneza.soundclub.player;

import android.graphics.Bitmap;

public class Sound {
	private String id;

	private String sourcePath;

	private String coverPath;

	private Bitmap coverBitmap;

	private float volume;

	private String title;

	private int category = -1;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Concatenates category and title: category 3 with title "Stream" gives "3Stream", and the
	 * defaults give "-1null".
	 */
	public void genarateId(){
		this.id = category + title;
	}

	public String getTitle() {
		return title;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public float getVolume() {
		return volume;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setCoverBitmap(Bitmap coverBitmap) {
		this.coverBitmap = coverBitmap;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	@Override
	public String toString() {
		return id + " category:" + category + " title:" + title + " coverPath:" + coverPath;
	}

	/**
	 * Copies every field, id included, so the copy maps to the same player slot. The bitmap
	 * reference is shared, not duplicated, and null input returns null.
	 */
	public static Sound cloneNewSound(Sound mSound) {
		Sound sound = null;
		if (mSound == null) {
			return sound;
		} else {
			sound = new Sound();
			sound.title = mSound.title;
			sound.volume = mSound.volume;
			sound.category = mSound.category;
			sound.coverPath = mSound.coverPath;
			sound.sourcePath = mSound.sourcePath;
			sound.coverBitmap = mSound.coverBitmap;
			sound.id = mSound.id;
		}
		return sound;
	}
}
