/*
 * Binds the two views FlyCategoryDetailFragment needs from its inflated layout and releases them
 * again. The constructor looks each view up by id and fails if one is missing, and unbind drops
 * the fragment's references.
 */
package com.syvolin.fly360.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;

public class FlyCategoryDetailFragment_ViewBinding implements Unbinder {
  private FlyCategoryDetailFragment target;

  public FlyCategoryDetailFragment_ViewBinding(FlyCategoryDetailFragment target, View source) {
    this.target = target;

    target.mNoInternetView = Utils.findRequiredView(source, R.id.explore_no_internet, "field 'mNoInternetView'");
    target.mFlyMediaListView = Utils.findRequiredViewAsType(source, R.id.flymedia_list, "field 'mFlyMediaListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FlyCategoryDetailFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNoInternetView = null;
    target.mFlyMediaListView = null;
  }
}
