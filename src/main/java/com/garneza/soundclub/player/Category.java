/*
 * Describes one sound category for the player: a numeric category id, a display position, a title
 * and a flag saying whether the category may be moved. The XStreamAlias annotation makes XStream
 * read and write it under the element name "Category".
 */
package com.garneza.soundclub.player;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Category")
public class Category {

	private static final String TAG = Category.class.getSimpleName();

	/**
	 * Rain is 0 and white noise is 1, so the ids do not follow declaration order; the ids 0
	 * through 13 are all taken.
	 */
	public static final int CATEGORY_WHITENOISE 	= 1;
	public static final int CATEGORY_RAIN   		= 0;
	public static final int CATEGORY_MEDITATION		= 2;
	public static final int CATEGORY_WATER			= 3;
	public static final int CATEGORY_ANIMAL			= 4;
	public static final int CATEGORY_THUNDER		= 5;
	public static final int CATEGORY_CITY			= 6;
	public static final int CATEGORY_FIRE			= 7;
	public static final int CATEGORY_WIND			= 8;
	public static final int CATEGORY_BABYSLEEP		= 9;
	public static final int CATEGORY_OCEAN			= 10;
	
	public static final int CATEGORY_HOME           = 11;
	public static final int CATEGORY_RELAX          = 12;
	public static final int CATEGORY_TRANSPORT      = 13;
	
	/**
	 * The mixed-sound id sits at 1000, apart from the single-category range.
	 */
	public static final int CATEGORY_MIXSOUND		= 1000;

	private int category;
	private int position;
	private String title;
	private boolean isDisableMove;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDisableMove() {
		return isDisableMove;
	}

	public void setDisableMove(boolean toggle) {
		this.isDisableMove = toggle;
	}

	public Category() {
		super();
	}

	/**
	 * A category built here starts with moving disabled, while the no-argument constructor leaves
	 * the flag false.
	 */
	public Category(String title, int category, int position) {
		this.title = title;
		this.category = category;
		this.position = position;
		this.isDisableMove = true;
	}

	public String toString() {
		return this.title + " category:" + this.category + " pos:" + this.position; 
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
