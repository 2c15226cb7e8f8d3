package com.garneza.soundclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host's part for the tests: Robolectric keeps static state between tests and runs the main looper
 * only when asked, so tests empty the shared caches and idle the looper until a condition holds.
 */
final class TestSupport {

    private TestSupport() {
    }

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

    /** Runs the main looper, letting time pass, until the condition holds (at most 20 s of app time). */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** The activity that the given one started next, once it has started one. */
    static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** Launches the app as the user does and returns the main screen it ends on. */
    static RelaxSoundsActivity launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = nextStarted(splash.get());
        return Robolectric.buildActivity(RelaxSoundsActivity.class, main).setup().get();
    }
}
