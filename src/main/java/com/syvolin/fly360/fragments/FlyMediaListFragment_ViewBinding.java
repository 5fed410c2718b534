/*
 * Connects FlyMediaListFragment's seven annotated fields to views in its inflated layout and
 * disconnects them later. ButterKnife.bind in onCreateView creates this object, and
 * unbinder.unbind() in onDestroyView nulls the same fields, so the fragment keeps no reference to
 * the destroyed view tree.
 */
package com.syvolin.fly360.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;
import com.syvolin.fly360.controls.FlyRefreshableListView;

public class FlyMediaListFragment_ViewBinding implements Unbinder {
  private FlyMediaListFragment target;

  public FlyMediaListFragment_ViewBinding(FlyMediaListFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent, naming the field in the message, and casts the view
    // to the field's type.
    target.mOnMyPhoneListView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_list, "field 'mOnMyPhoneListView'", FlyRefreshableListView.class);
    target.mNoVideosLayout = Utils.findRequiredViewAsType(source, R.id.no_media_found, "field 'mNoVideosLayout'", LinearLayout.class);
    target.mNoAccessLayout = Utils.findRequiredViewAsType(source, R.id.no_device_access, "field 'mNoAccessLayout'", LinearLayout.class);
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootLayout'", LinearLayout.class);
    target.mNoMediaTextView = Utils.findRequiredViewAsType(source, R.id.no_media_text, "field 'mNoMediaTextView'", TextView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_progress, "field 'mProgressView'", ViewGroup.class);
    target.mProgressMainView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_progress_text, "field 'mProgressMainView'", TextView.class);
  }

  @Override
  public void unbind() {
    FlyMediaListFragment target = this.target;
    // Unbinding twice throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOnMyPhoneListView = null;
    target.mNoVideosLayout = null;
    target.mNoAccessLayout = null;
    target.mRootLayout = null;
    target.mNoMediaTextView = null;
    target.mProgressView = null;
    target.mProgressMainView = null;
  }
}
