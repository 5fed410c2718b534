/*
 * Turns the horizontal SeekBar into a vertical one by swapping width and height for measuring and
 * sizing, rotating the canvas before drawing, and handling touches itself. The top edge maps to
 * the maximum and the bottom edge to zero. Every progress change, from touch or from setProgress,
 * goes through setProgressAndNotify. That method fires the listener kept in this class, not the
 * one the base class holds.
 */
package com.syvolin.fly360.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekbar extends SeekBar {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekbar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes swapped dimensions so the base class lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
        int heightMeasureSpec) {
        // Measures as if horizontal, with the specs swapped, then swaps the result back so the
        // view ends up tall rather than wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting left by the height puts the start of the horizontal
        // drawing at the bottom edge, so progress grows upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Progress comes from the touch height. With max 100, height 400 and y 100, the
                // result is 100 - (int)(100*100/400) = 75. A touch at y 0 gives the maximum.
                setProgressAndNotify(
                        getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                setProgressAndNotify(
                        getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressAndNotify(
                        getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                break;
        }
        // Consumes every event while enabled, and super.onTouchEvent is never called, so the base
        // SeekBar touch handling never runs.
        return true;
    }

    public final void setProgressAndNotify(int progress, boolean fromUser) {
        // The listener fires only when the value actually changes. An equal value skips it, but
        // the size refresh below still runs.
        if (progress != getProgress()) {
            super.setProgress(progress);
            if (changeListener != null) {
                changeListener.onProgressChanged(this, progress, fromUser);
            }
        }
        // Reruns the swapped size handling with the current dimensions, so the base class
        // recomputes its drawing for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener) {
        // Kept here and not passed to super, so only this class's touch and progress code ever
        // call it.
        changeListener = mListener;
    }

    @Override
    public final void setProgress(int progress) {
        setProgressAndNotify(progress, false);
    }
}
