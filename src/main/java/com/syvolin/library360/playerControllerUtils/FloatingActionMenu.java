package com.syvolin.library360.playerControllerUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.syvolin.library360.playerAnimations.PlayerAnimationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of sub buttons that fan out on an arc around an action button (the player's "revolver").
 * Angles are in degrees with 0 pointing right and -90 straight up; the items are spread evenly
 * from the start to the end angle at the given radius from the centre of the action button, and
 * are added to the action button's parent while the menu is open.
 *
 * A locked menu ignores taps on its toggle and keeps its items folded away, while remembering
 * whether it is open; resumeAnimation brings the items of an open menu back.
 */
public class FloatingActionMenu {

    private static final int ANIMATION_DURATION = 300;

    private final View actionButtonView;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    private final List<MenuItem> menuItems;
    private boolean open = false;
    private boolean locked = false;
    private boolean openNotifyPending = false;
    private PlayerAnimationListener animationListener;
    private AnimatorSet runningAnimation;

    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!locked) {
                toggle(true);
            }
        }
    };

    public FloatingActionMenu(View actionButtonView, int startAngle, int endAngle, int radius,
                              List<MenuItem> menuItems) {
        this.actionButtonView = actionButtonView;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.menuItems = menuItems;
        actionButtonView.setClickable(true);
        actionButtonView.setOnClickListener(toggleClickListener);
        if (actionButtonView instanceof FloatingActionButton) {
            ((FloatingActionButton) actionButtonView).setMenu(this);
        }
    }

    public View getActionButtonView() {
        return actionButtonView;
    }

    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * The listener that opens and closes the menu, for views placed over the action button.
     */
    public View.OnClickListener getToggleClickListener() {
        return toggleClickListener;
    }

    public void setAnimationListener(PlayerAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Locking folds the items of an open menu away (the menu stays open); unlocking only lifts the
     * lock, resumeAnimation shows the items again.
     */
    public void setLocked(boolean locked) {
        if (locked && !this.locked) {
            boolean closing = runningAnimation != null && !open;
            cancelAnimation();
            hideItems();
            if (closing) {
                notifyClosed();
            }
        }
        this.locked = locked;
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    /**
     * The listener hears of the opening only when the menu was closed before.
     */
    public void open(boolean animated) {
        boolean wasOpen = open;
        open = true;
        openNotifyPending |= !wasOpen;
        showItems(animated, openNotifyPending);
    }

    /**
     * The listener hears of the closing only when the menu was open before.
     */
    public void close(boolean animated) {
        boolean wasOpen = open;
        open = false;
        openNotifyPending = false;
        cancelAnimation();
        if (!animated || !itemsShown()) {
            removeItems();
            if (wasOpen) {
                notifyClosed();
            }
            return;
        }
        Point center = getActionViewCenter();
        List<Animator> animators = new ArrayList<>();
        for (final MenuItem item : menuItems) {
            // Each item flies back into the centre of the action button while fading out.
            animators.add(ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, center.x - (item.x + item.width / 2)),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, center.y - (item.y + item.height / 2)),
                    PropertyValuesHolder.ofFloat(View.ROTATION, -270f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f)));
        }
        runningAnimation = new AnimatorSet();
        runningAnimation.playTogether(animators);
        runningAnimation.setDuration(ANIMATION_DURATION);
        runningAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        runningAnimation.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimation = null;
                if (!cancelled) {
                    removeItems();
                    notifyClosed();
                }
            }
        });
        runningAnimation.start();
    }

    /**
     * Shows the items of an open, unlocked menu again, e.g. after its action button was hidden.
     */
    public void resumeAnimation(boolean animated) {
        if (open && !locked && actionButtonView.getVisibility() == View.VISIBLE) {
            showItems(animated, openNotifyPending);
        }
    }

    /**
     * Takes the items off screen without changing the open state.
     */
    void hideItems() {
        cancelAnimation();
        removeItems();
    }

    private void showItems(final boolean animated, final boolean notify) {
        if (locked) {
            return;
        }
        cancelAnimation();
        final ViewGroup container = getContainer();
        if (container == null) {
            return;
        }
        if (actionButtonView.getWidth() == 0 && actionButtonView.getHeight() == 0) {
            // Not laid out yet: positions are known only after the next layout pass.
            actionButtonView.post(new Runnable() {
                @Override
                public void run() {
                    if (open && !locked && actionButtonView.getWidth() > 0) {
                        showItems(animated, notify);
                    }
                }
            });
            return;
        }
        Point center = getActionViewCenter();
        layoutItems(center);
        List<Animator> animators = new ArrayList<>();
        for (MenuItem item : menuItems) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height);
            params.setMargins(item.x, item.y, 0, 0);
            params.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
            if (item.view.getParent() != container) {
                if (item.view.getParent() != null) {
                    ((ViewGroup) item.view.getParent()).removeView(item.view);
                }
                container.addView(item.view, params);
            } else {
                item.view.setLayoutParams(params);
            }
            item.view.setVisibility(View.VISIBLE);
            if (animated) {
                // Items start folded into the action button's centre and spin out to their place.
                item.view.setTranslationX(center.x - (item.x + item.width / 2));
                item.view.setTranslationY(center.y - (item.y + item.height / 2));
                item.view.setRotation(0f);
                item.view.setScaleX(0f);
                item.view.setScaleY(0f);
                item.view.setAlpha(0f);
                animators.add(ObjectAnimator.ofPropertyValuesHolder(item.view,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
                        PropertyValuesHolder.ofFloat(View.ROTATION, 720f),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                        PropertyValuesHolder.ofFloat(View.ALPHA, item.alpha)));
            } else {
                item.view.setTranslationX(0f);
                item.view.setTranslationY(0f);
                item.view.setRotation(0f);
                item.view.setScaleX(1f);
                item.view.setScaleY(1f);
                item.view.setAlpha(item.alpha);
            }
        }
        // The action button stays on top of its items.
        actionButtonView.bringToFront();
        if (animators.isEmpty()) {
            if (notify) {
                notifyOpened();
            }
            return;
        }
        runningAnimation = new AnimatorSet();
        runningAnimation.playTogether(animators);
        runningAnimation.setDuration(ANIMATION_DURATION);
        runningAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        runningAnimation.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimation = null;
                if (!cancelled && notify) {
                    notifyOpened();
                }
            }
        });
        runningAnimation.start();
    }

    /**
     * Places the items evenly on the arc. A full circle gets as many gaps as items, an arc one gap
     * fewer, so both ends of an arc hold an item.
     */
    private void layoutItems(Point center) {
        int count = menuItems.size();
        if (count == 0) {
            return;
        }
        float sweep = endAngle - startAngle;
        int divisions = (Math.abs(sweep) >= 360 || count == 1) ? count : count - 1;
        for (int i = 0; i < count; i++) {
            MenuItem item = menuItems.get(i);
            float angle = count == 1 && Math.abs(sweep) < 360 ? startAngle + sweep / 2 : startAngle + sweep * i / divisions;
            double rad = Math.toRadians(angle);
            int cx = center.x + (int) Math.round(radius * Math.cos(rad));
            int cy = center.y + (int) Math.round(radius * Math.sin(rad));
            if (item.width == 0 || item.height == 0) {
                item.view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                item.width = item.view.getMeasuredWidth();
                item.height = item.view.getMeasuredHeight();
            }
            item.x = cx - item.width / 2;
            item.y = cy - item.height / 2;
        }
    }

    /**
     * Centre of the action button in the coordinates of its parent.
     */
    private Point getActionViewCenter() {
        return new Point((int) (actionButtonView.getX() + actionButtonView.getWidth() / 2f),
                (int) (actionButtonView.getY() + actionButtonView.getHeight() / 2f));
    }

    private ViewGroup getContainer() {
        return (actionButtonView.getParent() instanceof ViewGroup) ? (ViewGroup) actionButtonView.getParent() : null;
    }

    private boolean itemsShown() {
        for (MenuItem item : menuItems) {
            if (item.view.getParent() != null && item.view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private void removeItems() {
        for (MenuItem item : menuItems) {
            if (item.view.getParent() != null) {
                ((ViewGroup) item.view.getParent()).removeView(item.view);
            }
        }
    }

    private void cancelAnimation() {
        if (runningAnimation != null) {
            runningAnimation.cancel();
            runningAnimation = null;
        }
    }

    private void notifyOpened() {
        openNotifyPending = false;
        if (animationListener != null) {
            animationListener.showCancelNav();
        }
    }

    private void notifyClosed() {
        if (animationListener != null) {
            animationListener.refreshNavButtons();
        }
    }

    /**
     * A sub button with its place on the arc (top-left corner in the container) and size.
     */
    public static class MenuItem {
        public int x;
        public int y;
        public int width;
        public int height;
        public float alpha;
        public View view;

        public MenuItem(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            this.alpha = view.getAlpha();
        }
    }

    /**
     * Collects the items and the arc; attachTo names the action button.
     */
    public static class FloatingActionMenuBuilder {
        private final Context context;
        private final List<MenuItem> items = new ArrayList<>();
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;
        private View actionButtonView;

        public FloatingActionMenuBuilder(Context context) {
            this.context = context;
            this.radius = (int) (100 * context.getResources().getDisplayMetrics().density);
        }

        public FloatingActionMenuBuilder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public FloatingActionMenuBuilder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public FloatingActionMenuBuilder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        /**
         * The item's size comes from its layout params when they give one, else from measuring it.
         */
        public FloatingActionMenuBuilder addSubActionView(View subActionView) {
            ViewGroup.LayoutParams params = subActionView.getLayoutParams();
            int width = (params != null && params.width > 0) ? params.width : 0;
            int height = (params != null && params.height > 0) ? params.height : 0;
            items.add(new MenuItem(subActionView, width, height));
            return this;
        }

        public FloatingActionMenuBuilder attachTo(View actionButtonView) {
            this.actionButtonView = actionButtonView;
            return this;
        }

        public FloatingActionMenu build() {
            if (actionButtonView == null) {
                throw new IllegalStateException("attachTo must name the action button");
            }
            return new FloatingActionMenu(actionButtonView, startAngle, endAngle, radius, items);
        }
    }
}
