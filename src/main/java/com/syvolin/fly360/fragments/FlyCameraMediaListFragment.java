/*
 * Shows the media stored on a connected camera as a filterable, pull-to-refresh list and forwards
 * user actions and background notifications to a presenter it receives through onResult. The
 * presenter drives the screen by calling back view methods such as setRefreshing, showMediaList,
 * showEmptyState and showMediaForDevice, while this class only toggles view visibility and builds
 * intents for the media player activity. A thumbnail service runs from onCreate to onDestroy. The
 * event bus subscription and five local broadcast receivers are live only between onResume and
 * onPause, and each receiver turns one intent into one presenter call. Loading begins when
 * onResume, or the permission callback, calls presenter.onFinished.
 */
package com.syvolin.fly360.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.adapters.FlyCameraAdapter;
import com.syvolin.fly360.services.FlyThumbProcessorService;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.views.ItemClickSupport;
import com.syvolin.fly360.views.ScrollChildSwipeRefreshLayout;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlyCameraMediaListFragment extends Fragment implements MediaContract.MediaView {
    /**
     * Bound by ButterKnife in onCreateView and released in onDestroyView, so these view fields are
     * usable only while the fragment's view exists.
     */
    @BindView(R.id.root_layout)
    ViewGroup mRootView;
    @BindView(R.id.list)
    RecyclerView mMediaListMainView;
    @BindView(R.id.no_media_text)
    TextView mNoMediaMainView;
    @BindView(R.id.progress_main_view)
    TextView mProgressMainView;
    @BindView(R.id.refresh_layout)
    ScrollChildSwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.progress_view)
    View mProgressView;
    @BindView(R.id.list_progress)
    View mMediaListProgressView;
    @BindView(R.id.no_media_view)
    View mNoMediaView;
    @BindView(R.id.ble_view)
    View mNoHttpView;
    @BindView(R.id.media_view)
    View mMediaView;
    @BindView(R.id.download_to_edit_view)
    View mDownloadToEditView;
    @BindView(R.id.continue_button)
    Button mDownloadToEditContinueButton;
    @BindView(R.id.download_to_edit_text)
    TextView mDownloadToEditText;
    @BindView(R.id.list_view)
    View mMediaListView;
    @BindView(R.id.filters)
    View mFiltersView;
    @BindView(R.id.cancel_filter)
    ImageButton mCancelFilterView;
    @BindView(R.id.photo_filter)
    Button mPhotoFilterView;
    @BindView(R.id.video_filter)
    Button mVideoFilterView;

    /**
     * Set through onResult and cleared in onDestroy. The handlers below dereference it without a
     * null check, and onResume can call it directly, so onResult must run before the fragment
     * resumes.
     */
    private MediaContract.MediaPresenter presenter;
    /**
     * Created lazily by the first showMediaList call. The filter and empty-state methods use it
     * without a null check, so they rely on that call having happened; showError and showTitle do
     * check.
     */
    private FlyCameraAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Returned by ButterKnife.bind and kept so onDestroyView can release the bindings.
     */
    private Unbinder unbinder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onResume and onPause both use it to register and unregister the
        // same receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Start the thumb processing service
        Intent thumbProcessorIntent = new Intent(getActivity(), FlyThumbProcessorService.class);
        // Started here and stopped only in onDestroy, so the service keeps running while the
        // fragment is paused.
        getActivity().startService(thumbProcessorIntent);
        GoogleAnalyticsUtils.sendScreenView(getActivity(), "Camera/Videos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fly_camera_media_list, container, false);
        // Binding must happen before any of the @BindView fields are touched below.
        unbinder = ButterKnife.bind(this, root);

        ViewUtils.applyTypeface(mRootView, FlyApplication.getTypeface(getActivity()));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mMediaListMainView.setLayoutManager(layoutManager);
        mMediaListMainView.setHasFixedSize(true);

        ItemClickSupport itemClickSupport = ItemClickSupport.from(mMediaListMainView);
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Resolves the tapped position through the adapter and leaves the decision of how
                // to open that media to the presenter.
                presenter.openMedia(adapter.getMedia(position));
            }
        });

        itemClickSupport.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Stays false unless a popup is actually shown, so rows without an anchor or busy
                // files leave the long press unconsumed.
                boolean consumed = false;
                // Only rows whose layout contains a popup_anchor view can show the menu.
                View anchor = ButterKnife.findById(v, R.id.popup_anchor);
                if (anchor != null) {

                    final FlyMedia media = adapter.getMedia(position);

                    // busy files get no menu, so they cannot be deleted

                    SharedPreferences sharedpref = getActivity().getSharedPreferences("busyFilesPrefs", Context.MODE_PRIVATE);

                    // Every stored value in the busy-files preferences is compared, as a string,
                    // with this media's file path, whatever its key; one match returns before any
                    // menu is built.
                    for (Object key: sharedpref.getAll().values()){

                        if (String.valueOf(key).equals(media.getFilePath())) {
                            consumed = false;
                            return consumed;
                        }
                    }
                        // display pop up menu now since this not a busy file
                        PopupMenu menu = new PopupMenu(getActivity(), anchor);
                        menu.setGravity(Gravity.END);
                        String[] menuItems = getResources().getStringArray(R.array.camera_roll_menu_array);
                        for (int i = 0; i < menuItems.length; i++) {
                            // Each item's id is its index in the string array, which the click
                            // handler uses to look the label back up.
                            menu.getMenu().add(2, i, i, menuItems[i]);
                        }
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean consumed = false;
                                int itemId = item.getItemId();
                                String[] menuItems = getResources().getStringArray(R.array.camera_roll_menu_array);

                                // The action is chosen by comparing the array label with the
                                // delete string, so any other item leaves the click unconsumed.
                                if (menuItems[itemId].equals(getString(R.string.delete))) {
                                    // The extension is dropped only for the name shown in the
                                    // dialog; the presenter still receives the whole media object.
                                    final String displayName = LibraryCommonUtils.removeExtension(media.getFileName());

                                    final ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CustomFontTheme);
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(wrapper, R.style.Theme_360fly_AlertDialogStyle);
                                    alertDialogBuilder.setTitle(R.string.delete_confirm_title);
                                    alertDialogBuilder.setMessage(getResources().getString(R.string.delete_confirm_message, displayName));
                                    alertDialogBuilder.setPositiveButton(R.string.delete_confirm_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion starts only after the user confirms in the
                                            // dialog.
                                            presenter.deleteMedia(media);
                                        }
                                    });
                                    // A null listener makes cancel just close the dialog.
                                    alertDialogBuilder.setNegativeButton(R.string.delete_confirm_cancel, null);
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                    consumed = true;
                                }
                                return consumed;
                            }
                        });
                        menu.show();
                        consumed = true;
                    }
                    return consumed;
                }
        });


        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.fly_color_green));
        mSwipeRefreshLayout.setScrollUpChild(mMediaListMainView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh asks the presenter to load with 0 and false; the list is later
                // replaced or appended depending on the refreshMode passed to showMediaList.
                presenter.loadMedia(0, false);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undone in onPause. EventBus rejects registering the same subscriber twice, so this call
        // and the unregister call must stay paired.
        EventBus.getDefault().register(this);

        // Register for HTTP status changes and notifications from the thumb processor
        localBroadcastManager.registerReceiver(httpStatusReceiver,
		        new IntentFilter("FLY_HTTP_STATUS_CHANGED_ACTION"));

        localBroadcastManager.registerReceiver(downloadCompleteReceiver,
		        new IntentFilter("com.syvolin.action.DOWNLOAD_COMPLETE"));

        localBroadcastManager.registerReceiver(downloadFailedReceiver,
		        new IntentFilter("com.syvolin.action.DOWNLOAD_FAILED"));

        localBroadcastManager.registerReceiver(thumbCreatedReceiver,
		        new IntentFilter("com.syvolin.action.THUMB_CREATED"));

        localBroadcastManager.registerReceiver(downloadPhotoReceiver, new IntentFilter(
                "com.syvolin.action.DOWNLOAD_PHOTO"));

        // Ask for storage permission
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult. Until the permission is
            // granted, presenter.onFinished() is deferred to that callback.
            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else if ("base".equalsIgnoreCase("china")) {

            // The home device's MAC address prefixes the preference key, so the flag is stored per
            // camera.
            String cameraKey = FlyApplication.getCache(getActivity()).getHomeDevice().getMacAddress();
            final SharedPreferences prefs  = getActivity().getSharedPreferences("camera_info_pref", 0);

            // Show the download-to-edit hint once per camera
            String cameraMediaInfoPrompt = cameraKey + "-download_media_info_dlg_prompted";
            if (!prefs.getBoolean(cameraMediaInfoPrompt, false)) {

                // The progress container is shown first, then its text is swapped for the hint
                // panel, so the hint takes the place of the progress text.
                setRefreshing(true);

                mProgressMainView.setVisibility(View.GONE);
                mDownloadToEditView.setVisibility(View.VISIBLE);

                setupDownloadHint();

                // In this path loading waits for the button: it stores the flag, restores the
                // progress text and only then calls onFinished.
                mDownloadToEditContinueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The same key as checked above, so later resumes for this camera call
                        // onFinished straight away.
                        editor.putBoolean(cameraKey + "-download_media_info_dlg_prompted", true);
                        editor.apply();

                        mProgressMainView.setVisibility(View.VISIBLE);
                        mDownloadToEditView.setVisibility(View.GONE);

                        setRefreshing(true);
                        presenter.onFinished();
                    }
                });
            } else {
                presenter.onFinished();
            }
        } else {
            presenter.onFinished();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register call in onResume.
        EventBus.getDefault().unregister(this);

        // Unregister the receivers registered in onResume
        localBroadcastManager.unregisterReceiver(httpStatusReceiver);
        localBroadcastManager.unregisterReceiver(downloadCompleteReceiver);
        localBroadcastManager.unregisterReceiver(downloadFailedReceiver);
        localBroadcastManager.unregisterReceiver(thumbCreatedReceiver);
        localBroadcastManager.unregisterReceiver(downloadPhotoReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound view references.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        // The receivers were already unregistered in onPause, so none of them can reach the
        // cleared presenter.
        presenter = null;
        // Stop the thumb processing service
        Intent thumbProcessorIntent = new Intent(getActivity(), FlyThumbProcessorService.class);
        // Stops the service started in onCreate.
        getActivity().stopService(thumbProcessorIntent);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denied or cancelled request, where grantResults is empty, leaves onFinished
                // uncalled, so nothing loads until a later onResume finds the permission granted.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    presenter.onFinished();
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    @OnClick({R.id.video_filter, R.id.photo_filter})
    public void applyFilter(Button button) {
        int id = button.getId();
        // A button acts only when its type differs from the current filter; e.g. pressing video
        // while the filter is already 2 changes nothing.
        int filter = adapter.getFilterType();

        // filter types: 0 = none, 1 = photos, 2 = videos
        if (id == R.id.video_filter && filter != 2) {
            setCancelFilterVisible(true);
            setVideoFilterActivated(true);
            setPhotoFilterActivated(false);
            adapter.setFilterType(2);
            // Recomputed because the filtered list can be empty even when media of the other type
            // exists.
            updateEmptyState();
        } else if (id == R.id.photo_filter && filter != 1) {
            adapter.setFilterType(1);
            setCancelFilterVisible(true);
            setPhotoFilterActivated(true);
            setVideoFilterActivated(false);
            updateEmptyState();
        }
    }

    @OnClick(R.id.cancel_filter)
    public void cancelFilter() {
        // Going back to type 0 shows all media again and hides the cancel button.
        adapter.setFilterType(0);
        setCancelFilterVisible(false);
        setPhotoFilterActivated(false);
        setVideoFilterActivated(false);
        updateEmptyState();
    }

    @Override
    public void setRefreshing(boolean refresh) {
        if (refresh) {
            mNoHttpView.setVisibility(View.GONE);
            mMediaView.setVisibility(View.GONE);
            // The text is reset each time, replacing any unavailable message set by hideProgress.
            mProgressMainView.setText(R.string.downloading);
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mNoHttpView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            // Turning refresh off always shows the media view and hides both the progress and
            // no-HTTP views.
            mMediaView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMediaList(int refreshMode, List<FlyMedia> media) {
        mNoMediaView.setVisibility(View.GONE);
        mMediaListView.setVisibility(View.VISIBLE);

        if (mSwipeRefreshLayout.isRefreshing()) {
            // Stopping the spinner is posted to the layout's message queue instead of being done
            // inside this call.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        if (adapter == null) {
            // Built with the presenter's device, so the presenter must already be set. Later calls
            // reuse this adapter, which keeps its filter type.
            adapter = new FlyCameraAdapter(getActivity(), presenter.getDevice(), adapterListener);
        }
        // Reattaches only when needed, e.g. after onDestroyView rebuilt the RecyclerView while the
        // adapter field was kept.
        if (mMediaListMainView.getAdapter() != adapter) {
            mMediaListMainView.setAdapter(adapter);
        }

        if (adapter.getFilterType() != 0) {
            setCancelFilterVisible(true);
        }
        else {
            setCancelFilterVisible(false);
        }

        // Mode 0 replaces the whole list; any other value appends the given items to it.
        if (refreshMode == 0) {
            adapter.setMedia(media);
        } else {
            adapter.addMedia(media);
        }
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        mMediaListProgressView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The empty message is re-evaluated whenever selection mode changes.
        updateEmptyState();
    }

    @Override
    public void clearSelection() {

    }

    private void updateEmptyState() {
        // The empty message appears only when the adapter has no items and the presenter is not
        // loading; otherwise the list view is shown.
        if (adapter.getItemCount() <= 0 && !presenter.isLoading()) {

            // With no filter, dismissDialog also hides the filter bar. The photo and video cases
            // leave the bar visible, so the user can still clear the filter.
            switch(adapter.getFilterType()) {
                case 0:
                    dismissDialog();
                    showEmptyState();
                    break;

                case 1:
                    // Whether the device supports photos is read here and passed to showNoPhotos.
                    boolean supportJpgMode = presenter.getDevice().isFeatureSupported(FlyDevice.FlyFeature.PHOTO_SUPPORT);
                    showNoPhotos(supportJpgMode);
                    break;

                case 2:
                    showNoVideos();
                    break;

                default:
                    break;
            }
        } else {
            mNoMediaView.setVisibility(View.GONE);
            mMediaListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
	    // Shows the progress container with the recordings-unavailable text in place of the media
	    // view and fades the text in over 300 ms.
	    mNoHttpView.setVisibility(View.GONE);
	    mMediaView.setVisibility(View.GONE);
	    mProgressView.setVisibility(View.VISIBLE);
	    mProgressMainView.setText(R.string.camera_recording_videos_unavailable);
	    mProgressMainView.animate().alpha(1.0f).setDuration(300);
    }

    @Override
    public void showMediaForDevice(FlyMedia media, FlyDevice device) {

        // default camera address, used when the device has no connection
	    String hack_address = FlyConnectionUtils.getCameraHost();
	    // A live connection's address replaces the default host.
	    if (device.getConnection() != null) {
		    hack_address = device.getConnection().getAddress();
	    }

	    Intent playVideoIntent = new Intent(getActivity(), FlyMediaPlayerActivity.class);
        if (media.getThumbnailPath() != null) {
            // No separator is added between host and path, so the path supplies its own leading
            // slash. The preview uses the thumbnail path when one exists, otherwise the value of
            // getCreatedAt.
            playVideoIntent.putExtra("video_url", FlyConnectionUtils.cameraUrl("http://" + hack_address + media.getThumbnailPath()));
        }
        else {
            playVideoIntent.putExtra("video_url", FlyConnectionUtils.cameraUrl("http://" + hack_address + media.getCreatedAt()));
        }

        // The full-resolution URL always uses getCreatedAt, whatever the preview used.
        playVideoIntent.putExtra("full_res_video_url", FlyConnectionUtils.cameraUrl("http://" + hack_address + media.getCreatedAt()));
	    playVideoIntent.putExtra("video_src", "VIDEO_SRC_LOCAL");
        playVideoIntent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        playVideoIntent.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Normal);
        playVideoIntent.putExtra("PLAYER_SOURCE_EXTRA", FlyMediaPlayerActivity.FlyMediaPlayerSource.Fly);
        // The device's MAC address is sent as its id.
        playVideoIntent.putExtra("device_id", device.getMacAddress());
        playVideoIntent.putExtra("video_scale", media.getRotation());
        playVideoIntent.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);

        // Sends element 1 of the loaded projection list. The list must hold at least two entries,
        // and that element must be Serializable for the cast to succeed.
        playVideoIntent.putExtra("proj_list",
                (Serializable)CameraProfileLoader.loadProjections("FlyCameraOnMyFlyFrag", this.getActivity().getBaseContext()).get(1));

        startActivity(playVideoIntent);
    }

    @Override
    public void showSavedFile(File file) {
        // Plays a saved local file: both the preview and full-resolution URLs are its absolute
        // path, and unlike showMediaForDevice no device id, source or scale extras are added.
        Intent playVideoIntent = new Intent(getActivity().getBaseContext(), FlyMediaPlayerActivity.class);
        playVideoIntent.putExtra("video_src", "VIDEO_SRC_LOCAL");
        playVideoIntent.putExtra("video_url", file.getAbsolutePath());
        playVideoIntent.putExtra("full_res_video_url", file.getAbsolutePath());
        playVideoIntent.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Normal);
        playVideoIntent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        playVideoIntent.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);

        playVideoIntent.putExtra("proj_list",
                (Serializable)CameraProfileLoader.loadProjections("FlyCameraOnMyFlyFrag", this.getActivity().getBaseContext()).get(1));

        startActivity(playVideoIntent);
    }

    @Override
    public void showEmptyState() {
        // Stops the spinner the same posted way as showMediaList before the no-media message is
        // shown.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        mMediaListView.setVisibility(View.GONE);
        mNoMediaView.setVisibility(View.VISIBLE);
        mNoMediaMainView.setText(getString(R.string.no_media_on_fly));

    }

    /**
     * Used by updateEmptyState when the video filter leaves nothing to show.
     */
    public void showNoVideos() {
        mMediaListView.setVisibility(View.GONE);
        mNoMediaView.setVisibility(View.VISIBLE);
        mNoMediaMainView.setText(getString(R.string.no_videos_on_fly));
    }

    /**
     * Used by updateEmptyState when the photo filter leaves nothing to show.
     */
    public void showNoPhotos(boolean supportJpgMode) {
        mMediaListView.setVisibility(View.GONE);
        mNoMediaView.setVisibility(View.VISIBLE);
        mNoMediaMainView.setText(getString(R.string.no_photos_on_fly));
    }

    @Override
    public void showMediaDetails(FlyMedia media) {

        // The row is found by file path, and -1 means it is not listed, so nothing changes. The
        // index is read before removal so notifyItemRemoved reports the row's old position.
        int idx = adapter.indexOfMedia(media.getFilePath());
        if (idx != -1) {
            adapter.removeMedia(media);
            adapter.notifyItemRemoved(idx);

            final int itemCount = adapter.getItemCount();
            if (itemCount == 0) {
	            // Once the last item is gone, the empty state is checked after 200 ms instead of
	            // at once.
	            mMediaListMainView.postDelayed(new Runnable() {
		            @Override
		            public void run() {
			            updateEmptyState();
		            }
	            }, 200);
            }
        }
    }

    @Override
    public void showError(String filepath) {
        // The adapter can still be null before the first showMediaList, hence the check; only the
        // matching row is rebound so it redraws.
        if (adapter != null) {
            final int index = adapter.indexOfMedia(filepath);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void showTitle(String filepath) {
        // Same lookup as showError: the row for this file path is rebound so it redraws.
        if (adapter != null) {
            final int index = adapter.indexOfMedia(filepath);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the filter buttons do not shift when
     * it toggles.
     */
    public void setCancelFilterVisible(boolean visible) { mCancelFilterView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); }

    /**
     * The activated state marks which filter button is selected.
     */
    public void setPhotoFilterActivated(boolean activated) { mPhotoFilterView.setActivated(activated);}

    public void setVideoFilterActivated(boolean activated) { mVideoFilterView.setActivated(activated);}

    /**
     * showProgress and dismissDialog only show or hide the filter bar.
     */
    @Override
    public void showProgress() { mFiltersView.setVisibility(View.VISIBLE); }

    @Override
    public void dismissDialog() { mFiltersView.setVisibility(View.GONE); }

    @Override
    public boolean isActive() {
        // Reports whether the fragment is currently attached to its activity.
        return isAdded();
    }

    @Override
    public Context getViewContext() {
        return getActivity();
    }

    @Override
    public void onResult(MediaContract.MediaPresenter presenter) {
        // A null presenter is rejected through Preconditions instead of being stored.
        this.presenter = Preconditions.requireNonNull(presenter);
    }

	/**
	 * Delivered on the main thread. Only a CAMERA_STATUS event from a device in station mode
	 * reaches the presenter; all other events are dropped.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FlyDeviceEvent event) {

		if (event.getDevice().isStationMode()) {

			switch (event.getType()) {
				case CAMERA_STATUS:
					presenter.onConnectionStatusChanged();
					break;
				default:
					break;
			}
		}
	}

    /**
     * Passed to the adapter when showMediaList creates it, so the rows' download and cancel
     * actions reach the presenter.
     */
    private FlyCameraAdapter.DownloadListener adapterListener = new FlyCameraAdapter.DownloadListener() {
        @Override
        public void startDownload(FlyMedia media) {
            presenter.downloadMedia(media);
        }

        @Override
        public void cancelDownload(FlyMedia media) {
            presenter.cancelDownload(media);
        }
    };

    /**
     * A missing extra_media_id extra gives null, which is passed on unchanged.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mediaID = intent.getStringExtra("extra_media_id");
            presenter.onDownloadFinished(mediaID);
        }
    };

    /**
     * Failure is reported through the same onDownloadFinished call as completion, with only the
     * media id.
     */
    private final BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mediaID = intent.getStringExtra("extra_media_id");
            presenter.onDownloadFinished(mediaID);
        }
    };

    /**
     * Any broadcast with this action triggers a presenter status check; the intent's extras are
     * ignored.
     */
    private final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            presenter.onConnectionStatusChanged();
        }
    };

    private final BroadcastReceiver thumbCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Thumbnails use their own extra key, extra_thumb_created_id, not extra_media_id.
            final String mediaID = intent.getStringExtra("extra_thumb_created_id");
            presenter.onThumbnailCreated(mediaID);
        }
    };

    private BroadcastReceiver downloadPhotoReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // -1 is also the default when the extra is missing, so a broadcast without a state
            // counts as a failure.
            int state = intent.getIntExtra("extra_download_state", -1);
            if (state == -1) {
                presenter.onPhotoDownloadFailed();
            } 
            else {
                // state 1: download completed
                if (state == 1) {
                    File file = (File)intent.getSerializableExtra("extra_download_file");
                    if (file != null) {                    
                        presenter.onPhotoDownloaded(file);
                        return;
                    }
                }
                // Reached for any state other than -1 and 1, or for state 1 without a file; e.g.
                // state 2 is reported as a failure.
                presenter.onPhotoDownloadFailed();
            }            
        }
    };

    private void setupDownloadHint() {
        // len is the first string's length and therefore the index of the joining space; e.g. a
        // 20-character first part puts the span on [20, 21), so the icon replaces that space.
        int len = getResources().getText(R.string.download_to_edit).length();
        String downloadToEditText = getResources().getText(R.string.download_to_edit) + " " +
                getResources().getText(R.string.download_to_edit_continue);
        SpannableStringBuilder spanString = new SpannableStringBuilder(downloadToEditText);
        Drawable dtedDrawable = getResources().getDrawable(R.drawable.fly_icon_download);
        // The icon is a square whose side is the text size in pixels, so it matches the
        // surrounding text.
        dtedDrawable.setBounds(0, 0, (int)mDownloadToEditText.getTextSize(), (int)mDownloadToEditText.getTextSize());
        ImageSpan icon = new ImageSpan(dtedDrawable);
        spanString.setSpan(icon, len, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDownloadToEditText.setText(spanString);
    }
}
