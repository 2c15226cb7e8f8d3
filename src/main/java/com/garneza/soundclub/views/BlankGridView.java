/*
 * Lets a grid report taps that land between or beyond its items: a listener set through
 * setOnTouchBlankPositionListener is asked to handle the release of any touch whose point maps to
 * no item, and every other event goes through normal GridView handling.
 */
package com.garneza.soundclub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView with touch on blank listener
 */
public class BlankGridView extends GridView
{
    public BlankGridView(Context context)
    {
        super(context);
    }

    public BlankGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BlankGridView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private OnBlankTouchListener blankTouchListener;

    public void setOnTouchBlankPositionListener(OnBlankTouchListener l) {
        blankTouchListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (blankTouchListener != null)
        {
            // A disabled grid with a listener consumes the event only if it is clickable or
            // long-clickable, and neither the listener nor the grid reacts to it.
            if (!isEnabled())
            {
                return (isClickable() || isLongClickable());
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    && pointToPosition((int) ev.getX(), (int) ev.getY()) == AdapterView.INVALID_POSITION)
            {
                return blankTouchListener.onBlankTouch();
            }
        }
        return super.onTouchEvent(ev);
    }

    public interface OnBlankTouchListener
    {
        boolean onBlankTouch();
    }
}
