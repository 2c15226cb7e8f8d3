/*
 * Width and height come from the context's resource display metrics, so they are in pixels, not
 * dp.
 */
package com.garneza.soundclub;

import android.content.Context;

/**
 * Size of the display, in pixels.
 */
public class ScreenSizes {

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
