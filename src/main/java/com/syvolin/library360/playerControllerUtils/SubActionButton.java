package com.syvolin.library360.playerControllerUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One of the round buttons a FloatingActionMenu fans out around its action button: a FrameLayout
 * with a background and a single content view (usually an icon), made by SubActionButtonBuilder.
 */
public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context, FrameLayout.LayoutParams layoutParams, Drawable backgroundDrawable,
                           View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        setLayoutParams(layoutParams);
        if (backgroundDrawable != null) {
            // Each button gets its own copy of the drawable state, so pressing one does not light
            // up the others built from the same builder.
            Drawable.ConstantState state = backgroundDrawable.getConstantState();
            setBackground(state != null ? state.newDrawable().mutate() : backgroundDrawable);
        }
        if (contentView != null) {
            setContentView(contentView, contentParams);
        }
        setClickable(true);
    }

    /**
     * Replaces the content. Without params the content fills the button.
     */
    public void setContentView(View contentView, FrameLayout.LayoutParams params) {
        if (params == null) {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // Copied, since one params object is commonly shared by every icon of a menu.
        FrameLayout.LayoutParams own = new FrameLayout.LayoutParams(params);
        own.gravity = android.view.Gravity.CENTER;
        // The content must not swallow taps meant for the button.
        contentView.setClickable(false);
        removeAllViews();
        addView(contentView, own);
    }

    /**
     * Collects the look of the next button. The builder can be reused: each build() takes the
     * content view set last.
     */
    public static class SubActionButtonBuilder {
        private final Context context;
        private FrameLayout.LayoutParams layoutParams;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;
        private Drawable backgroundDrawable;

        public SubActionButtonBuilder(Context context) {
            this.context = context;
            layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        public SubActionButtonBuilder setLayoutParams(FrameLayout.LayoutParams params) {
            this.layoutParams = params;
            return this;
        }

        public SubActionButtonBuilder setBackgroundDrawable(Drawable backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable;
            return this;
        }

        public SubActionButtonBuilder setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(context, new FrameLayout.LayoutParams(layoutParams), backgroundDrawable,
                    contentView, contentParams);
        }
    }
}
