/*
 * Sizes a relative layout as a square whose side is the width its parent allows, ignoring the
 * height limit.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * ViewGroup that forces a square shape regardless
 * of the size contraints given to it.
 */
public class SquareGridLayout extends RelativeLayout {

    public SquareGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // The width's EXACTLY spec is passed for both sides, so a 360-pixel width yields a 360 by
        // 360 layout; an UNSPECIFIED width gives 0 by 0.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
