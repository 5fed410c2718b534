package com.syvolin.library360.playerControllerUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syvolin.library360.R;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 1 (the clip-capture limit,
 * export progress). The unfilled part of the ring is drawn in the background color; a sweep of
 * the background ring, centred on the top, can be left transparent (setDrawTransparentCircleSweepAngle).
 * "progress" is a float property, so it can be driven by an ObjectAnimator.
 */
public class PlayerCircularProgressBar extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private float progress = 0f;
    private float transparentSweepAngle = 0f;
    private float strokeWidth;

    public PlayerCircularProgressBar(Context context) {
        this(context, null);
    }

    public PlayerCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = 4 * context.getResources().getDisplayMetrics().density;
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(context.getResources().getColor(R.color.fly_color_green));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(context.getResources().getColor(R.color.fly_color_grey));
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void setProgress(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Degrees of the background ring, centred on the top, that are not drawn. 0 draws the whole
     * ring.
     */
    public void setDrawTransparentCircleSweepAngle(float sweepAngle) {
        transparentSweepAngle = Math.max(0f, Math.min(360f, sweepAngle));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller of the two offered sizes.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        if (size == 0) {
            size = Math.max(width, height);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokeWidth / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= strokeWidth) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        circleBounds.set(left + half, top + half, left + size - half, top + size - half);

        float progressSweep = 360f * progress;
        // The background covers what the progress does not, less the transparent part at the top.
        float backgroundStart = -90f + Math.max(progressSweep, transparentSweepAngle / 2f);
        float backgroundEnd = 270f - transparentSweepAngle / 2f;
        if (backgroundEnd > backgroundStart) {
            canvas.drawArc(circleBounds, backgroundStart, backgroundEnd - backgroundStart, false, backgroundPaint);
        }
        if (progressSweep > 0f) {
            canvas.drawArc(circleBounds, -90f, progressSweep, false, progressPaint);
        }
    }
}
