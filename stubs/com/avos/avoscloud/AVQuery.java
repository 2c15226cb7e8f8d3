/* Stand-in for the LeanCloud SDK's AVQuery: a small local backend, not a network client.
   Rows of a class are read from <dir>/<ClassName>.json (a JSON array of objects), where <dir>
   is the system property "leancloud.dir" or, if unset, "leancloud" under the working directory.
   The file is read on the calling thread; the callback runs on the main looper. */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Rows come from a local JSON file rather than the LeanCloud server, and the file is read on the
 * calling thread before findInBackground returns; only the callback is posted to the main looper,
 * whereas the SDK runs the whole query away from the calling thread.
 */
public class AVQuery<T extends AVObject> {

    private final String className;
    private int limit = -1;
    private List<String> selectedKeys;

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> selectKeys(Collection<String> keys) {
        this.selectedKeys = keys == null ? null : new ArrayList<String>(keys);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        List<AVObject> rows = null;
        AVException error = null;
        try {
            rows = readRows();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = (List<T>) (List<?>) rows;
        final AVException resultError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(result, resultError);
                }
            }
        });
    }

    private static File dataFolder() {
        String dir = System.getProperty("leancloud.dir");
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("user.dir"), "leancloud");
        }
        return new File(dir).getAbsoluteFile();
    }

    @SuppressWarnings("deprecation")
    private List<AVObject> readRows() throws AVException {
        File folder = dataFolder();
        File file = new File(folder, className + ".json");
        if (!file.isFile()) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Class or object doesn't exist");
        }
        JsonElement root;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(reader);
        } catch (IOException | JsonParseException e) {
            throw new AVException(AVException.INVALID_JSON, "Cannot read " + file + ": " + e.getMessage());
        }
        if (root == null || !root.isJsonArray()) {
            throw new AVException(AVException.INVALID_JSON, "Not a JSON array: " + file);
        }
        JsonArray array = root.getAsJsonArray();
        List<AVObject> rows = new ArrayList<AVObject>();
        for (JsonElement element : array) {
            if (limit >= 0 && rows.size() >= limit) {
                break;
            }
            if (!element.isJsonObject()) {
                throw new AVException(AVException.INVALID_JSON, "Row is not a JSON object: " + file);
            }
            rows.add(new AVObject(select(element.getAsJsonObject()), folder));
        }
        return rows;
    }

    private JsonObject select(JsonObject row) {
        if (selectedKeys == null) {
            return row;
        }
        JsonObject kept = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            String key = entry.getKey();
            if ("objectId".equals(key) || selectedKeys.contains(key)) {
                kept.add(key, entry.getValue());
            }
        }
        return kept;
    }
}
