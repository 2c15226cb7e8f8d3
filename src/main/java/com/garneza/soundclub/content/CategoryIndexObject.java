/*
 * Holds one category's id, title, cover address and cover bitmap.
 */
package com.garneza.soundclub.content;

import android.graphics.Bitmap;

public class CategoryIndexObject  {
	public int categoryId;
	public String title;
	public String coverAddress;
	public Bitmap cover;
}
