/* Stand-in for the LeanCloud SDK's AVFile: a file kept next to the class JSON files in the
   local data folder, addressed by a file:/// URL. */
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;

public class AVFile {

    private final File folder;
    private final String name;

    AVFile(File folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    public String getUrl() {
        return Uri.fromFile(new File(folder, name)).toString();
    }
}
