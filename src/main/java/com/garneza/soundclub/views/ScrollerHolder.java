package com.garneza.soundclub.views;

import android.support.v4.view.ViewPager;

import java.lang.reflect.Field;

/**
 * Puts a PageScroller in place of the ViewPager's own Scroller, so that page changes can skip
 * their scroll duration.
 */
public class ScrollerHolder {

    private final PageScroller pageScroller;

    public ScrollerHolder(ViewPager viewPager) {
        pageScroller = new PageScroller(viewPager.getContext());
        try {
            // Depends on the private field name in the support library. If the field is missing,
            // the constructor throws IllegalStateException.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Replaced at construction, so later scrolls use the PageScroller.
            scroller.set(viewPager, pageScroller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ViewPager has no mScroller field", e);
        }
    }

    public PageScroller getPageScroller() {
        return pageScroller;
    }
}
