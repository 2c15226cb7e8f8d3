/*
 * Robolectric tests for startup: the main screen's four pages, the splash delay, which depends on
 * the first launch time and the pro flag, and the loading and saving of sounds and mixes. Tests
 * call SoundStore and ContentCache directly and change the app's shared preferences, then call
 * TestSupport.resetCaches before measuring or launching again. Saved mixes are written to and read
 * from mixsoundsavcloud.xml in the files dir, and the tests wait until that file's text shows each
 * change.
 */
package com.garneza.soundclub;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.util.SparseArray;

import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final ContentCache cache = ContentCache.getInstance();

    @Before
    public void setUp() {
        TestSupport.resetCaches();
    }

    @Test
    public void freshInstallEndsOnMainScreenWithItsPagesAndTheLocalData() {
        RelaxSoundsActivity main = TestSupport.launch();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Four pages in a fixed order: local, category, discover, video.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof PageLocal);
        assertTrue(pager.getChildAt(1) instanceof PageCategory);
        assertTrue(pager.getChildAt(2) instanceof SubPageDisco);
        assertTrue(pager.getChildAt(3) instanceof SubPageVideo);
        // the built-in sounds, and the default mixes as nothing was saved yet
        assertEquals(14, cache.getMixSounds().size());
        // Three default mixes, the first in the mix category.
        assertEquals(3, cache.getSavedMixSounds().size());
        assertEquals(Category.CATEGORY_MIXSOUND, cache.getSavedMixSounds().get(0).getCategory());

        ((ViewGroup) main.findViewById(R.id.page_titles)).getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void launchAdIsSkippedOnTheFirstDayAndForProOnly() {
        // first day: no ad, the main screen follows the loaded data after a second
        assertTrue(TestSupport.splashMillis() >= 1000);
        TestSupport.resetCaches();
        // Resetting the caches keeps the stored first launch time, so this is still the first day.
        assertTrue(TestSupport.splashMillis() >= 1000);

        // a later day: the ad is asked for; its failed load, a round trip later, opens the main
        // screen with the local sounds and the saved mixes, sooner than on the first day
        prefs().edit().putLong("first_launch_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply();
        TestSupport.resetCaches();
        PageLocal local = TestSupport.page(TestSupport.launch(), 0);
        // The local sounds card shows 12 of the 14 sounds, and the mix card shows the 3 default
        // mixes.
        assertEquals(12, ((RecyclerView) local.findViewById(R.id.local_card_sounds).findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(3, ((ViewGroup) local.findViewById(R.id.local_card_mixsounds).findViewById(R.id.list)).getChildCount());
        TestSupport.resetCaches();
        // Measured after another reset; the failed ad load ends the splash in under a second.
        assertTrue(TestSupport.splashMillis() < 1000);

        // the pro flag, which only a purchase sets, skips the ad
        prefs().edit().putBoolean("go_pro", true).apply();
        TestSupport.resetCaches();
        // With go_pro set, the splash again takes at least a second.
        assertTrue(TestSupport.splashMillis() >= 1000);
    }

    @Test
    public void loadSoundsPrefersTheSavedMapAndFillsEveryCategoryKey() {
        Context context = TestSupport.app();
        // With nothing saved, all 14 built-in sounds are loaded.
        assertEquals(14, SoundStore.loadSounds(context).size());

        Sound sound = new Sound();
        sound.setTitle("Kept");
        sound.setCategory(2);
        sound.setSourcePath("rain.wav");
        sound.setCoverPath("rain.png");
        sound.genarateId();
        ArrayList<Sound> members = new ArrayList<>();
        members.add(sound);
        SparseArray<ArrayList<MixSound>> saved = new SparseArray<>();
        // Only key 2 is saved; the load below must still create keys 0 and 1.
        saved.put(2, new ArrayList<MixSound>());
        saved.get(2).add(new MixSound("Kept", false, 2, (byte) 0, members));
        SoundStore.saveSounds(context, saved);

        SparseArray<ArrayList<MixSound>> loaded = SoundStore.loadSounds(context);
        // Keys 0 to 2 are filled, and the two unsaved keys hold empty lists.
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(0).isEmpty());
        assertTrue(loaded.get(1).isEmpty());
        // The asserted id "2Kept" is the category 2 followed by the title Kept.
        assertEquals("2Kept", loaded.get(2).get(0).getId());
        assertEquals("rain.wav", loaded.get(2).get(0).getSounds().get(0).getSourcePath());
        // The cover bitmap is decoded again from rain.png after the load.
        assertNotNull(loaded.get(2).get(0).getCoverBitmap());
    }

    @Test
    public void savedMixesArePersistedAndComeBackWithCoverAndTitleColour() throws Exception {
        // A plain Activity, so no main screen load runs at the same time.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<MixSound> defaults = SoundStore.createDefaultMixSounds(activity);
        // Reuses the sounds of the first default mix, which has 3 members, as checked below.
        MixSound mix = new MixSound("Storm", true, Category.CATEGORY_MIXSOUND, (byte) 0, defaults.get(0).getSounds());
        final File file = new File(activity.getFilesDir(), "mixsoundsavcloud.xml");

        ContentCache.addSavedMixSound(activity, mix);
        // The save runs asynchronously, so the test waits for the title to appear in the file.
        TestSupport.idleUntil(() -> contains(file, "Storm"));
        assertNotNull(mix.getCoverBitmap());

        // Clearing the list in memory makes the load below read the file.
        cache.getSavedMixSounds().clear();
        final boolean[] loaded = new boolean[1];
        cache.loadSavedMixSounds(activity, listener(loaded));
        // The title colour is part of the wait condition, so a colour set after onLoaded still
        // passes.
        TestSupport.idleUntil(() -> loaded[0] && cache.getSavedMixSounds().get(0).getTitlebgcolor() != 0);
        MixSound back = cache.getSavedMixSoundById().get(mix.getId());
        assertEquals("Storm", back.getTitle());
        assertEquals(3, back.getSounds().size());
        assertNotNull(back.getCoverBitmap());
        assertNotEquals(0, back.getTitlebgcolor());

        ContentCache.removeSavedMixSound(activity, back);
        // Waits until the mix is gone while the file still holds a list, so the file was rewritten
        // rather than emptied.
        TestSupport.idleUntil(() -> !contains(file, "Storm") && contains(file, "<list"));
        // Reset so the second load's completion is observed separately.
        loaded[0] = false;
        cache.loadSavedMixSounds(activity, listener(loaded));
        TestSupport.idleUntil(() -> loaded[0]);
        assertFalse(cache.getSavedMixSoundById().containsKey(mix.getId()));
    }

    @Test
    public void aMixWhoseCoverCannotBeReadIsStillSavedAndLoadedBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sound lost = new Sound();
        lost.setTitle("Lost");
        lost.setSourcePath("creek.wav");
        // A cover path that does not exist, so the cover cannot be read on save or load.
        lost.setCoverPath(new File(activity.getFilesDir(), "missing.png").getPath());
        lost.genarateId();
        ArrayList<Sound> members = new ArrayList<>();
        members.add(lost);
        MixSound mix = new MixSound("Lost", true, Category.CATEGORY_MIXSOUND, (byte) 0, members);
        final File file = new File(activity.getFilesDir(), "mixsoundsavcloud.xml");

        ContentCache.addSavedMixSound(activity, mix);
        TestSupport.idleUntil(() -> contains(file, "Lost"));

        cache.getSavedMixSounds().clear();
        final boolean[] loaded = new boolean[1];
        // onFailed does nothing here, so a failed load shows only as loaded[0] never becoming
        // true.
        cache.loadSavedMixSounds(activity, new ContentCache.MixSoundListener() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        TestSupport.idleUntil(() -> loaded[0]);
        assertEquals("Lost", cache.getSavedMixSoundById().get(mix.getId()).getTitle());
    }

    private static ContentCache.MixSoundListener listener(final boolean[] loaded) {
        return new ContentCache.MixSoundListener() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onFailed() {
                // Fails the test when the load reports failure, instead of waiting for a flag that
                // never changes.
                throw new AssertionError("saved mixes not loaded");
            }
        };
    }

    private static boolean contains(File file, String text) {
        try {
            // False when the file does not exist or cannot be read; otherwise a UTF-8 substring
            // search.
            return file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static android.content.SharedPreferences prefs() {
        // The store where the tests set first_launch_time and go_pro.
        return TestSupport.app().getSharedPreferences("soundclub", Context.MODE_PRIVATE);
    }
}
