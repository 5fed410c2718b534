/*
 * Puts the views of a FlyCameraMediaListFragment's layout into that fragment's fields and attaches
 * click handlers, then undoes both on unbind. The constructor finds each view by resource id under
 * the source view, checks or casts its type, and assigns it straight to the fragment's
 * package-visible fields. The three filter buttons also get ButterKnife debouncing click listeners
 * that call cancelFilter or applyFilter on the fragment. Those buttons are kept in private fields
 * so unbind can remove their listeners. Because unbind clears the target reference first, it works
 * once and a second call throws.
 */
package com.syvolin.fly360.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;
import com.syvolin.fly360.views.ScrollChildSwipeRefreshLayout;

public class FlyCameraMediaListFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is set in the constructor and nulled by unbind, which treats null
   * as the sign that bindings were already cleared.
   */
  private FlyCameraMediaListFragment target;

  /**
   * These three fields hold the views that carry click listeners, kept only so unbind can detach
   * them. They are the same instances stored in the target's cancel, photo and video filter
   * fields.
   */
  private View cancelFilterClickView;

  private View photoFilterClickView;

  private View videoFilterClickView;

  public FlyCameraMediaListFragment_ViewBinding(final FlyCameraMediaListFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent under source or, for the AsType forms, if
    // the view has another class. The quoted text only names the field or method in that error
    // message.
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootView'", ViewGroup.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefreshLayout'", ScrollChildSwipeRefreshLayout.class);
    target.mProgressView = Utils.findRequiredView(source, R.id.progress_view, "field 'mProgressView'");
    target.mProgressMainView = Utils.findRequiredViewAsType(source, R.id.progress_main_view, "field 'mProgressMainView'", TextView.class);
    target.mNoMediaView = Utils.findRequiredView(source, R.id.no_media_view, "field 'mNoMediaView'");
    target.mNoMediaMainView = Utils.findRequiredViewAsType(source, R.id.no_media_text, "field 'mNoMediaMainView'", TextView.class);
    target.mNoHttpView = Utils.findRequiredView(source, R.id.ble_view, "field 'mNoHttpView'");
    target.mMediaView = Utils.findRequiredView(source, R.id.media_view, "field 'mMediaView'");
    target.mMediaListView = Utils.findRequiredView(source, R.id.list_view, "field 'mMediaListView'");
    target.mMediaListMainView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mMediaListMainView'", RecyclerView.class);
    target.mMediaListProgressView = Utils.findRequiredView(source, R.id.list_progress, "field 'mMediaListProgressView'");
    target.mFiltersView = Utils.findRequiredView(source, R.id.filters, "field 'mFiltersView'");
    // A clickable view is fetched once as a plain View and then cast for the field, so the
    // listener goes on the very instance the fragment holds.
    view = Utils.findRequiredView(source, R.id.cancel_filter, "field 'mCancelFilterView' and method 'cancelFilter'");
    target.mCancelFilterView = Utils.castView(view, R.id.cancel_filter, "field 'mCancelFilterView'", ImageButton.class);
    cancelFilterClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.photo_filter, "field 'mPhotoFilterView' and method 'applyFilter'");
    target.mPhotoFilterView = Utils.castView(view, R.id.photo_filter, "field 'mPhotoFilterView'", Button.class);
    photoFilterClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both filter buttons call the same applyFilter and pass the clicked view cast to Button,
        // so the fragment learns which filter was chosen from the Button it receives.
        target.applyFilter(Utils.castParam(p0, "doClick", 0, "applyFilter", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.video_filter, "field 'mVideoFilterView' and method 'applyFilter'");
    target.mVideoFilterView = Utils.castView(view, R.id.video_filter, "field 'mVideoFilterView'", Button.class);
    videoFilterClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.applyFilter(Utils.castParam(p0, "doClick", 0, "applyFilter", 0, Button.class));
      }
    });
    target.mDownloadToEditView = Utils.findRequiredView(source, R.id.download_to_edit_view, "field 'mDownloadToEditView'");
    target.mDownloadToEditText = Utils.findRequiredViewAsType(source, R.id.download_to_edit_text, "field 'mDownloadToEditText'", TextView.class);
    target.mDownloadToEditContinueButton = Utils.findRequiredViewAsType(source, R.id.continue_button, "field 'mDownloadToEditContinueButton'", Button.class);
  }

  @Override
  public void unbind() {
    FlyCameraMediaListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields makes any later unbind throw rather than touch
    // released views.
    this.target = null;

    target.mRootView = null;
    target.mSwipeRefreshLayout = null;
    target.mProgressView = null;
    target.mProgressMainView = null;
    target.mNoMediaView = null;
    target.mNoMediaMainView = null;
    target.mNoHttpView = null;
    target.mMediaView = null;
    target.mMediaListView = null;
    target.mMediaListMainView = null;
    target.mMediaListProgressView = null;
    target.mFiltersView = null;
    target.mCancelFilterView = null;
    target.mPhotoFilterView = null;
    target.mVideoFilterView = null;
    target.mDownloadToEditView = null;
    target.mDownloadToEditText = null;
    target.mDownloadToEditContinueButton = null;

    // Removing the listeners drops the views' references to the fragment, which the anonymous
    // listeners capture through target.
    cancelFilterClickView.setOnClickListener(null);
    cancelFilterClickView = null;
    photoFilterClickView.setOnClickListener(null);
    photoFilterClickView = null;
    videoFilterClickView.setOnClickListener(null);
    videoFilterClickView = null;
  }
}
