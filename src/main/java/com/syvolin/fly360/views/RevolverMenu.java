/*
 * Lays out the views an adapter supplies along an arc around the view's center, and shows or hides
 * them by rotating the whole view. setAdapter and each data change rebuild the children through
 * refreshChildren. onLayout gives each child a slice of angleRange in proportion to its weight and
 * records each child's center angle in childAngles. setRotationProgress rotates the view and uses
 * those angles to hide children outside the visible window. show and hide animate that progress
 * between angleRange (hidden pose) and 0. On every size change the view is shifted down and reset
 * to the hidden pose.
 */
package com.syvolin.fly360.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.syvolin.fly360.R;

import java.util.HashMap;
import java.util.Map;

public class RevolverMenu extends AdapterView<BaseAdapter> {

    /**
     * Sign multiplier for the rotation progress in setRotationProgress and updateChildVisibility.
     * It defaults to 1, and -1 reverses the turn.
     */
    private int direction;

    private DataSetObserver adapterObserver;
    /**
     * Starts as an empty adapter with zero items, so refreshChildren and the attach code have an
     * adapter before setAdapter is called.
     */
    private BaseAdapter adapter = new EmptyAdapter();

    /**
     * Total degrees that the children share in onLayout. It is also the progress value for the
     * hidden pose in show, hide and adjustTranslation.
     */
    private float angleRange;
    /**
     * Angle in degrees where the first child's arc begins. Angles follow Math.cos and Math.sin in
     * screen coordinates, so the y axis points down.
     */
    private float angleOffset;
    /**
     * In onLayout this is the distance from the view center to each child's center. getRadius uses
     * it differently, subtracting it from the smaller view side.
     */
    private int innerRadius;

    private Drawable innerCircle;

    private int selectedPosition = -1;
    private RectF circleBounds = new RectF();
    /**
     * Maps each child index to the angle of its arc center, filled by onLayout and cleared
     * together with the children. updateChildVisibility reads keys 0 through size - 1.
     */
    private Map<Integer, Float> childAngles = new HashMap<Integer, Float>();

    private boolean animating;
    private float childRotation = 0;
    /**
     * The last progress applied, reused at the end of onLayout so the visibility stays in step
     * after a re-layout.
     */
    private float currentRotationProgress = 0;
    /**
     * Kept so that show can cancel a hide still in progress.
     */
    private ValueAnimator hideAnimator;

    public RevolverMenu(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public RevolverMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RevolverMenu,
                0, 0);

        try {
            // Attributes are read by index. Missing values default to a range of 160, an offset of
            // 190 and an inner radius of 130 px.
            angleRange = array.getFloat(1, 160);
            angleOffset = array.getFloat(0, 190);

            innerRadius = array.getDimensionPixelSize(3, 130);

            direction = array.getColor(2, 1);

        } finally {
            array.recycle();
        }

        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setChildRotation(float childRotation) {
        this.childRotation = childRotation;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check on adapterObserver makes sure the observer is registered only once, even
        // if setAdapter already registered one.
        if (adapter != null && adapterObserver == null) {
            adapterObserver = new AdapterDataObserver();
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    private OnItemClickListener onItemClickListener;

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // Long clicks are not supported, and setting a listener throws.
        throw new RuntimeException("Method not supported");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null && adapterObserver != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // Unregistering from the old adapter stops its data changes from rebuilding this menu.
        if (this.adapter != null && adapterObserver != null)
            this.adapter.unregisterDataSetObserver(adapterObserver);

        this.adapter = adapter;
        adapterObserver = new AdapterDataObserver();
        this.adapter.registerDataSetObserver(adapterObserver);
        // Children are rebuilt at once, without waiting for a data-change notification.
        refreshChildren();
    }

    private void refreshChildren() {
        clearChildren();
        // Each rebuild asks the adapter for new views with a null convertView, so no views are
        // reused.
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = createChildView(i);
            child.forceLayout();
            // Copies width, height and weight from the view's own params. getChildParams casts
            // them, so adapter views must already carry RevolverLayoutParams.
            RevolverLayoutParams params = createDefaultParams(), paramsOld = getChildParams(child);
            params.width = paramsOld.width;
            params.height = paramsOld.height;
            params.weight = paramsOld.weight;
            // addViewInLayout does not request a layout for each child. The single requestLayout
            // after the loop covers all of them.
            addViewInLayout(child, i, params);
        }

        requestLayout();
        invalidate();
    }

    private void clearChildren() {
        childAngles.clear();
        removeAllViewsInLayout();
    }

