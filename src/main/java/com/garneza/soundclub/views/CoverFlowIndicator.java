/*
 * Shows which of four pages a cover flow is on by swapping dot images: the four dots are found by
 * id once the layout is inflated, and setSelected then marks the dot at the given position with
 * the selected image and the rest with the normal one.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garneza.soundclub.R;

/**
 * Class designed for current position indicating in CoverFlow
 */
public class CoverFlowIndicator extends LinearLayout {

    /**
     * Null until onFinishInflate, so setSelected needs the view to come from a layout whose
     * children carry the cfi0 to cfi3 ids.
     */
    private ImageView firstDot, secondDot, thirdDot, fourthDot;

    public CoverFlowIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CoverFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        firstDot = (ImageView) findViewById(R.id.cfi0);
        secondDot = (ImageView) findViewById(R.id.cfi1);
        thirdDot = (ImageView) findViewById(R.id.cfi2);
        fourthDot = (ImageView) findViewById(R.id.cfi3);
    }

    /**
     * Overloads View.setSelected(boolean) rather than overriding it; for example setSelected(2)
     * marks only the third dot.
     */
    public void setSelected(int position) {

        // Every branch sets all four dots, so the previous selection need not be known; a position
        // outside 0 to 3 matches no branch and leaves every dot unchanged.
        if (position == 0) {
            firstDot.setImageResource(R.drawable.ic_cfi_selected);
            secondDot.setImageResource(R.drawable.ic_cfi_normal);
            thirdDot.setImageResource(R.drawable.ic_cfi_normal);
            fourthDot.setImageResource(R.drawable.ic_cfi_normal);
        } else if (position == 1) {
            firstDot.setImageResource(R.drawable.ic_cfi_normal);
            secondDot.setImageResource(R.drawable.ic_cfi_selected);
            thirdDot.setImageResource(R.drawable.ic_cfi_normal);
            fourthDot.setImageResource(R.drawable.ic_cfi_normal);
        } else if (position == 2) {
            firstDot.setImageResource(R.drawable.ic_cfi_normal);
            secondDot.setImageResource(R.drawable.ic_cfi_normal);
            thirdDot.setImageResource(R.drawable.ic_cfi_selected);
            fourthDot.setImageResource(R.drawable.ic_cfi_normal);
        } else if (position == 3) {
            firstDot.setImageResource(R.drawable.ic_cfi_normal);
            secondDot.setImageResource(R.drawable.ic_cfi_normal);
            thirdDot.setImageResource(R.drawable.ic_cfi_normal);
            fourthDot.setImageResource(R.drawable.ic_cfi_selected);
        }

    }
}
