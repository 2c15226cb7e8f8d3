package com.garneza.soundclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app once, the way its launcher icon does, with Robolectric as the device: the
 * LeanCloud stand-in reads the sample data in stubs/, SplashActivity opens the next screen, and
 * that screen's texts are printed and its picture saved as target/main-screen.png.
 * Run it with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so the path is in place for the first cloud read. It
        // is made absolute, so later reads do not depend on the working directory.
        System.setProperty("leancloud.dir", new File("stubs/leancloud-sample").getAbsolutePath());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls for at most 200 rounds of 50 ms of looper time, which is 10 s. It stops as soon as
        // the splash has recorded a started screen.
        for (int i = 0; i < 200 && next == null; i++) {
            runMainLooper(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("SplashActivity opened no screen");
        }
        // The class comes from the intent, so whichever screen the splash chose is shown, with the
        // extras it was given.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        // One simulated second lets posted work and the first layout settle before the texts are
        // read.
        runMainLooper(1000);

        System.out.println("On screen: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);

        // The root must be laid out by now. A zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Advances the main looper clock in 50 ms steps, rounding up: 120 runs 3 steps. The short real
     * sleep gives other threads time to post their results.
     */
    private static void runMainLooper(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Depth first, in child order. A hidden or off-screen view skips its whole subtree, and empty
     * texts are not printed.
     */
    private static void printTexts(View view) {
        // Views of the pages beside the shown one are laid out but off the screen.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
