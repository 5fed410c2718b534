/*
 * Backs a spinner whose first row is a fixed label and whose other rows are the pages passed to
 * setPages, held in a private list. Positions are shifted by one throughout: getCount adds one for
 * the fixed row and getItem subtracts one, so position 1 is pages.get(0). The closed view and the
 * dropped-down rows both go through bindLabel and differ only in the layout they inflate.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.services.facebook.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner entries for the Facebook live stream target: position 0 is the user's own timeline (no
 * page), followed by the user's pages.
 */
public class PageAdapter extends BaseAdapter {
    private final Context context;
    private final List<Page> pages = new ArrayList<>();

    public PageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the listed pages; the timeline entry stays first.
     */
    public void setPages(List<Page> pages) {
        this.pages.clear();
        // The caller's list is copied, so later changes to it show only after the next setPages
        // call.
        this.pages.addAll(pages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Never below one: with no pages the spinner still offers the timeline row.
        return pages.size() + 1;
    }

    /**
     * Null for position 0, the timeline, else the page.
     */
    @Override
    public Page getItem(int position) {
        return position == 0 ? null : pages.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, R.layout.fly_live_view_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindLabel(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is and cast straight to TextView, so both layouts passed
        // in must have a TextView as their root view.
        TextView label = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        // Position 0 never reaches getItem here, which would return null for it; for example,
        // position 2 shows the name of pages.get(1).
        label.setText(position == 0 ? context.getString(R.string.facebook_timeline) : getItem(position).getName());
        return label;
    }
}
