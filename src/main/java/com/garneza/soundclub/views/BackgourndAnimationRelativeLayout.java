package com.garneza.soundclub.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.garneza.soundclub.R;

/**
 * RelativeLayout with animated background crossfade
 */
public class BackgourndAnimationRelativeLayout extends RelativeLayout {

    /**
     * Length of the crossfade in milliseconds.
     */
    final private int duration = 500;
    final private int backLayerIndex = 0;
    final private int foreLayerIndex = 1;


    /**
     * Layer 0 is the back image and layer 1 is the fore image drawn over it; the layout's
     * background is this layer stack.
     */
    private LayerDrawable backgroundLayers;
    private ObjectAnimator animator;

    public BackgourndAnimationRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayers();
        setupAnimator();
    }

    public BackgourndAnimationRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initLayers() {
        Drawable defLayer = ContextCompat.getDrawable(getContext(), R.drawable.ic_blackground);
        // Both layers start with the same image, the fore one as its own copy, so the background
        // looks the same whatever the fore layer's alpha is, and that alpha leaves the back alone.
        Drawable[] layers = {defLayer, defLayer.getConstantState().newDrawable().mutate()};
        backgroundLayers = new LayerDrawable(layers);
        // Each layer's id is its index, as setDrawableByLayerId is called with the indexes.
        backgroundLayers.setId(backLayerIndex, backLayerIndex);
        backgroundLayers.setId(foreLayerIndex, foreLayerIndex);
    }

    private void setupAnimator() {
        animator = ObjectAnimator.ofFloat(this, "number", 0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float number = (float) animation.getAnimatedValue();
                // Maps animation progress 0..1 to drawable alpha 0..255; for example, 0.5 gives
                // 127.
                final int alpha = (int) (number * 255);
                backgroundLayers.getDrawable(foreLayerIndex).setAlpha(alpha);
                // The layer stack is set as the background again on every frame as the fore layer
                // fades in.
                setBackground(backgroundLayers);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundLayers.setDrawableByLayerId(backLayerIndex, backgroundLayers.getDrawable(foreLayerIndex));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Swaps the fore layer's drawable and crossfades to it; View's own foreground is not
        // touched.
        backgroundLayers.setDrawableByLayerId(foreLayerIndex, foreground);
        animator.start();
    }
}
