package com.garneza.soundclub.content;

import java.util.List;

/*
 * JSON format is
 * {
 * version: 0,
 * videos: [
 *      {id: "video_id1", tag: "latest", title: "...", url: "..."},
 *      {id: "video_id2", tag: "", title: "...", url: "..."},
 *   ],
 * }
 */
public class VideoDirectory {

	/**
	 * Mirrors the JSON shape above so Gson can map it field by field.
	 */
	public int version;
	public List<VideoEntry> videos;

}
