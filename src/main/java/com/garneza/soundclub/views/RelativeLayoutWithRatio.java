/*
 * Sizes a relative layout so its height is its width times a ratio from the ratio attribute of the
 * H2WRatio styleable, and children are then laid out within that exact box.
 */
package com.garneza.soundclub.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garneza.soundclub.R;

/**
 * Relative layout with preset aspect ratio
 */
@SuppressLint("AppCompatCustomView")
public class RelativeLayoutWithRatio extends RelativeLayout {
    /**
     * Starts at 1, so a layout built from code alone is square.
     */
    private float aspectRatio = 1f;

    public RelativeLayoutWithRatio(Context context) {
        super(context);
    }

    public RelativeLayoutWithRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RelativeLayoutWithRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.H2WRatio);

        if (attributes != null) {
            // An absent attribute also reads as 1; the TypedArray is recycled once the value is
            // copied.
            aspectRatio = attributes.getFloat(R.styleable.H2WRatio_ratio, 1f);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set measured dimensions
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        // Height follows the width by the aspect ratio
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth(), MeasureSpec.EXACTLY);
        // A 300-pixel width at ratio 0.5 gives a 150-pixel height; the parent's height spec only
        // feeds getDefaultSize and does not limit the result.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                (int) (getMeasuredWidth() * aspectRatio), MeasureSpec.EXACTLY);

        // Courage 'super' revealing new dimensions
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
