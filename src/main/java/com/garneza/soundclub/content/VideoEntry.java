/*
 * Plain record of one video; toString prints only its title and url.
 */
package com.garneza.soundclub.content;

public class VideoEntry {
	public String id;
	public String title;
	public String tag;
	public String duration;
	public String url;


	@Override
	public String toString() {
		return "title:" + title + ",url:" + url;
	}

}
