/*
 * Attaches a row's child views to the fields of a FlyCameraAdapter.ViewHolder, and later detaches
 * them. ButterKnife.bind in the holder's constructor finds this class by its name and runs its
 * constructor. The constructor looks up each view by id under the inflated row and stores it in
 * the matching field. unbind clears the same twelve fields, and it may run only once.
 */
package com.syvolin.fly360.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;
import com.syvolin.fly360.views.FlyDownloadProgressBar;

public class FlyCameraAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * This is the holder whose fields get filled. unbind sets it to null, which is how a second
     * unbind is detected.
     */
    private FlyCameraAdapter.ViewHolder target;

    public FlyCameraAdapter$ViewHolder_ViewBinding(FlyCameraAdapter.ViewHolder target, View source) {
        this.target = target;
        // Each required lookup throws if the id is absent from source or the view is not of the
        // given class. The quoted text names the field in that error, so a layout missing any of
        // these ids fails when the holder is built rather than on first use.
        target.thumbImage = Utils.findRequiredViewAsType(source, R.id.on_my_camera_thumbnail, "field 'thumbImage'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.on_my_camera_video_title, "field 'title'", TextView.class);
        target.downloadView = Utils.findRequiredViewAsType(source, R.id.downloadView, "field 'downloadView'", ImageView.class);
        target.duration = Utils.findRequiredViewAsType(source, R.id.on_my_camera_video_duration, "field 'duration'", TextView.class);
        target.thumb_progress = Utils.findRequiredViewAsType(source, R.id.thumbnail_progress_spinner, "field 'thumb_progress'", ProgressBar.class);
        target.downloadProgress = Utils.findRequiredViewAsType(source, R.id.downloadProgress, "field 'downloadProgress'", FlyDownloadProgressBar.class);
        // downloadSpinner is declared as a plain View, so this lookup checks only that the view is
        // present, not its class.
        target.downloadSpinner = Utils.findRequiredView(source, R.id.downloadSpinner, "field 'downloadSpinner'");
        target.downloadControlsLayout = Utils.findRequiredViewAsType(source, R.id.download_controls, "field 'downloadControlsLayout'", ViewGroup.class);
        target.overlayView = Utils.findRequiredView(source, R.id.on_my_camera_overlay, "field 'overlayView'");
        target.mRootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'mRootView'", RelativeLayout.class);
        target.mOnMyCameraEditCheck = Utils.findRequiredViewAsType(source, R.id.on_my_camera_edit_check, "field 'mOnMyCameraEditCheck'", CheckBox.class);
        target.mOnMyCameraLinearLayout = Utils.findRequiredViewAsType(source, R.id.on_my_camera_linear_layout, "field 'mOnMyCameraLinearLayout'", LinearLayout.class);
    }

    public void unbind() {
        FlyCameraAdapter.ViewHolder target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The reference is cleared before the fields, so any later unbind call reaches the
            // IllegalStateException above.
            this.target = null;
            target.thumbImage = null;
            target.title = null;
            target.downloadView = null;
            target.duration = null;
            target.thumb_progress = null;
            target.downloadProgress = null;
            target.downloadSpinner = null;
            target.downloadControlsLayout = null;
            target.overlayView = null;
            target.mRootView = null;
            target.mOnMyCameraEditCheck = null;
            target.mOnMyCameraLinearLayout = null;
        }
    }
}
