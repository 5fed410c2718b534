/*
 * Wires the views of one on-my-phone list row into the fields of
 * FlyOnMyPhoneLazyAdapter.ViewHolder, and clears them again on unbind. ButterKnife.bind in the
 * holder's constructor creates this binding with the inflated row as its source. unbind sets each
 * field to null and may be called only once.
 */
package com.syvolin.fly360.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;
import com.syvolin.fly360.views.UploadProgressBar;

public class FlyOnMyPhoneLazyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FlyOnMyPhoneLazyAdapter.ViewHolder target;

  public FlyOnMyPhoneLazyAdapter$ViewHolder_ViewBinding(FlyOnMyPhoneLazyAdapter.ViewHolder target,
                                                        View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the row lacks the id or the view has another
    // type, naming the field from the quoted string, so the row layout must contain all ten ids.
    target.mVideoBadgeView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_badge, "field 'mVideoBadgeView'", ImageView.class);
    target.mUploadProgress = Utils.findRequiredViewAsType(source, R.id.uploadProgress, "field 'mUploadProgress'", UploadProgressBar.class);
    target.mThumb_progress = Utils.findRequiredViewAsType(source, R.id.thumb_loading, "field 'mThumb_progress'", ProgressBar.class);
    // The download spinner is bound as a plain View, so no type check applies to it.
    target.mDownloadSpinner = Utils.findRequiredView(source, R.id.downloadSpinner, "field 'mDownloadSpinner'");
    target.mShareView = Utils.findRequiredViewAsType(source, R.id.shareView, "field 'mShareView'", ImageView.class);
    target.mThumbnailImageView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_thumbnail, "field 'mThumbnailImageView'", ImageView.class);
    target.mShareRelativeLayout = Utils.findRequiredViewAsType(source, R.id.share_layout, "field 'mShareRelativeLayout'", ViewGroup.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_title, "field 'mTitleTextView'", TextView.class);
    target.mDurationTextView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_duration, "field 'mDurationTextView'", TextView.class);
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'mRootView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FlyOnMyPhoneLazyAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoBadgeView = null;
    target.mUploadProgress = null;
    target.mThumb_progress = null;
    target.mDownloadSpinner = null;
    target.mShareView = null;
    target.mThumbnailImageView = null;
    target.mShareRelativeLayout = null;
    target.mTitleTextView = null;
    target.mDurationTextView = null;
    target.mRootView = null;
  }
}
