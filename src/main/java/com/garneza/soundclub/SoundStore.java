package com.garneza.soundclub;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.SparseArray;

import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stored app state and files: launch flags, the local sounds (built in or saved), the default
 * mixes, covers kept in the files dir, and a few lookups shared by the screens.
 */
public class SoundStore {

    private static final String TAG = SoundStore.class.getSimpleName();

    private static final String PREFS = "soundclub";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    /**
     * Set by the purchase of the pro version, which this version of the app does not sell.
     */
    private static final String KEY_GO_PRO = "go_pro";
    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /** The category map written by saveSounds; it replaces the built-in sounds once written. */
    private static final String SOUNDS_FILE = "sounds.xml";
    /** Asset listing the built-in sounds and the default mixes. */
    private static final String BUILT_IN_FILE = "sounds.json";

    /** The YouTube Data API key of the app's Google project. */
    private static final String API_KEY = "";

    /**
     * Kept for the process only. It stays zero until one of the two setters runs, and at zero
     * isWithinFirstDay is false.
     */
    private static long firstLaunchTime;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFirstLaunch(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void markFirstLaunchDone(Context context) {
        // apply writes in the background, but reads in this process see the new value at once.
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public static void saveFirstLaunchTime(Context context) {
        firstLaunchTime = System.currentTimeMillis();
        // The same value goes to the field and to the prefs, so this process needs no
        // initFirstLaunchTime.
        prefs(context).edit().putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime).apply();
    }

    public static void initFirstLaunchTime(Context context) {
        firstLaunchTime = prefs(context).getLong(KEY_FIRST_LAUNCH_TIME, 0);
    }

    /**
     * Reads the time kept by saveFirstLaunchTime or initFirstLaunchTime, one of which must run
     * first.
     */
    public static boolean isWithinFirstDay(Context context) {
        // A clock set back before the first launch gives a negative difference, which counts as
        // within the day.
        return System.currentTimeMillis() - firstLaunchTime < ONE_DAY;
    }

    public static boolean isGoPro(Context context) {
        return prefs(context).getBoolean(KEY_GO_PRO, false);
    }

    /**
     * The saved category map, or on a first start the built-in sounds, one single-sound mix each.
     * Every key from 0 to the highest category is present, empty where nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public static SparseArray<ArrayList<MixSound>> loadSounds(Context context) {
        SparseArray<ArrayList<MixSound>> groups = null;
        File saved = new File(context.getFilesDir(), SOUNDS_FILE);
        if (saved.exists()) {
            try {
                // Any failure falls back to the built-in sounds. The file stays in place, so it is
                // tried again on the next load.
                groups = (SparseArray<ArrayList<MixSound>>) ContentCache.xstream.fromXML(saved);
            } catch (Exception e) {
                Log.e(TAG, "saved sounds unreadable, using the built-in ones", e);
            }
        }
        if (groups == null) {
            groups = new SparseArray<ArrayList<MixSound>>();
            for (Sound sound : builtInSounds(readBuiltIn(context))) {
                ArrayList<Sound> members = new ArrayList<Sound>();
                members.add(sound);
                // Within each category, mixes keep the order of the asset.
                if (groups.get(sound.getCategory()) == null) {
                    groups.put(sound.getCategory(), new ArrayList<MixSound>());
                }
                // Each built-in sound becomes a mix of one, with id category plus title.
                groups.get(sound.getCategory()).add(new MixSound(sound.getTitle(), false, sound.getCategory(), (byte) 0, members));
            }
        }
        // SparseArray keys are sorted, so the last key is the highest. For keys {0, 3}, empty
        // lists go in at 1 and 2. An empty map gives -1 and adds nothing.
        int highest = groups.size() == 0 ? -1 : groups.keyAt(groups.size() - 1);
        for (int key = 0; key < highest; key++) {
            if (groups.get(key) == null) {
                groups.put(key, new ArrayList<MixSound>());
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            for (MixSound mix : groups.valueAt(i)) {
                // Every mix must hold at least one sound; the cover comes from the first one.
                mix.setCoverBitmap(decodeCover(context, mix.getSounds().get(0).getCoverPath()));
            }
        }
        return groups;
    }

    public static void saveSounds(Context context, SparseArray<ArrayList<MixSound>> groups) {
        // Rewrites the whole file each time. Covers, colours and play status are not part of it.
        try (PrintWriter writer = new PrintWriter(new File(context.getFilesDir(), SOUNDS_FILE))) {
            ContentCache.xstream.toXML(groups, writer);
        } catch (IOException e) {
            Log.e(TAG, "sounds not saved", e);
        }
    }

    /**
     * The default saved mixes, made of new copies of the built-in sounds.
     */
    public static List<MixSound> createDefaultMixSounds(Context context) {
        JsonObject data = readBuiltIn(context);
        HashMap<String, Sound> soundByTitle = new HashMap<String, Sound>();
        for (Sound sound : builtInSounds(data)) {
            // Titles must be unique: a later sound with the same title replaces the earlier one.
            soundByTitle.put(sound.getTitle(), sound);
        }
        List<MixSound> mixes = new ArrayList<MixSound>();
        for (JsonElement element : data.getAsJsonArray("mixes")) {
            JsonObject mix = element.getAsJsonObject();
            ArrayList<Sound> members = new ArrayList<Sound>();
            for (JsonElement title : mix.getAsJsonArray("sounds")) {
                // Every listed title must match a sound. An unknown title puts null into the mix.
                members.add(soundByTitle.get(title.getAsString()));
            }
            // Default mixes take the saved-mix category. Each id is that category followed by the
            // mix title.
            mixes.add(new MixSound(mix.get("title").getAsString(), false, Category.CATEGORY_MIXSOUND, (byte) 0, members));
        }
        return mixes;
    }

    private static JsonObject readBuiltIn(Context context) {
        // Parsed afresh on every call, once for loadSounds and once for createDefaultMixSounds.
        try (Reader reader = new InputStreamReader(context.getAssets().open(BUILT_IN_FILE), "UTF-8")) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            // A missing asset is fatal, with no fallback.
            throw new IllegalStateException("asset " + BUILT_IN_FILE + " unreadable", e);
        }
    }

