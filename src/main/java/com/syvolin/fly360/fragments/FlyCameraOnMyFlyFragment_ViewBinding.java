/*
 * Puts the title, arrow, two settings buttons and tab host of FlyCameraOnMyFlyFragment's layout
 * into its fields, and nulls them on unbind. The title, arrow and tab host are required, so
 * binding throws if any is missing. The two settings buttons are optional and stay null when the
 * layout lacks them, which is why the fragment null-checks them. A second unbind throws because
 * target is cleared first.
 */
package com.syvolin.fly360.fragments;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;

public class FlyCameraOnMyFlyFragment_ViewBinding implements Unbinder {
  private FlyCameraOnMyFlyFragment target;

  public FlyCameraOnMyFlyFragment_ViewBinding(FlyCameraOnMyFlyFragment target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.camera_title, "field 'mTitleTextView'", TextView.class);
    target.mArrowImageView = Utils.findRequiredViewAsType(source, R.id.camera_down_arrow, "field 'mArrowImageView'", ImageView.class);
    // An optional lookup returns null rather than throwing when the id is not in this layout.
    target.mSettingsButtonPortrait = Utils.findOptionalViewAsType(source, R.id.action_fly_camera_settings_toolbar_icon, "field 'mSettingsButtonPortrait'", ImageButton.class);
    target.mSettingsButtonLandscape = Utils.findOptionalViewAsType(source, R.id.land_action_fly_camera_settings_toolbar_icon, "field 'mSettingsButtonLandscape'", ImageButton.class);
    target.mTabHost = Utils.findRequiredViewAsType(source, android.R.id.tabhost, "field 'mTabHost'", FragmentTabHost.class);
  }

  @Override
  public void unbind() {
    FlyCameraOnMyFlyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mArrowImageView = null;
    target.mSettingsButtonPortrait = null;
    target.mSettingsButtonLandscape = null;
    target.mTabHost = null;
  }
}
