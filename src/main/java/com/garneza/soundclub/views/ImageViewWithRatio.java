/*
 * Measures an image view whose height is its width times a ratio read from the ratio attribute of
 * the H2WRatio styleable, so the width comes from the parent and the height is forced to match.
 */
package com.garneza.soundclub.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garneza.soundclub.R;

/**
 * ImageView with preset aspect ratio
 */
@SuppressLint("AppCompatCustomView")
public class ImageViewWithRatio extends ImageView {

    private float aspectRatio;

    public ImageViewWithRatio(Context context) {
        super(context);
    }

    public ImageViewWithRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ImageViewWithRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.H2WRatio);

        if (attributes != null) {
            // Without the attribute the ratio is 1, giving a square; the TypedArray is recycled
            // straight after since only the float is kept.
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
        // For example a 400-pixel width with ratio 1.5 gives a 600-pixel height; an UNSPECIFIED
        // width spec makes getDefaultSize return 0, so both sides measure 0.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                (int) (getMeasuredWidth() * aspectRatio), MeasureSpec.EXACTLY);

        // Parental calling new dimensions
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