    protected View createChildView(final int position) {
        final View child = adapter.getView(position, null, this);

        // The position is fixed when the view is created. The item id is looked up from the
        // adapter at click time.
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(RevolverMenu.this, child, position,
                            adapter.getItemId(position));
            }
        });

        return child;
    }

    public void setRotationProgress(float rotationProgress) {
        // Turns the whole view, including all children, by direction * progress degrees.
        setRotation(direction * rotationProgress);
        currentRotationProgress = rotationProgress;
        // Stores the progress before updating visibility, so that a later onLayout can reapply the
        // same value.
        updateChildVisibility(rotationProgress);
    }

    // Hides children whose angle falls outside the visible range.
    private void updateChildVisibility(float rotationProgress) {
        for (int i = 0; i < childAngles.size(); i++) {
            // Example: direction 1, offset 190, range 160, child center 270. At progress 0 the
            // angle is 80, inside 0..160, so the child is visible. At progress 160 the angle is
            // 240, so the child is hidden.
            float angle = childAngles.get(i) + direction * rotationProgress - angleOffset;
            if (angle > angleRange || angle < 0) {
                getChildAt(i).setVisibility(View.INVISIBLE);
            } else {
                getChildAt(i).setVisibility(View.VISIBLE);
            }

        }
    }

    public int getRadius() {
        int width = getWidth();
        int height = getHeight();
        float size = width > height ? height : width;
        // Example: an 800x600 view with innerRadius 130 gives (600 - 130) / 2 = 235.
        return (int) ((size - innerRadius) / 2);
    }

    public void setAngleOffset(float angleOffset) {
        this.angleOffset = angleOffset;
        requestLayout();
        invalidate();
    }

    public float getAngleOffset() {
        return angleOffset;
    }

    public void setInnerRadius(int innerRadius) {
        this.innerRadius = innerRadius;
        requestLayout();
        invalidate();
    }

    public int getInnerRadius() {
        return innerRadius;
    }

    public void setInnerCircle(Drawable drawable) {
        this.innerCircle = drawable;
        requestLayout();
        invalidate();
    }

    public void setInnerCircle(int resource) {
        this.innerCircle = getContext().getResources().getDrawable(resource);
        requestLayout();
        invalidate();
    }

    public void setInnerCircleColor(int color) {
        this.innerCircle = new ColorDrawable(color);
        requestLayout();
        invalidate();
    }

    public Drawable getInnerCircle() {
        return innerCircle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the largest measured child in each dimension, ignoring GONE
        // children, and at least the suggested minimum. resolveSize then fits that size to the
        // parent's spec.
        int maxWidth = 0;
        int maxHeight = 0;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());

        }
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    private RevolverLayoutParams getChildParams(View child) {
        return (RevolverLayoutParams) child.getLayoutParams();
    }

    public void show(boolean withAnimation) {
        if (hideAnimator != null) {
            // The hide animation is cancelled before the view is made VISIBLE. Cancelling an
            // Animator also fires its end callback, which sets GONE, and the next line then
            // overrides it.
            hideAnimator.cancel();
            hideAnimator = null;
        }
        this.setVisibility(View.VISIBLE);
        // Goes from the hidden pose (angleRange) to 0, showing children one after another as their
        // angles enter the window.
        ValueAnimator anim = ValueAnimator.ofFloat(angleRange, 0);


        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (Float) valueAnimator.getAnimatedValue();
                setRotationProgress(progress);
            }
        });

        if (withAnimation) {
            setChildRotation(0);
            anim.setDuration(500);
        } else {
            // A 1 ms animation makes the change almost instant, but it still goes through
            // setRotationProgress.
            anim.setDuration(1);
        }
        anim.start();
        // animating is set when show starts and cleared only by hide, not when this animation
        // ends.
        animating = true;

    }

    public void hide(boolean withAnimation) {
        animating = false;
        // The reverse of show, from 0 to angleRange. Its end listener sets the view GONE.
        ValueAnimator anim = ValueAnimator.ofFloat(0, angleRange);
        hideAnimator = anim;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (Float) valueAnimator.getAnimatedValue();
                setRotationProgress(progress);
            }
        });
        if (withAnimation) {
            anim.setDuration(500);
        } else {
            anim.setDuration(1);
        }
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    public void resetChildRotations(float childRotation) {
        int childcount = getChildCount();
        for (int i = 0; i < childcount; i++) {
            final View child = getChildAt(i);

            // Stores the given rotation so that an onLayout during the animation reapplies it.
            // Each child's end callback sets it back to 0.
            setChildRotation(childRotation);

            child.animate().rotation(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setChildRotation(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

        }
    }

    private void adjustTranslation() {
        // Example: height 900 gives 900 * (1 - 0.8 / 1.8) = 500 px. The menu then starts in the
        // hidden pose at angleRange degrees.
        setTranslationY((int) (getHeight() * (1.0 - 0.8f / 1.8f)));
        setRotationProgress(angleRange);
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change re-applies the downward shift and resets the menu to the hidden pose.
        adjustTranslation();
    }

    // Places the children on a circle, each covering an arc proportional to its weight.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.v("ResolverMenu", "onLayout " + left + ", " + top + ", " + right + ", " + bottom);

        int childCount = getChildCount();
        float weightSum = 0;
        for (int i = 0; i < childCount; i++) {
            // weightSum is the sum of all child weights, and each child's arc is its share of that
            // sum.
            weightSum += getChildParams(getChildAt(i)).weight;
        }


        int sizeX = getWidth();
        int sizeY = getHeight();
        int size = sizeX > sizeY ? sizeY : sizeX;
        float radius = innerRadius;

        // A square with the side of the smaller dimension, centered in the view. It is only stored
        // here.
        circleBounds.set((sizeX / 2) - (size / 2F), (sizeY / 2) - (size / 2F),
                (sizeX / 2) + (size / 2F), (size / 2F) + (sizeY / 2));

        int availableWidth = childCount > 0 ? getChildParams(getChildAt(0)).width : 0;
        float angle = angleOffset;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            RevolverLayoutParams params = getChildParams(child);
            // Example: range 160 and three children of weight 1 each get 53.33 degrees. The first
            // child starts at offset 190, so its center is at 216.67.
            float childAngle = (angleRange / weightSum) * params.weight;
            float center = angle + childAngle / 2;
            int centerX;
            int centerY;

            if (childCount > 1) {
                // Example: center 270 and radius 130 give cos 0 and sin -1. The child center is
                // then horizontally centered and 130 px above the view center, because screen y
                // grows downward.
                centerX = (int) (radius * Math.cos(Math.toRadians(center)));
                centerX += sizeX / 2;

                centerY = (int) (radius * Math.sin(Math.toRadians(center)));
                centerY += sizeY / 2;
            } else {
                // A single child is placed at the view center instead of on the circle.
                centerX = sizeX / 2;
                centerY = sizeY / 2;
            }

            childAngles.put(i, center);

            int childLeft, childTop, childRight, childBottom;

            int halfWidth = child.getMeasuredWidth() / 2;
            int halfHeight = child.getMeasuredHeight() / 2;

            // A FILL_PARENT dimension spans the whole view. Any other value centers the measured
            // size on the computed point.
            childLeft = params.width != LayoutParams.FILL_PARENT ? centerX - halfWidth : 0;
            childTop = params.height != LayoutParams.FILL_PARENT ? centerY - halfHeight : 0;
            childRight = params.width != LayoutParams.FILL_PARENT ? centerX + halfWidth : sizeX;
            childBottom = params.height != LayoutParams.FILL_PARENT ? centerY + halfHeight : sizeY;
            child.layout(childLeft, childTop, childRight, childBottom);

            if (childLeft != child.getLeft() || childTop != child.getTop() ||
                    childRight != child.getRight() || childBottom != child.getBottom() ||
                    params.startAngle != angle || params.endAngle != angle + childAngle) {


            }

            // The arc's start and end are stored on the params, and angle moves on to where the
            // next child's arc begins.
            params.startAngle = angle;
            angle += childAngle;

            params.endAngle = angle;

            // Children keep their current rotation when childRotation is 0.
            if (childRotation != 0)
                child.setRotation(childRotation);
        }


        // Visibility can change here because childAngles was just rewritten.
        updateChildVisibility(currentRotationProgress);

        invalidate();

    }

    @Override
    public View getSelectedView() {
        // -1 means nothing is selected. setSelection stores any position without range checks.
        return selectedPosition == -1 ? null : getChildAt(selectedPosition);
    }

    @Override
    public void setSelection(int position) {
        selectedPosition = position;
    }

    protected RevolverLayoutParams createDefaultParams() {
        return new RevolverLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultParams();
    }

    protected RevolverLayoutParams convertLayoutParams(ViewGroup.LayoutParams layoutParams) {
        RevolverLayoutParams params = new RevolverLayoutParams(layoutParams.width,
                layoutParams.height);
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            // Weight carries over only from LinearLayout params. For every other type it stays at
            // the default of 1.
            params.weight = ((LinearLayout.LayoutParams) layoutParams).weight;
        }
        return params;
    }

    public RevolverLayoutParams createParamsFromAttributes(AttributeSet attrs) {
        return new RevolverLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type fail this check, so the framework converts them through
        // generateLayoutParams.
        return p instanceof RevolverLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createParamsFromAttributes(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams ll) {
        return convertLayoutParams(ll);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    private class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Every data change rebuilds all children from the adapter. onInvalidated has no extra
            // handling.
            refreshChildren();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    private class EmptyAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Never reached through refreshChildren, because getCount is 0.
            return new View(getContext());
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }


    }

    public static class RevolverLayoutParams extends LayoutParams {

        /**
         * Relative share of angleRange. Equal weights give equal arcs.
         */
        public float weight = 1;

        /**
         * Set by onLayout to the start and end angles of the child's arc.
         */
        private float startAngle;
        private float endAngle;

        public RevolverLayoutParams(int width, int height) {
            super(width, height);
        }

        public RevolverLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }



    }

    public void setAngleRange(float angle) {
        this.angleRange = angle;
        // Only invalidates and does not request a layout. The arcs and the visibility window use
        // the new range at the next layout, while show and hide use it right away.
        postInvalidate();
    }
}
