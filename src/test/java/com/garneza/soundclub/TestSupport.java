package com.garneza.soundclub;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: Robolectric keeps static state between tests and runs the main
 * looper only when asked, so tests empty the shared caches, idle the looper until a condition
 * holds, and write the LeanCloud stand-in's rows themselves.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every collection of the singleton must be cleared here, or data from an earlier test leaks
     * into the next launch.
     */
    static void resetCaches() {
        ContentCache cache = ContentCache.getInstance();
        cache.getMixSoundsByCategory().clear();
        cache.getMixSoundById().clear();
        cache.getMixSounds().clear();
        cache.getSavedMixSounds().clear();
        cache.getSavedMixSoundById().clear();
        cache.getOnlineSoundsByCategory().clear();
        cache.getMainOpSoundsByType().clear();
        cache.getVideos().clear();
        cache.getVideoById().clear();
        cache.getFavoriteVideos().clear();
    }

    /** Runs the main looper, letting app time (up to 20 s) and real time (about 10 s) pass, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // 400 rounds of 50 ms of app time and a 20 ms sleep.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
            try {
                // The real sleep gives work on other threads, such as file writes, time to finish.
                // Idling the looper alone does not.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that the given one starts. */
    static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept the first time it is
        // non-null. The array lets the lambda assign it.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** App time, in ms, that SplashActivity takes to open the main screen. */
    static long splashMillis() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Under Robolectric the uptime clock advances only as the looper idles, so the difference
        // is app time, not real time.
        long start = SystemClock.uptimeMillis();
        nextStarted(splash);
        return SystemClock.uptimeMillis() - start;
    }

    /** Launches the app as the user does and returns the main screen it ends on. */
    static RelaxSoundsActivity launch() {
        return launchController().get();
    }

    static ActivityController<RelaxSoundsActivity> launchController() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        // The splash's intent is passed on so the main screen sees the extras the splash set.
        ActivityController<RelaxSoundsActivity> controller = Robolectric.buildActivity(RelaxSoundsActivity.class, main).setup();
        // Lets work posted during setup run before the test looks at the screen.
        idle(100);
        return controller;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    static <T extends AbstractHomeSubPage> T page(Activity main, int position) {
        @SuppressWarnings("unchecked")
        T page = (T) ((ViewPager) main.findViewById(R.id.pager)).getChildAt(position);
        return page;
    }

    @SuppressWarnings("deprecation")
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        // Receivers react only to the broadcast, not to the changed network state alone.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Robolectric neither runs a bound service nor decodes media: the test builds the service and
     * hands its binder to bindService, and gives every source 10 s of media, recording the sources
     * asked for. A source in failing cannot be opened. Frames are drawn as app time passes, as on a
     * device: run at once, the player's endless disc rotation would race the clock ahead.
     */
    static SoundClubService boundService(final List<DataSource> sources, final List<DataSource> failing) {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // MediaInfo(10000, 0): 10 s long and prepared with no delay. A null result makes the
            // source fail to open.
            return failing.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        SoundClubService service = Robolectric.buildService(SoundClubService.class).create().get();
        // Any bindService to this component gets this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SoundClubService.class), service.onBind(null));
        return service;
    }

    static SoundPlayActivity openPlayer(String mixSoundId, boolean mix) {
        Intent intent = new Intent(app(), SoundPlayActivity.class);
        intent.putExtra("MixSoundId", mixSoundId);
        intent.putExtra("MIXFLAG", mix);
        SoundPlayActivity player = open(SoundPlayActivity.class, intent);
        // One second of app time lets the binding complete and playback start.
        idle(1000);
        return player;
    }

    /** A new, empty LeanCloud stand-in folder, used by the app from now on. */
    static File newCloud() throws IOException {
        File dir = Files.createTempDirectory("leancloud").toFile();
        // Later reads by the app use this folder, including in later tests, until another call
        // replaces it.
        System.setProperty("leancloud.dir", dir.getPath());
        return dir;
    }

    /** Writes text, with ' standing for " so that JSON reads well in the tests. */
    static void write(File file, String text) throws IOException {
        // Every single quote is replaced, so text written this way cannot contain a literal
        // apostrophe.
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    static void copyAsset(String asset, File to) throws IOException {
        try (InputStream in = app().getAssets().open(asset)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Four online sounds (two of category 0, two of category 2) with their thumbs and sources, and
     * one of each kind of main-page entry.
     */
    static File onlineCloud() throws IOException {
        File cloud = newCloud();
        write(new File(cloud, "Sounds.json"), "["
                + "{'objectId':'s1','title':'Heavy Rain','category':0,'thumb':'t1.png','source':'a1.wav'},"
                + "{'objectId':'s2','title':'Drizzle','category':0,'thumb':'t2.png','source':'a2.wav'},"
                + "{'objectId':'s3','title':'Temple Bell','category':2,'thumb':'t3.png','source':'a3.wav'},"
                + "{'objectId':'s4','title':'Om Chant','category':2,'thumb':'t4.png','source':'a4.wav'}]");
        write(new File(cloud, "MainOp.json"), "["
                + "{'objectId':'m1','soundId':'s1','optype':1,'cfimage':'b1.png'},"
                + "{'objectId':'m2','soundId':'s3','optype':2},"
                + "{'objectId':'m3','soundId':'s2','optype':3},"
                + "{'objectId':'m4','soundId':'s4','optype':4}]");
        // Files t1 to t4 and a1 to a4 match the thumb and source names in the rows above.
        for (int i = 1; i <= 4; i++) {
            copyAsset("rain.png", new File(cloud, "t" + i + ".png"));
            copyAsset("rain.wav", new File(cloud, "a" + i + ".wav"));
        }
        copyAsset("waves.png", new File(cloud, "b1.png"));
        return cloud;
    }
}
