/*
 * A ListView that grows with its content until it reaches a height limit read from a dimension
 * resource when the view is built, then stops at that limit.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.garneza.soundclub.R;

public class DynamicHeightListView extends ListView {

    /**
     * Fallback of 256 px, replaced in every constructor by loadMaxHeight.
     */
    private int maxHeight = 256;

    public DynamicHeightListView(Context context) {
        super(context);
        loadMaxHeight();
    }

    public DynamicHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMaxHeight();
    }

    public DynamicHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadMaxHeight();
    }

    /**
     * getDimension gives pixels as a float; the int cast truncates, so 255.9 becomes 255.
     */
    private void loadMaxHeight() {
        //load max height
        maxHeight = (int) getResources().getDimension(R.dimen.playlist_maxheight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // cap the measured height at maxHeight
        int scaleHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Only ever shrinks the size and keeps the mode: with maxHeight 300 and 500 available the
        // spec becomes 300; a zero limit, or an UNSPECIFIED spec whose size is 0, leaves it
        // unchanged.
        if(maxHeight > 0 && maxHeight < scaleHeight) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
