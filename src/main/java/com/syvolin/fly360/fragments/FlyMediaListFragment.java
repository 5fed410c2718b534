/*
 * Lists the media files stored on the phone for one tab of the parent FlyOnMyPhoneFragment and
 * sends every user action to an OnMyPhonePresenter, which calls back into the public show and hide
 * methods here to update the screen. The adapter and presenter are created once in onCreate, views
 * are bound in each onCreateView, and the presenter learns which tab it serves from the parent's
 * current tab tag. Scanning starts in onResume once storage permission is held. Broadcast
 * receivers and the EventBus subscription live only between onResume and onPause, so outside
 * events cause rescans only while the fragment is in front.
 */
package com.syvolin.fly360.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.activities.FlyVideoOnPhoneDetailActivity;
import com.syvolin.fly360.adapters.FlyOnMyPhoneLazyAdapter;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.presenters.OnMyPhonePresenter;
import com.syvolin.fly360.services.upload.events.NoUserEvent;
import com.syvolin.fly360.services.upload.events.UploadErrorEvent;
import com.syvolin.fly360.utils.FlyShareUtils;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlyMediaListFragment extends Fragment implements FlyRefreshableListView.OnListRefreshListener {

    /**
     * Handle from Butter Knife, kept so onDestroyView can null the bound view fields.
     */
    private Unbinder unbinder;
    /**
     * Shared by every view incarnation: created once in onCreate with an empty list and refilled
     * through showMediaList.
     */
    private FlyOnMyPhoneLazyAdapter adapter;
    private OnMyPhonePresenter presenter;
    /**
     * Non-null while a dialog created by showProgressDialog has not been hidden; it is the guard
     * that stops a second dialog from being created.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.on_my_phone_video_list)
    FlyRefreshableListView mOnMyPhoneListView;
    @BindView(R.id.no_media_found)
    LinearLayout mNoVideosLayout;
    @BindView(R.id.no_device_access)
    LinearLayout mNoAccessLayout;
    @BindView(R.id.root_layout)
    LinearLayout mRootLayout;
    @BindView(R.id.no_media_text)
    TextView mNoMediaTextView;
    @BindView(R.id.on_my_phone_progress)
    ViewGroup mProgressView;
    @BindView(R.id.on_my_phone_progress_text)
    TextView mProgressMainView;


    @Override
    public void onCreate(Bundle savedBundle){
        super.onCreate(savedBundle);

        // adapterListener is a field initializer, so it is already set when onCreate runs and can
        // be handed to the adapter here.
        adapter = new FlyOnMyPhoneLazyAdapter(getActivity(), new ArrayList<String>(0), adapterListener);
        presenter = new OnMyPhonePresenter(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fly_media_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        ViewUtils.applyTypeface(mRootLayout, FlyApplication.getTypeface(getActivity().getApplicationContext()));

        mOnMyPhoneListView.setOnListRefreshListener(this);
        mOnMyPhoneListView.setAdapter(adapter);

        // Registering the inner ListView lets long presses, including onItemLongClick's
        // showContextMenuForChild, open the menu built in onCreateContextMenu.
        registerForContextMenu(mOnMyPhoneListView.getListView());

        // The cast assumes this fragment is hosted as a tab of FlyOnMyPhoneFragment; any other
        // parent throws ClassCastException.
        FlyOnMyPhoneFragment parentFrag = (FlyOnMyPhoneFragment) getParentFragment();
        // The media type is the parent's current tab tag, one of the "vid" or "pho" tags that the
        // parent creates.
        presenter.setMediaType(parentFrag.mTabHost.getCurrentTabTag());

        animateListEntrance();
        return view;
    }

    private void animateListEntrance() {
        // The list starts one full own height above its final spot (Y from -1.0 to 0.0 of its own
        // size) and slides down over 700 ms, with no horizontal movement.
        TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animate.setDuration(700);
        mOnMyPhoneListView.startAnimation(animate);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is scanned without storage access; request code 1 must match the check in
        // onRequestPermissionsResult, which does the refresh once access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            //refresh only if permission is granted
            presenter.refresh();
        }
        // Both receivers and the EventBus subscription are undone in onPause; keeping the pairs
        // balanced matters because EventBus rejects registering the same subscriber twice.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(badgeProfileReceiver,
                new IntentFilter("BADGE_PROFILE_REQUEST_DONE_ACTION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadCompleteReceiver,
                new IntentFilter("com.syvolin.action.DOWNLOAD_COMPLETE"));

        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The presenter's scan is stopped on every pause; the next onResume starts a fresh
        // refresh.
        presenter.stopScan();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeProfileReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCompleteReceiver);
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the bound views are nulled; the adapter and presenter survive, so a later
        // onCreateView binds the new views to the same objects.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list builds a menu here; other registered views fall through to the superclass.
        if (v instanceof ListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row position maps to a filename through the adapter, and the presenter's checked
            // and selected state for that file shapes the menu.
            String filename = adapter.getFilename(info.position);
            boolean isChecked = presenter.isChecked(filename);
            boolean isSelected = presenter.isSelected(filename);
            menu.setHeaderTitle(LibraryCommonUtils.removeExtension(filename));
            String[] menuItems = getMenuItems(filename);
            // Each item's id is its index i in the full array, while index counts only the items
            // shown and sets their order; onContextItemSelected uses the id to look the title up
            // again. Example: with five titles where 2 and 3 are the regenerate and
            // delete-coordinates entries and the file not selected, ids 0, 1, 4 are added at
            // positions 0, 1, 2.
            int index = 0;
            for (int i = 0; i < menuItems.length; i++) {
                if (!isSelected && (menuItems[i].equals(getString(R.string.regenerate_autopilot_coord))
                        || menuItems[i].equals(getString(R.string.delete_autopilot_coord)))) {
                    continue;
                } else if (isSelected && menuItems[i].equals(getString(R.string.generate_autopilot_coord))) {
                    continue;
                }
                menu.add(0, i, index, menuItems[i]);
                // A checked file gets the full menu with every item disabled; getItem(index)
                // reaches the item just added because its order equals its position.
                if (isChecked) {
                    menu.getItem(index).setEnabled(false);
                }
                index++;
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    private String[] getMenuItems(String item) {
        // Only videos whose presenter title is radial or equirectangular (case ignored) get the
        // autopilot menu. A null title, other videos and all other content types get the plain
        // menu.
        if (LibraryCommonUtils.getContentType(item).equalsIgnoreCase("video")) {
            String title = presenter.getTitle(item);
            if (title != null) {
                if (title.equalsIgnoreCase("radial") || title.equalsIgnoreCase("equirectangular")) {
                    return getResources().getStringArray(R.array.on_my_phone_fragment_menu_array_autopilot);
                }
            }
            return getResources().getStringArray(R.array.on_my_phone_fragment_menu_array);
        } else {
            return getResources().getStringArray(R.array.on_my_phone_fragment_menu_array);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 0 is the only group onCreateContextMenu adds, so any other selection goes back to
        // the caller unhandled.
        if (item.getGroupId() == 0) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int value = item.getItemId();
            final String filename = adapter.getFilename(info.position);
            final String fname = LibraryCommonUtils.removeExtension(filename);
            // Rebuilding the array lets the item id index straight into it. This holds only while
            // getMenuItems returns the same array it returned when the menu was built.
            String[] menuItems = getMenuItems(filename);
            String itemTitle = menuItems[value];
            // Actions are matched by comparing the displayed title with string resources, so each
            // title must stay distinct.
            if (itemTitle.equals(getString(R.string.delete))) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CustomFontTheme);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
                alertDialogBuilder.setTitle(R.string.delete_confirm_title);
                alertDialogBuilder.setMessage(getString(R.string.delete_confirm_message, fname)).setPositiveButton(R.string.delete_confirm_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button reaches the presenter; the negative button has
                        // no listener and just closes the dialog.
                        presenter.refreshAfterChange(filename);
                    }
                }).setNegativeButton(R.string.delete_confirm_cancel, null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (itemTitle.equals(getString(R.string.edit))) {
                Intent editVideoIntent = new Intent(getActivity(), FlyVideoOnPhoneDetailActivity.class);
                // The detail screen receives the full filename, extension included, under the key
                // file_name.
                editVideoIntent.putExtra("file_name", filename);
                startActivity(editVideoIntent);
            } else if (itemTitle.equals(getString(R.string.generate_autopilot_coord)) || itemTitle.equals(getString(R.string.regenerate_autopilot_coord))) {
                presenter.select(filename);
            } else if (itemTitle.equals(getString(R.string.delete_autopilot_coord))) {
                presenter.unselect(filename);
            } else if (itemTitle.equals(getString(R.string.generate_objecttracking_coord))) {
                presenter.rename(filename);
            } else if (itemTitle.equals(getString(R.string.change_orientation_to_upward))) {
                presenter.delete(filename);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.refresh();
            } else {
                // A denial shows the no-access layout; the permission is still missing, so the
                // next onResume asks again.
                showNoAccessMessage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A 0–100 horizontal dialog is created and shown only when none is held; a call while one
     * exists keeps the old title and message.
     */
    public void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }
    }

    /**
     * Values use the 0–100 scale set in showProgressDialog, so 45 fills 45%; calls with no showing
     * dialog are ignored.
     */
    public void setProgressValue(int value) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(value);
        }
    }

    /**
     * The field is cleared only when the dialog is still showing. If the dialog was closed some
     * other way, the field stays set and showProgressDialog will not create a new one.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showNoMediaMessage() {
        // FragmentTabHost uses the tab tag as this fragment's tag, so "vid" picks the videos text
        // and any other tag picks the photos text.
        String tabTag = getTag();

        if (tabTag.equals("vid")) {
            mNoMediaTextView.setText(getString(R.string.no_videos_on_phone));
        } else {
            mNoMediaTextView.setText(getString(R.string.no_photos_on_phone));
        }
        mNoVideosLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListRefresh(FlyRefreshableListView flyRefreshableListView) {
        // Pulling the list asks the presenter for a fresh scan; showMediaList later ends the
        // refresh indicator.
        presenter.scan(false);
    }

    public void showNoAccessMessage() {
        mNoAccessLayout.setVisibility(View.VISIBLE);
    }

    public void openVideoPlayer(String folderPath, String filePath) {
        Intent mediaPlayerIntent = new Intent(getActivity(), FlyMediaPlayerActivity.class);
        mediaPlayerIntent.putExtra("video_src", "VIDEO_SRC_LOCAL");
        // The playback and full-resolution URLs are the same local path; folder /sdcard/x and file
        // a.mp4 give /sdcard/x/a.mp4.
        mediaPlayerIntent.putExtra("video_url", folderPath + File.separator + filePath);
        mediaPlayerIntent.putExtra("full_res_video_url",folderPath + File.separator + filePath);
        mediaPlayerIntent.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Normal);
        mediaPlayerIntent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        mediaPlayerIntent.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);

        // The second entry of the loaded projections is passed, cast to Serializable so it fits
        // into the intent extras.
        mediaPlayerIntent.putExtra("proj_list",
                (Serializable) CameraProfileLoader.loadProjections("FlyMediaListFragment", getActivity()).get(1));
        startActivity(mediaPlayerIntent);
    }

    public void showMediaList(List<String> mediaNames) {
        // Showing a list hides the empty-state layout and ends the pull-to-refresh indicator
        // before the adapter gets the new names.
        mNoVideosLayout.setVisibility(View.GONE);
        mOnMyPhoneListView.onRefreshComplete();
        adapter.updateFilenames(mediaNames);
    }

    public void shareMedia(String folderPath, String itemName) {
        FlyShareUtils.share(getActivity(), folderPath, itemName, getActivity().getApplicationContext(), null);
    }

    public void showProgressMessage(int message) {
        mProgressView.setVisibility(View.VISIBLE);
        // message is a string resource id, passed to setText(int).
        mProgressMainView.setText(message);
    }

    public void hideProgress() {
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Redraws the rows when a badge profile request finishes, without rescanning.
     */
    private BroadcastReceiver badgeProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMediaListFragment", "mBadgeProfileRequestDoneReceiver");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // The BroadcastReceiver that tracks download completion.
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMediaListFragment", "mDownloadVideoCompleteReceiver");
            // A finished download may add a file, so the folder is rescanned.
            presenter.scan(false);
        }
    };

    /**
     * Row events from the adapter: taps and the share buttons go to the presenter, and long
     * presses open this fragment's context menu for the pressed row.
     */
    private FlyOnMyPhoneLazyAdapter.OnItemActionListener adapterListener = new FlyOnMyPhoneLazyAdapter.OnItemActionListener() {
        @Override
        public void onItemClick(String filename) {
            presenter.playFile(filename);
        }

        @Override
        public void onItemLongClick(View view) {
            mOnMyPhoneListView.getListView().showContextMenuForChild(view);
        }

        @Override
        public void onShareClick(String filename) {
            presenter.openFile(filename);
        }

        @Override
        public void onStopShareClick(String filename) {
            presenter.requestUpload(filename);
        }
    };

    /**
     * Main-thread delivery lets the handler show a dialog directly; it fires only while the
     * fragment is registered, between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserNotSignedInEvent(NoUserEvent event) {
        DialogUtils.showMessageDialog(getActivity(), getString(R.string.login_required), getString(R.string.login_to_upload));
    }

    /**
     * Any poster of RefreshContentEvent makes a resumed fragment rescan.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshContentEvent(RefreshContentEvent event) {
        if (presenter != null) {
            presenter.scan(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskCanceledEvent(UploadErrorEvent event) {
        // Only reason 1 shows the restrictions dialog; every other reason is ignored here.
        if (event.getReason() == 1) {
            DialogUtils.showMessageDialog(getActivity(), getString(R.string.upload_failed), getString(R.string.upload_restrictions));
        }
    }

    /**
     * Empty marker event; its arrival is the signal, and it carries no data.
     */
    public static class RefreshContentEvent {}
}
