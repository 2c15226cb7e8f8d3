/* Stand-in for the LeanCloud SDK's AVObject: one row read from a local JSON file
   (see AVQuery); nothing is fetched from the network. */
package com.avos.avoscloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

public class AVObject {

    private final JsonObject row;
    private final File folder;

    AVObject(JsonObject row, File folder) {
        this.row = row;
        this.folder = folder;
    }

    public String getObjectId() {
        return getString("objectId");
    }

    public String getString(String key) {
        JsonElement value = row.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public int getInt(String key) {
        JsonElement value = row.get(key);
        if (value == null || value.isJsonNull()) {
            return 0;
        }
        return value.getAsInt();
    }

    public AVFile getAVFile(String key) {
        String name = getString(key);
        return name == null ? null : new AVFile(folder, name);
    }
}
