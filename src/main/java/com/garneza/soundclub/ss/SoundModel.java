/*
 * Plain mutable record for one sound, with ids, download and favorite flags, remote and local
 * source names, title, cover bitmap and path, and an integer category, all public and set
 * directly.
 */
package com.garneza.soundclub.ss;

import android.graphics.Bitmap;

public class SoundModel {
    public String id;
    public boolean isDownload;
    public boolean isFavorited;
    public String src;
    public String localsrcname;
    public String title;
    public Bitmap cover;
    public String coverpath;
    public int category;

    /**
     * Starts unfavorited, with src, title, cover, coverpath and localsrcname null; category is not
     * assigned, so it keeps Java's default of 0.
     */
    public SoundModel(String id, boolean isDownload) {
        this.id = id;
        this.isDownload = isDownload;
        isFavorited = false;
        src = null;
        title = null;
        cover = null;
        coverpath = null;
        localsrcname = null;
    }

    @Override
    public String toString() {
        return id + " title:" + title + " isDownload:" + isDownload + " isFavorited:" + isFavorited + " src:" + src + ",localsrcname:" + localsrcname;
    }
}
