/*
 * RelativeLayout that measures itself as a square whose side is the height its parent offers,
 * ignoring the offered width.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRelativeLayout2 extends android.widget.RelativeLayout
{
    public SquareRelativeLayout2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareRelativeLayout2(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Under an UNSPECIFIED height spec getDefaultSize returns 0, so the whole square collapses
        // to zero size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childHeightSize = getMeasuredHeight();
        // The height becomes an exact spec used for both axes, so 300 of available height yields
        // 300 by 300 whatever the width.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
