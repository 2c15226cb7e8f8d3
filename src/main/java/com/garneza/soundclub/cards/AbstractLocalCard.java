/*
 * Base CardView for cards; both constructors pass straight to CardView, and each subclass must
 * supply onDestroy.
 */
package com.garneza.soundclub.cards;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public abstract class AbstractLocalCard extends CardView {

    private static final String TAG = AbstractLocalCard.class.getSimpleName();
    private Activity activity;

    public AbstractLocalCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractLocalCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onDestroy();
}
