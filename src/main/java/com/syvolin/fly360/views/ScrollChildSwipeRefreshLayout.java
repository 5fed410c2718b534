/*
 * Lets a chosen view, rather than the direct child, decide whether pull-to-refresh may start. When
 * scrollUpChild is set and can still scroll up, the gesture scrolls that view instead of
 * triggering a refresh.
 */
package com.syvolin.fly360.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class ScrollChildSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * When null, the SwipeRefreshLayout default check is used.
     */
    private View scrollUpChild;

    public ScrollChildSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollChildSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Checks whether the designated child can still scroll up instead of the direct child.
    @Override
    public boolean canChildScrollUp() {
        // -1 asks whether the view can scroll toward its top.
        return (scrollUpChild != null) ? ViewCompat.canScrollVertically(scrollUpChild, -1): super.canChildScrollUp();
    }

    public void setScrollUpChild(View scrollUpChild) {
        this.scrollUpChild = scrollUpChild;
    }
}
