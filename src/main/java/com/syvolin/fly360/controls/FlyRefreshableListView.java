package com.syvolin.fly360.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list with pull to refresh: pulling down while the list shows its first row shows a progress
 * wheel above it and, once released far enough, asks the listener to refresh; onRefreshComplete
 * hides the wheel again.
 */
public class FlyRefreshableListView extends LinearLayout implements AbsListView.OnScrollListener {

    /**
     * Told when the user pulled the list down to refresh it.
     */
    public interface OnListRefreshListener {
        void onListRefresh(FlyRefreshableListView refreshableListView);
    }

    protected ListView listView;
    private ProgressBar refreshHeader;
    private OnListRefreshListener listener;
    private boolean refreshing = false;
    private boolean atTop = true;
    private boolean pulling = false;
    private float downY;
    private int touchSlop;
    /**
     * Pull distance in pixels (72 dp) that starts a refresh when the finger is lifted.
     */
    private int refreshDistance;

    public FlyRefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FlyRefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlyRefreshableListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Builds the header and the list once; subclasses that call it again change nothing.
     */
    protected void init(Context context) {
        if (listView != null) {
            return;
        }
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (72 * context.getResources().getDisplayMetrics().density);

        refreshHeader = new ProgressBar(context);
        refreshHeader.setIndeterminate(true);
        refreshHeader.setVisibility(View.GONE);
        LayoutParams headerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(refreshHeader, headerParams);

        createListView(context);
    }

    /**
     * Creates listView, makes this view its scroll listener and adds it below the header.
     */
    protected void createListView(Context context) {
        listView = new ListView(context);
        listView.setOnScrollListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnListRefreshListener(OnListRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the refresh the listener was asked for and hides the progress wheel.
     */
    public void onRefreshComplete() {
        refreshing = false;
        refreshHeader.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        atTop = firstVisibleItem == 0 && (first == null || first.getTop() >= view.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward pull at the top of the list is taken from the list.
                if (!refreshing && atTop && event.getY() - downY > touchSlop) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                refreshHeader.setVisibility(event.getY() - downY > refreshDistance ? View.VISIBLE : View.GONE);
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (event.getY() - downY > refreshDistance) {
                    refreshing = true;
                    refreshHeader.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onListRefresh(this);
                    }
                } else {
                    refreshHeader.setVisibility(View.GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                refreshHeader.setVisibility(View.GONE);
                return true;
            default:
                return true;
        }
    }
}
