/*
 * Holds one online sound entry: its category, a display mode taken from the OP_TYPE constants, the
 * remote id, title, source and thumbnail urls, and fields for a downloaded cover, image and title
 * color. parseData fills the remote fields from a Gson JsonObject and derives local file names
 * from them.
 */
package com.garneza.soundclub.jsondata;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.JsonObject;

public class OnLineSound  {

	//this  item's category
	public int category;
	
	//image mode 
	public static int OP_TYPE_TOPBANNER = 1;
	public static int OP_TYPE_FEATURED = 2;
	public static int OP_TYPE_HOT = 3;
	public static int OP_TYPE_RECOMMEND = 4;
	public static int OP_TYPE_CATEGORY = 5; 
	
	public int optype;
	
	public String  id;
	public String  title; //name 
	public String  src; // source url
	public String  thumb; // thumb nail url
	
	/*
	 * download items
	 */
	public Bitmap topcover;
	public String	topcoversrc;
	
	public Bitmap image;
	public int		titlecolor;
	public String localimagename;
	public String localsrcname;
	
	
	public OnLineSound()
	{
	}
	
	
	public void parseData(JsonObject obj) {
		if (obj == null) {
			return;
		} else {
			id= obj.get("id").getAsString(); 
			title= obj.get("title").getAsString();
			src = obj.get("src").getAsString();
			thumb = obj.get("thumb").getAsString();
			
			// Keeps the text after the last "/", or the whole string when there is none, so
			// "a/b/rain.png" gives "rain.png". The source name also swaps ".mp3" for ".aac", so
			// "a/rain.mp3" becomes "rain.aac".
			localimagename = thumb.substring(thumb.lastIndexOf("/")+1);
			localsrcname = src.substring(src.lastIndexOf("/")+1).replace(".mp3", ".aac");
			
			Log.w(OnLineSound.class.getSimpleName(), "parseData  localimagename:"+localimagename + " localsrcname:" + localsrcname);
		}
	}
	
	@Override
	public String toString() {
		return "category" + category + ",id:" + id + " title:" + title
				+ " localimagename:" + localimagename + " localsrcname:"
				+ localsrcname;
	}
}
