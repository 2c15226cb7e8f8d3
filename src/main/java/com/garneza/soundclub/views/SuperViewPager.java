/*
 * A ViewPager that, for moves of more than one page, sets skipDuration on the PageScroller from
 * its ScrollerHolder for the length of the super call, then clears it.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that jumps without scroll animation when moving more than one page
 */
public class SuperViewPager extends ViewPager {
    public SuperViewPager(Context context) {
        this(context, null);
    }

    public SuperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ScrollerHolder scrollerHolder = new ScrollerHolder(this);

    @Override
    public void setCurrentItem(int item) {
        // The single-argument form always asks for a smooth scroll.
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        final PageScroller pageScroller = scrollerHolder.getPageScroller();
        // From page 0, moving to 3 differs by 3 and sets the flag; moving to 1 differs by 1, and
        // the flag is cleared before the call.
        if (Math.abs(getCurrentItem() - item) > 1) {
            pageScroller.setSkipDuration(true);
            super.setCurrentItem(item, smoothScroll);
            pageScroller.setSkipDuration(false);
        } else {
            pageScroller.setSkipDuration(false);
            super.setCurrentItem(item, smoothScroll);
        }
    }
}
