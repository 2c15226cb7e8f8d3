/*
 * Page-change listener that reacts only to selection: page 0 calls DiscoverActivity.access$3200
 * with false, page 1 calls it with true, and any other page does nothing.
 */
package com.garneza.soundclub.ss;

import android.support.v4.view.ViewPager;

final class DiscoverActivity$5 implements ViewPager.OnPageChangeListener {
    final DiscoverActivity activity;

    DiscoverActivity$5(DiscoverActivity activity) {
        this.activity = activity;
    }

    /**
     * Scroll progress and scroll state are ignored.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        if (position == 0) {
            DiscoverActivity.access$3200(activity, false);
        } else if (position == 1) {
            DiscoverActivity.access$3200(activity, true);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
