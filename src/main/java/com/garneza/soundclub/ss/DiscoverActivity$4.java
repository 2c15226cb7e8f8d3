/*
 * Pager adapter that serves the views in the activity's pages list, one page per entry.
 */
package com.garneza.soundclub.ss;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class DiscoverActivity$4 extends PagerAdapter {
    final DiscoverActivity activity;

    DiscoverActivity$4(DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so an identity check
        // matches them.
        return view == object;
    }

    @Override
    public final int getCount() {
        return activity.pages.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(activity.pages.get(position));
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Adds the view and returns that same view as the page key; destroyItem looks the view up
        // again by position, so both depend on the pages list keeping its order.
        container.addView(activity.pages.get(position));
        return activity.pages.get(position);
    }
}
