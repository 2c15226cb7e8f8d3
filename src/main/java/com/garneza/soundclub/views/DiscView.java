/*
 * Shows a music cover on a disc image that can spin: setCover builds a two-layer drawable sized
 * from the screen width, with the cover scaled, inset and drawn under the disc bitmap, and the
 * public spinning methods start, pause, resume or reset an endless rotation of the whole view. The
 * rotation animator is made in onFinishInflate, so the view must come from a layout before those
 * methods are called.
 */
package com.garneza.soundclub.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.garneza.soundclub.R;
import com.garneza.soundclub.ScreenSizes;
import com.garneza.soundclub.player.MixSound;

/**
 * a DiscView to show spinning disc which contains constructed cover
 */
@SuppressLint("AppCompatCustomView")
public class DiscView extends ImageView {
    private MixSound mixSound;
    private ObjectAnimator rotateAnimator;
    private int screenWidth, screenHeight;

    public DiscView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.screenWidth = ScreenSizes.getWidth(context);
        this.screenHeight = ScreenSizes.getHeight(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rotateAnimator = createRotationAnimator(this);
    }

    public void setCover(MixSound mixSound) {
        this.mixSound = mixSound;
        setImageDrawable(createDiscDrawable(mixSound.getCoverBitmap()));
    }

    private Drawable createDiscDrawable(Bitmap cover) {
        // Sizes follow the screen width; on a 1080-pixel screen the disc is 812 and the cover 533
        // pixels wide after the casts truncate.
        int discSize = (int) (screenWidth * 0.75277776f);
        int coverSize = (int) (screenWidth * 0.49351853f);
        Bitmap disc = BitmapFactory.decodeResource(getResources(), R.drawable.ic_disc);
        disc = Bitmap.createScaledBitmap(disc, discSize, discSize, false);
        cover = createScaledCover(coverSize, cover);

        BitmapDrawable discLyaer = new BitmapDrawable(disc);
        RoundedBitmapDrawable coverLayer = RoundedBitmapDrawableFactory.create(getResources(), cover);

        discLyaer.setAntiAlias(true);
        coverLayer.setAntiAlias(true);

        // Layer order sets drawing order, so the disc bitmap is painted over the cover.
        Drawable[] layers = {coverLayer, discLyaer};
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // The cover layer is inset on all four sides; at 1080 pixels the inset is 139, so the
        // cover sits in the middle of the disc layer.
        int inset = (int) (0.25925922f * screenWidth / 2f);
        layerDrawable.setLayerInset(0, inset, inset, inset, inset);

        return layerDrawable;
    }

    private Bitmap createScaledCover(int size, Bitmap cover) {
        BitmapFactory.Options coverOptions = new BitmapFactory.Options();
        coverOptions.inJustDecodeBounds = true;
        int imageWidth = coverOptions.outWidth;
        int scale = imageWidth / size;
        if (scale <= 1) scale = 1;
        coverOptions.inJustDecodeBounds = false;
        coverOptions.inSampleSize = scale;
        coverOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // The result is the cover stretched to a size-by-size square with filtering, so a
        // non-square cover is distorted, not cropped.
        return Bitmap.createScaledBitmap(cover, size, size, true);
    }

    private ObjectAnimator createRotationAnimator(ImageView view) {
        // One full turn takes 20 seconds at constant speed and repeats without end until
        // cancelled.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(20000);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void requestResume() {
        startOrResumeAnimator();
    }

    private void requestPause() {
        pauseAnimator();
    }

    /**
     * Resumes from the paused angle when paused; otherwise starts the turn from 0 degrees.
     */
    private void startOrResumeAnimator() {
        if (rotateAnimator.isPaused()) {
            rotateAnimator.resume();
        } else {
            rotateAnimator.start();
        }
    }

    private void pauseAnimator() {
        rotateAnimator.pause();
    }

    // public API
    public void startSpinning() {
        requestResume();
    }

    public void pauseSpinning() {
        requestPause();
    }

    /**
     * Rotation is set to 0 before cancel, and cancel stops further updates, so the view stays
     * upright and the next startSpinning begins again from 0 degrees.
     */
    public void stopSpinning() {
        setRotation(0);
        rotateAnimator.cancel();
    }
}
