/*
 * Lets a list measure to the height of its items when its height is not fixed, and nudges long
 * lists by one pixel during flings. onScrollStateChanged records the last scroll state, which
 * onScroll and onTouch read; both act only when the adapter holds more than maxItems entries and
 * that state is fling.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
    private static final int maxItems = 99;


    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    /**
     * -1 matches no scroll state, so no nudge happens until the list reports one.
     */
    private int scrollState = -1;

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                      int visibleItemCount, int totalItemCount) {
        // Nudges long lists while flinging
        if (getAdapter() != null && getAdapter().getCount() > maxItems) {
            if (scrollState == SCROLL_STATE_FLING) {
                scrollBy(0, -1);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }


    // Measures the height of up to maxItems items when the height is not exact
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newHeight;

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        if (mode == MeasureSpec.EXACTLY) {
            newHeight = getMeasuredHeight();
        } else {
            ListAdapter listAdapter = getAdapter();
            // Each of the first maxItems items is built fresh from the adapter with no recycled
            // view, measured with the list's own specs and summed, then one divider per counted
            // item is added; for three 100-pixel items and a 2-pixel divider the total is 306.
            int totalHeight = 0;
            if (listAdapter != null && !listAdapter.isEmpty()) {
                for (int i = 0; i < listAdapter.getCount() && i < maxItems; i++) {

                    View listItem = listAdapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    totalHeight += listItem.getMeasuredHeight();
                }
                int size = listAdapter.getCount();
                if (size > maxItems) size = maxItems;
                totalHeight += getDividerHeight() * (size);
            }
            newHeight = totalHeight;
            // Under AT_MOST the total is capped at the given size, so the same 306 under a 250
            // limit gives 250; UNSPECIFIED keeps 306, and an empty or missing adapter gives 0.
            if (mode == MeasureSpec.AT_MOST) {
                if (newHeight > height) {
                    newHeight = height;
                }
            }
        }

        setMeasuredDimension(this.getMeasuredWidth(), newHeight);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (getAdapter() != null && getAdapter().getCount() > maxItems) {
            if (scrollState == SCROLL_STATE_FLING) {
                scrollBy(0, 1);
            }
        }
        // Returning false leaves the touch to the list's normal handling after the nudge.
        return false;
    }
}
