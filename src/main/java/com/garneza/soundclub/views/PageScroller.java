/*
 * A Scroller whose scrolls can be made to finish at once: while skipDuration is true every
 * startScroll is given a zero duration, and otherwise the requested one.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Subclass of Scroller that can skip the duration of scrolling
 */
public class PageScroller extends Scroller {
    /**
     * Quintic ease-out, 1 + (t - 1)^5: it rises fast then slows, so t = 0.5 already gives 0.96875
     * of the distance.
     */
    private static final Interpolator quintOutInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };
    public boolean skipDuration;

    public void setSkipDuration(boolean skipDuration) {
        this.skipDuration = skipDuration;
    }

    public PageScroller(Context context) {
        this(context, quintOutInterpolator);
    }

    public PageScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int x, int y, int dx, int dy, int duration) {
        // a zero duration makes the scroll finish at once
        if (skipDuration) {
            super.startScroll(x, y, dx, dy, 0);
        } else {
            super.startScroll(x, y, dx, dy, duration);
        }
    }
}
