/*
 * Puts the six views of FlyCategoriesFragment's layout into its fields and nulls them on unbind.
 * Every lookup is required, so binding throws if the layout lacks any of these ids, or, for the
 * typed lookups, holds a view of another class. The fragment keeps the returned Unbinder and calls
 * unbind from onDestroyView. Target is cleared first, so a second unbind throws
 * IllegalStateException.
 */
package com.syvolin.fly360.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;
import com.syvolin.fly360.views.ScrollChildSwipeRefreshLayout;

public class FlyCategoriesFragment_ViewBinding implements Unbinder {
  private FlyCategoriesFragment target;

  public FlyCategoriesFragment_ViewBinding(FlyCategoriesFragment target, View source) {
    this.target = target;

    target.mRootView = Utils.findRequiredViewAsType(source, R.id.videos_container, "field 'mRootView'", ViewGroup.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefreshLayout'", ScrollChildSwipeRefreshLayout.class);
    target.mProgressView = Utils.findRequiredView(source, R.id.progress_view, "field 'mProgressView'");
    target.mNoInternetView = Utils.findRequiredView(source, R.id.explore_no_internet, "field 'mNoInternetView'");
    target.mNoInternetMainView = Utils.findRequiredViewAsType(source, R.id.explore_no_internet_text, "field 'mNoInternetMainView'", TextView.class);
    // The view must be a ListView, because the fragment adds a footer to it and sets a
    // ListAdapter.
    target.mVideosView = Utils.findRequiredViewAsType(source, R.id.videos_list, "field 'mVideosView'", ListView.class);
  }

  @Override
  public void unbind() {
    FlyCategoriesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mSwipeRefreshLayout = null;
    target.mProgressView = null;
    target.mNoInternetView = null;
    target.mNoInternetMainView = null;
    target.mVideosView = null;
  }
}
