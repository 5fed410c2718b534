/*
 * Binds FlyOnMyPhoneFragment's tab host field to R.id.tabhost, throwing if that view is missing,
 * and unbind nulls it again. A second unbind throws, because target is cleared on the first.
 */
package com.syvolin.fly360.fragments;

import android.support.v4.app.FragmentTabHost;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;

public final class FlyOnMyPhoneFragment_ViewBinding implements Unbinder {
  private FlyOnMyPhoneFragment target;

  public FlyOnMyPhoneFragment_ViewBinding(FlyOnMyPhoneFragment target, View source) {
    this.target = target;

    target.mTabHost = Utils.findRequiredViewAsType(source, R.id.tabhost, "field 'mTabHost'", FragmentTabHost.class);
  }

  @Override
  public void unbind() {
    FlyOnMyPhoneFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabHost = null;
  }
}
