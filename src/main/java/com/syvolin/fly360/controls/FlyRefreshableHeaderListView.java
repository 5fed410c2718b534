/*
 * Supplies a plain ListView as the refreshable list, so callers can add header views and toggle
 * header dividers through it. Each constructor runs the parent's setup and then calls init with
 * the context.
 */
package com.syvolin.fly360.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class FlyRefreshableHeaderListView extends FlyRefreshableListView {

    public FlyRefreshableHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FlyRefreshableHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlyRefreshableHeaderListView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void createListView(Context context) {
        listView = new ListView(context);
        listView.setOnScrollListener(this);
        addView(listView);
    }

    public void addHeader(View header) {
        listView.addHeaderView(header);
    }

    public void setHeaderDividersEnabled(boolean enabled) {
        listView.setHeaderDividersEnabled(enabled);
    }
}
