package com.garneza.soundclub;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base view of the pages of the main screen. The hosting activity hands itself over with
 * setActivity before it starts the page; the page hooks do nothing unless a page needs them.
 */
public abstract class AbstractHomeSubPage extends FrameLayout {

    /**
     * Null until setActivity runs. Constructors run during inflation, before that call, so they
     * must not use it.
     */
    protected Activity activity;

    public AbstractHomeSubPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractHomeSubPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The hooks are empty, so a page overrides only those it needs. onPageSelected also gets false
     * for every page not shown.
     */
    public void refresh() {
    }

    public void onPageSelected(boolean selected) {
    }

    public void destroy() {
    }
}
