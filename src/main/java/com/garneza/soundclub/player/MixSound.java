package com.garneza.soundclub.player;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A playable group of sounds: a single local sound is a mix of one, a saved mix has category
 * Category.CATEGORY_MIXSOUND. The cover, title colour and play status are not stored.
 */
public class MixSound {

	private String id;
	private String title;
	public int category;
	public ArrayList<Sound> sounds;
	public Bitmap coverBitmap;
	public int titlebgcolor;
	/**
	 * Stored as a byte; setPlayStatus casts, so the values must stay within -128..127.
	 */
	public byte playStatus;

	/**
	 * The id is category followed by title, as for Sound; callers may replace it with setId. Whether
	 * the mix was made by the user is not kept: saved mixes are told apart by their category.
	 */
	public MixSound(String title, boolean userMix, int category, byte playStatus, ArrayList<Sound> sounds) {
		this.title = title;
		this.category = category;
		this.playStatus = playStatus;
		this.sounds = sounds;
		// Category 3 with title "Rain" gives "3Rain". The same title in the same category gives
		// the same id.
		this.id = category + title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public int getCategory() {
		return category;
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	public void setCoverBitmap(Bitmap coverBitmap) {
		this.coverBitmap = coverBitmap;
	}

	public int getTitlebgcolor() {
		return titlebgcolor;
	}

	public void setTitlebgcolor(int titlebgcolor) {
		this.titlebgcolor = titlebgcolor;
	}

	// play status: 0 stopped, 1 playing, 2 paused
	public void setPlayStatus(int playStatus) {
		// Values above 127 wrap when cast to a byte.
		this.playStatus = (byte) playStatus;
	}
}
