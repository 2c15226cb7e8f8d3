/* Stand-in for the SwipeBackLayout library's SwipeBackLayout: wraps an activity's content;
   dragging from within 20dp of the left edge slides the content right, and releasing past
   a third of the width finishes the activity. */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only the left edge is tracked: other edge flags are stored but never acted on, and there is no
 * shadow, scrim or fling handling, unlike the library, where right and bottom edges work and a
 * fast fling also closes the activity.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    private static final int EDGE_SIZE_DP = 20;

    private final int touchSlop;
    private final float edgeSize;
    private int edgeFlags = EDGE_LEFT;
    private Activity activity;
    private View content;
    private boolean tracking;
    private boolean dragging;
    private float downX;

    public SwipeBackLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View child = decor.getChildAt(0);
        if (child != null) {
            decor.removeView(child);
            addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            content = child;
        }
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                tracking = content != null && (edgeFlags & EDGE_LEFT) != 0 && downX <= edgeSize;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging && ev.getX() - downX > touchSlop) {
                    dragging = true;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dx > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    content.setTranslationX(Math.max(0f, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(dx);
                }
                tracking = false;
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @SuppressWarnings("deprecation")
    private void release(float dx) {
        if (dx > getWidth() / 3f && activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            // Snaps back at once, where the library animates the content back into place.
            content.setTranslationX(0f);
        }
    }
}
