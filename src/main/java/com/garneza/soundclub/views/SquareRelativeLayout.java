/*
 * RelativeLayout that measures itself as a square whose side is the width its parent offers,
 * ignoring the offered height.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRelativeLayout extends android.widget.RelativeLayout
{
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Under EXACTLY or AT_MOST this takes the offered size, so an AT_MOST 400 width gives 400;
        // UNSPECIFIED gives 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // The same exact width spec goes to both axes, so children lay out in a 400 by 400 square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
