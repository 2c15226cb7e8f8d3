/*
 * Sizes a relative layout to the width its parent allows and makes it one and a half times as
 * tall, then lays out children in that fixed box.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * ViewGroup that forces a 2:3 aspect ratio regardless
 * of the size contraints given to it.
 */

public class RectGridLayout extends RelativeLayout {

    public RectGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int width = getMeasuredWidth();
        // A 400-pixel width gives a 600-pixel height; both are passed as EXACTLY, so the parent's
        // height limit is ignored.
        int height = (int) (width * 1.5f);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