    private static ArrayList<Sound> builtInSounds(JsonObject data) {
        ArrayList<Sound> sounds = new ArrayList<Sound>();
        for (JsonElement element : data.getAsJsonArray("sounds")) {
            JsonObject item = element.getAsJsonObject();
            Sound sound = new Sound();
            sound.setTitle(item.get("title").getAsString());
            // The category is the key of the SparseArray in loadSounds and an index into
            // category_names.
            sound.setCategory(item.get("category").getAsInt());
            sound.setSourcePath(item.get("source").getAsString());
            sound.setCoverPath(item.get("cover").getAsString());
            sound.setVolume(0.5f);
            // Runs after the title and category are set, because the id is built from them.
            sound.genarateId();
            sounds.add(sound);
        }
        return sounds;
    }

    /**
     * Paths with a '/' are files, other names are assets, as everywhere in the app. Null when the
     * cover cannot be read.
     */
    private static Bitmap decodeCover(Context context, String path) {
        // decodeFile gives null for a missing or unreadable file.
        if (path.contains("/")) {
            return BitmapFactory.decodeFile(path);
        }
        try {
            return BitmapFactory.decodeStream(context.getAssets().open(path));
        } catch (IOException e) {
            Log.w(TAG, "no cover asset " + path);
            return null;
        }
    }

    /**
     * A cover downloaded into the files dir, or null when it is not there.
     */
    public static Bitmap loadCoverBitmap(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Draws the covers side by side, each in an equal column of a width x height bitmap; missing
     * covers leave their column empty.
     */
    public static Bitmap combineBitmaps(ArrayList<Bitmap> bitmaps, int width, int height) {
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        int count = bitmaps.size();
        // With no bitmaps the loop does not run, so there is no division by zero and the result is
        // blank.
        for (int i = 0; i < count; i++) {
            if (bitmaps.get(i) != null) {
                // Column edges use integer math so the columns tile exactly. Width 100 with 3
                // covers gives 0–33, 33–66 and 66–100. Each cover is stretched to fill its column.
                Rect column = new Rect(i * width / count, 0, (i + 1) * width / count, height);
                canvas.drawBitmap(bitmaps.get(i), null, column, null);
            }
        }
        return combined;
    }

    /**
     * Sets the mix's title colour from its cover, once the palette is ready, with the swatch order
     * and default colour that ContentCache uses. A mix without a cover keeps its colour.
     */
    public static void applyPaletteColor(final MixSound mixSound) {
        if (mixSound.getCoverBitmap() == null) {
            return;
        }
        // generate works in the background. The colour is set later, after this method has
        // returned.
        Palette.from(mixSound.getCoverBitmap()).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch[] swatches = {palette.getVibrantSwatch(), palette.getMutedSwatch(),
                        palette.getDarkVibrantSwatch(), palette.getLightMutedSwatch(),
                        palette.getDarkMutedSwatch(), palette.getLightVibrantSwatch()};
                int color = 0xff712cad;
                // The first swatch that is not null wins.
                for (Palette.Swatch swatch : swatches) {
                    if (swatch != null) {
                        color = swatch.getRgb();
                        break;
                    }
                }
                mixSound.setTitlebgcolor(color);
            }
        });
    }

    public static String getCategoryName(Resources resources, int category) {
        // category must be a valid index into category_names, or the lookup throws.
        return resources.getStringArray(R.array.category_names)[category];
    }

    /**
     * Drops the cached online sounds, so the next load asks the cloud again.
     */
    public static void clearCachedFiles(Context context) {
        // The results of delete are ignored, so files that are already gone are fine.
        new File(context.getFilesDir(), "onlinesounds.xml").delete();
        new File(context.getFilesDir(), "main_op.xml").delete();
    }

    public static boolean hasOnlineSoundsFile(Context context) {
        return new File(context.getFilesDir(), "onlinesounds.xml").exists();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network.
        return network != null && network.isConnected();
    }

    public static String getApiKey() {
        return API_KEY;
    }
}
