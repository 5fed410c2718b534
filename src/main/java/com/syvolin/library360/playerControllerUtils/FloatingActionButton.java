/*
 * Builds a clickable round button from a FrameLayout and places it over the activity's content.
 * The constructor first writes the gravity for a POSITION_ constant into the given layout params,
 * then sets an optional background and a single centered content child, and last adds the button
 * to the activity's content view with those same params. A FloatingActionMenu links itself through
 * setMenu, and from then on any change to a hidden state here tells that menu to hide its items.
 */
package com.syvolin.library360.playerControllerUtils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The round action button that a FloatingActionMenu opens from. build() places it on top of the
 * activity's content at one of the POSITION_ corners or edges; a FloatingActionMenu attached to it
 * lays its sub buttons out around it and follows its visibility.
 */
public class FloatingActionButton extends FrameLayout {

    /**
     * Any int outside 1 to 8, such as 0, falls to the bottom-right default in setPosition.
     */
    public static final int POSITION_TOP_CENTER = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_RIGHT_CENTER = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_BOTTOM_CENTER = 5;
    public static final int POSITION_BOTTOM_LEFT = 6;
    public static final int POSITION_LEFT_CENTER = 7;
    public static final int POSITION_TOP_LEFT = 8;

    /**
     * Stays null until setMenu is called, and setVisibility only reaches the menu when it is set.
     */
    private FloatingActionMenu menu;

    public FloatingActionButton(Context context, FrameLayout.LayoutParams layoutParams, int position,
                                int backgroundResource, View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        // This must run before attach, because attach adds the view with this same params object,
        // which only now carries the gravity.
        setPosition(position, layoutParams);
        // A resource id of 0 means no background, so the frame keeps none.
        if (backgroundResource != 0) {
            setBackgroundResource(backgroundResource);
        }
        if (contentView != null) {
            setContentView(contentView, contentParams);
        }
        setClickable(true);
        attach(layoutParams);
    }

    /**
     * Sets the gravity of the given params from a POSITION_ constant. Unknown values keep the
     * bottom-right corner.
     */
    public void setPosition(int position, FrameLayout.LayoutParams layoutParams) {
        int gravity;
        switch (position) {
            case POSITION_TOP_CENTER:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_TOP_RIGHT:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case POSITION_RIGHT_CENTER:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_BOTTOM_CENTER:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case POSITION_LEFT_CENTER:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_TOP_LEFT:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_RIGHT:
            default:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        // This changes the caller's params object in place, so params passed to the builder end up
        // with this gravity.
        layoutParams.gravity = gravity;
        setLayoutParams(layoutParams);
    }

    public void setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
        // Default params used when the caller passes none.
        if (contentParams == null) {
            contentParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        // Any gravity on caller-supplied params is replaced, so the content is always centered in
        // the button.
        contentParams.gravity = Gravity.CENTER;
        // Clears any earlier content, so the button holds at most one child view.
        removeAllViews();
        addView(contentView, contentParams);
    }

    /**
     * Adds the button to the activity's content view. Without an activity the button stays
     * detached and the caller places it.
     */
    public void attach(FrameLayout.LayoutParams layoutParams) {
        ViewGroup root = getActivityContentView();
        if (root != null) {
            // A view that already has a parent cannot be added again, so it is taken out of its
            // current parent first. Calling attach twice therefore moves the button rather than
            // failing.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            root.addView(this, layoutParams);
        }
    }

    /**
     * Does nothing if the button has no parent.
     */
    public void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private ViewGroup getActivityContentView() {
        // Only a context that is itself an Activity gives a content view. Any other context
        // returns null, and the button is then left unattached.
        if (getContext() instanceof Activity) {
            View content = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            if (content instanceof ViewGroup) {
                return (ViewGroup) content;
            }
        }
        return null;
    }

    void setMenu(FloatingActionMenu menu) {
        this.menu = menu;
    }

    /**
     * An attached menu hides its open sub buttons while this button is not visible.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Both INVISIBLE and GONE hide the menu's items. Setting VISIBLE again does not bring them
        // back.
        if (menu != null && visibility != VISIBLE) {
            menu.hideItems();
        }
    }

    /**
     * Collects the button's look; build() makes the button and attaches it.
     */
    public static class FloatingActionButtonBuilder {
        private final Context context;
        private FrameLayout.LayoutParams layoutParams;
        /**
         * The builder's defaults are the bottom-right corner and no background (0).
         */
        private int position = POSITION_BOTTOM_RIGHT;
        private int backgroundResource = 0;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;

        public FloatingActionButtonBuilder(Context context) {
            this.context = context;
            // Wrap-content params with no gravity, which build() fills in through setPosition.
            layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        public FloatingActionButtonBuilder setLayoutParams(FrameLayout.LayoutParams params) {
            this.layoutParams = params;
            return this;
        }

        public FloatingActionButtonBuilder setBackgroundResource(int backgroundResource) {
            this.backgroundResource = backgroundResource;
            return this;
        }

        public FloatingActionButtonBuilder setPosition(int position) {
            this.position = position;
            return this;
        }

        public FloatingActionButtonBuilder setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        public FloatingActionButton build() {
            // Each call makes a new button and attaches it right away. Every button built here
            // reuses the same layoutParams object.
            return new FloatingActionButton(context, layoutParams, position, backgroundResource, contentView, contentParams);
        }
    }
}
