/*
 * Shows the signed-in user's profile: a collapsible header with name, info and avatar sits above a
 * pull-to-refresh list of the user's videos, with separate loading, no-internet and no-account
 * panels. onResume calls loadUser, which fetches the full user by the session user's id, fills the
 * header and avatar, and then calls loadVideos, which clears the media cache and fills the
 * adapter. The header is row 0 of the list, so every list position is reduced by one before it is
 * used as an adapter index. The editing flag switches the header between read-only text and edit
 * fields, and saving sends only changed fields to the user repository. Between onStart and onStop
 * the fragment receives EventBus upload and connectivity events, which reload the videos or the
 * whole profile.
 */
package com.syvolin.fly360.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Network;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.activities.FlySignInActivity;
import com.syvolin.fly360.activities.FlyVideoOnProfileDetailActivity;
import com.syvolin.fly360.adapters.VideoListAdapter;
import com.syvolin.fly360.controls.FlyRefreshableHeaderListView;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.data.Asset;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.data.net.exception.ClientError;
import com.syvolin.fly360.data.net.exception.NetworkError;
import com.syvolin.fly360.data.net.exception.ServerError;
import com.syvolin.fly360.data.net.exception.UnexpectedError;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.data.source.UserMediaDataSource;
import com.syvolin.fly360.data.source.UserMediaRepository;
import com.syvolin.fly360.data.source.UserRepository;
import com.syvolin.fly360.image.AvatarLoader;
import com.syvolin.fly360.media.UploadState;
import com.syvolin.fly360.services.upload.events.UploadCompletedEvent;
import com.syvolin.fly360.utils.KeyboardUtils;
import com.syvolin.fly360.utils.MaxLengthWatcher;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.FlyConnectivityEvent;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ProfileFragment extends Fragment implements FlyRefreshableListView.OnListRefreshListener
{
    //=========================================================================
    // Constants
    //=========================================================================

    public static final String TAG = ProfileFragment.class.getSimpleName();


    //=========================================================================
    // Fields
    //=========================================================================

    private LinearLayout    progressLayout;

    /**
     * Shown by showNoInternet; its visibility is also read in onFlyConnectivityEvent to decide
     * whether a returning connection should trigger a reload.
     */
    private LinearLayout    noInternetLayout;

    private TextView        noInternetText;

    /**
     * Shown when there is no session user or the user lookup fails with a ClientError; onResume
     * hides it again before every load.
     */
    private LinearLayout    noAccountLayout;

    private LinearLayout    noMediaLayout;

    /**
     * Each read-only text view has a matching edit field; the editing methods swap their
     * visibility so only one of each pair is visible.
     */
    private TextView        usernameText;

    private EditText        usernameEdit;

    private TextView        infoText;

    private EditText        infoEdit;

    /**
     * One button acts as both Edit and Save: its label and the action taken on click depend on the
     * editing flag.
     */
    private Button          editButton;

    private Button          cancelButton;

    private ImageView       thumbnailView;

    private ImageView       showHideIcon;

    /**
     * False on a new instance, so the details section starts collapsed; tapping the header's main
     * layout toggles it.
     */
    private boolean         detailsShown;

    /**
     * True from startEditing until a successful stopEditing or a cancelEditing; enterEditMode sets
     * it again after a failed profile update.
     */
    private boolean         editing;

    private RelativeLayout  detailsLayout;

    /**
     * The header row occupies list position 0, so item clicks, context menus and deletes subtract
     * one to get the adapter index.
     */
    private FlyRefreshableHeaderListView videoList;

    private VideoListAdapter    videoAdapter;

    private UserSessionStore userManager;

    private UserRepository  userRepository;

    private UserMediaRepository mediaRepository;

    private AvatarLoader    imageLoader;

    private InputMethodManager inputMethodManager;

    /**
     * Set by onListRefresh to ignore repeated pull-to-refresh gestures while a load is pending,
     * and cleared in the loadVideos callbacks.
     */
    private volatile boolean refreshing = false;

    /**
     * Set whenever the no-internet panel is shown and cleared after a successful user load;
     * onActivityResult reads it when the player returns.
     */
    private boolean         playbackError = false;

    private boolean         pendingFlag = false;

    private boolean         unusedFlag = false;

    private String          currentVideoId = null;

    /**
     * Adapter index of the item most recently opened through openVideoDetail.
     */
    private int             selectedPosition = 0;

    //=========================================================================
    // Fragment
    //=========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without this the fragment would not take part in the options menu, and
        // onPrepareOptionsMenu would not run.
        setHasOptionsMenu(true);

        // Dependencies are fetched once per fragment instance, so they survive view recreation;
        // the views themselves are looked up again in onCreateView.
        this.userManager = ServiceLocator.getDataStore(getActivity());
        this.userRepository = ServiceLocator.getUserRepository(getActivity());
        this.mediaRepository = ServiceLocator.getPhotoRepository();
        this.inputMethodManager = ServiceLocator.getInputMethodManager(getActivity());
        this.imageLoader = new AvatarLoader();

        //track current screen
        GoogleAnalyticsUtils.sendScreenView(getActivity(), "Profile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.fragment_fly_profile, container, false);

        // The header row is inflated without a parent because it is handed to the list as a header
        // rather than attached to the root layout.
        View listHeaderLayout = inflater.inflate(R.layout.fragment_fly_profile_details_list_row, null, false);

        LinearLayout rootLayout = root.findViewById(R.id.profile_root_layout);
        // The app-wide typeface is applied separately to the root, the header and the list
        // containers.
        ViewUtils.applyTypeface(rootLayout,FlyApplication.getTypeface(getActivity().getApplicationContext()));

        RelativeLayout headerLayout = root.findViewById(R.id.profile_header_root_layout);
        ViewUtils.applyTypeface(headerLayout,FlyApplication.getTypeface(getActivity().getApplicationContext()));

        RelativeLayout listLayout = root.findViewById(R.id.profile_list_layout);
        ViewUtils.applyTypeface(listLayout,FlyApplication.getTypeface(getActivity().getApplicationContext()));

        noMediaLayout = listHeaderLayout.findViewById(R.id.no_media_found);
        noMediaLayout.setVisibility(View.GONE);
        progressLayout = root.findViewById(R.id.me_profile_progress);
        TextView loading_videos_text = root.findViewById(R.id.me_profile_progress_text);
        loading_videos_text.setText(R.string.loading_videos);
        noInternetLayout = root.findViewById(R.id.me_profile_no_internet);
        noInternetText = root.findViewById(R.id.me_profile_no_internet_text);
        noAccountLayout = root.findViewById(R.id.me_profile_no_account);
        Button signInSignUpButton = root.findViewById(R.id.me_profile_sign_in_sign_up_button);
        videoList = root.findViewById(R.id.me_profile_video_list);
        videoList.addHeader(listHeaderLayout);
        videoList.setHeaderDividersEnabled(false);
        // The adapter starts empty and is filled by setVideos after a load. shareListener is a
        // field initializer, so it already exists when this runs.
        videoAdapter = new VideoListAdapter(getActivity(), new ArrayList<UserMedia>(0), shareListener);
        videoList.setAdapter(videoAdapter);
        usernameText = listHeaderLayout.findViewById(R.id.user_name_text_view);
        usernameEdit = listHeaderLayout.findViewById(R.id.user_name_edit_text);
        infoText = listHeaderLayout.findViewById(R.id.user_info_text_view);
        infoEdit = listHeaderLayout.findViewById(R.id.user_info_edit_text);
        editButton = listHeaderLayout.findViewById(R.id.profile_edit_button);
        if(editButton!= null) {
            // The edit and cancel buttons get a separate font loaded from the app's assets,
            // overriding the typeface applied to the containers above.
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf");
            editButton.setTypeface(tf);
        }
        cancelButton = listHeaderLayout.findViewById(R.id.profile_cancel_button);
        if (cancelButton != null) {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf");
            cancelButton.setTypeface(tf);
        }
        thumbnailView = listHeaderLayout.findViewById(R.id.user_profile_thumbnail);
        showHideIcon = listHeaderLayout.findViewById(R.id.show_hide_profile_details);
        detailsLayout = listHeaderLayout.findViewById(R.id.profile_details_layout);
        RelativeLayout mainLayout = listHeaderLayout.findViewById(R.id.profile_main_layout);

        //max username length
        usernameEdit.addTextChangedListener(new MaxLengthWatcher(25, usernameEdit));

        // block new lines once the info has five lines
        infoEdit.setOnKeyListener(new View.OnKeyListener() {
            // getLineCount counts laid-out lines, including wrapped ones. At 4 lines an Enter
            // passes through and makes a 5th; at 5 lines the Enter key-down is consumed, so Enter
            // cannot add a 6th line.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (((EditText)v).getLineCount() >= 5)) {
                    return true;
                }
                return false;
            }
        });

        // Only the collapsed state is applied here. When detailsShown is already true on a
        // recreated view, the icon and layout keep their XML defaults.
        if (!detailsShown) {
            showHideIcon.setImageResource(R.drawable.fly_icon_down);
            detailsLayout.setVisibility(View.GONE);
        }

        // Returning true marks the long press as handled, so the edit field's default long-press
        // handling is skipped.
        infoEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "Profile EDit long click");
                return true;
            }
        });

        // stopEditing can leave editing true when the name is empty, so the next click on this
        // button tries to save again instead of restarting the edit.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Profile Edit click");
                if (!editing) {
                    startEditing();
                } else {
                    stopEditing();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEditing();
            }
        });


        // Collapsing also cancels any edit in progress, so hidden fields are never left in edit
        // mode with the keyboard open.
        mainLayout.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view)
            {
                if (detailsShown) {
                    showHideIcon.setImageResource(R.drawable.fly_icon_down);
                    detailsLayout.setVisibility(View.GONE);
                    cancelEditing();
                    detailsShown = false;
                } else {
                    showHideIcon.setImageResource(R.drawable.fly_icon_up);
                    detailsLayout.setVisibility(View.VISIBLE);
                    detailsShown = true;
                }
            }
        });

        signInSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FlySignInActivity.class);
                ProfileFragment.this.startActivity(intent);
            }
        });

        // Pull-to-refresh gestures arrive in onListRefresh below.
        videoList.setOnListRefreshListener(this);

        // The context menu is registered on the inner ListView, which is why onCreateContextMenu
        // tests for a ListView.
        registerForContextMenu(videoList.getListView());

        videoList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "RefreshableListView clicked: item: " + position);

                // Position 0 is the profile header, not a video.
                if (position == 0)
                    return;

                UserMedia userMedia = videoAdapter.getMedia(position - 1);
                UploadState uploadState = UploadState.fromValue(userMedia.getUploadState());

                // Only media whose upload state maps to ENCODING_COMPLETE and that has at least
                // one asset opens the player; other taps do nothing.
                if (UploadState.ENCODING_COMPLETE.equals(uploadState)) {

                    //we can play only encoded media

                    if (!userMedia.getAssets().isEmpty()) {

                        String url = ((Asset) userMedia.getAssets().get(0)).getUrl();

                        Intent videoIntent = new Intent(getActivity(), FlyMediaPlayerActivity.class);
                        videoIntent.putExtra("video_url", url);
                        videoIntent.putExtra("video_src", "VIDEO_SRC_WEB");
                        List projList =  CameraProfileLoader.loadProjections(TAG, getActivity());
                        videoIntent.putExtra("proj_list", (Serializable)projList.get(1));
                        // Request code 1 matches the check in onActivityResult.
                        startActivityForResult(videoIntent, 1);

                    }
                }
            }
        });


        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration here is paired with unregister in onStop, so events reach the fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume()");
        super.onResume();

        // The list is made visible and the no-account panel hidden before every load, so a
        // no-account state from an earlier resume does not stick; loadUser shows it again if still
        // needed.
        videoList.setVisibility(View.VISIBLE);
        noAccountLayout.setVisibility(View.GONE);

        // Runs on every resume, for example after returning from sign-in or from a video's detail
        // screen, so the header and list reflect any changes made there.
        loadUser();
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause()");
        super.onPause();

        //to hide keyboard if needed
        KeyboardUtils.hideKeyboard(inputMethodManager, usernameText);

    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "onStop");
        super.onStop();

        // Leaving the screen discards unsaved header edits and hides the keyboard.
        cancelEditing();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * A result code of 0 is Activity.RESULT_CANCELED. If the player is cancelled while
     * playbackError is set, the no-internet panel is shown again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1) {
            if (resultCode == 0) {
                if (playbackError) {
                    Log.i(TAG, "Video can not play for internet reason");
                    showNoInternet();
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The settings item comes from the activity's menu, so it may be missing; it is shown only
        // when present.
        MenuItem settings = menu.findItem(R.id.action_profile_settings);
        if (settings != null)
            settings.setVisible(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (v instanceof ListView) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // A long press on the header row opens no menu.
            if (acmi.position == 0)
                return;

            UserMedia userMedia = videoAdapter.getMedia(acmi.position - 1);
            String videoName = userMedia.getTitle();
            int uploadState = userMedia.getUploadState();

            menu.setHeaderTitle(videoName);
            String[] menuItems = getResources().getStringArray(R.array.on_profile_fragment_menu_array);

            // Each item's id is its index in the string array, which lets onContextItemSelected
            // map getItemId back to the same array entry. Group 1 marks the items as belonging to
            // this menu.
            for (int i = 0; i < menuItems.length; i++) {

                menu.add(1, i, i, menuItems[i]);

                //disable EDIT option unless the upload state is 1 or 5
                boolean state = uploadState == 1 || uploadState == 5;
                // The match is by localized text, so the Edit entry in the array must equal
                // R.string.edit exactly for it to be disabled.
                if (!state && menuItems[i].equals(getString(R.string.edit)))
                    menu.getItem(i).setEnabled(false);

            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // Items from other groups return false, so other handlers can process them.
        if (item.getGroupId() == 1) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int index = item.getItemId();
            String[] menuItems = getResources().getStringArray(R.array.on_profile_fragment_menu_array);
            String menuItem = menuItems[index];
            UserMedia userMedia = videoAdapter.getMedia(acmi.position - 1);
            String videoName = userMedia.getTitle();
            // The title without its extension is used only in the confirmation message.
            String videoNameWithoutExt = LibraryCommonUtils.removeExtension(videoName);
            result = true;

            if (menuItem.equals(getString(R.string.delete))) {

                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CustomFontTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
                builder.setTitle(R.string.delete_confirm_title);
                String formatedString = getResources().getString(R.string.delete_confirm_message, videoNameWithoutExt);
                builder.setMessage(formatedString)
                        .setPositiveButton(R.string.delete_confirm_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The list position is passed, not the adapter index; deleteVideo
                                // subtracts one itself. openVideoDetail below follows the same
                                // rule.
                                deleteVideo(acmi.position);
                            }
                        })
                        .setNegativeButton(R.string.delete_confirm_cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (menuItem.equals(getString(R.string.edit))) {

                openVideoDetail(acmi.position);

            }
        }
        return result;
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void loadUser()
    {
        // The stored session user supplies only the id; the displayed data comes from the
        // repository lookup.
        final User user = userManager.getUser();

        if (user == null) {
 
            showNoAccount();

        } else {

            userRepository.getUserById(user.getId(), new UserDataSource.UserCallback() {

                @Override
                public void onUserLoaded(User user) {

                    Log.d(TAG, "Current user is valid");

                    // Callbacks can arrive after the fragment is detached, when getResources and
                    // getString would throw, so all UI work is skipped then.
                    if (isAdded()) {
                        playbackError = false;
                        showUser(user);
                        loadAvatar(user.getAvatarUrl());
                        // Clears the media cache and shows the loading panel while the video list
                        // is fetched.
                        loadVideos(true,true);
                    }

                }

                @Override
                public void onError(Exception exception) {

                    Log.d(TAG, "Current user is not valid");
                    if (isAdded()) {

                        // NetworkError and UnexpectedError both lead to the no-internet panel; a
                        // ClientError is treated as an invalid account and shows the sign-in
                        // panel.
                        if ((exception instanceof NetworkError) || (exception instanceof UnexpectedError)) {

                            showNoInternet();

                        } else if (exception instanceof ClientError) {

                            showNoAccount();

                        } else if (exception instanceof ServerError) {

                        }
                    }
                }
            });
        }
    }

   private void showUser(User user)
   {
        // Shows the user's name and info as returned by the repository.
        usernameText.setText(user.getUsername());
        infoText.setText(user.getInfo());
    }

    private void loadAvatar(String avatarUrl)
    {
        // A null URL falls back to the bundled sample image; otherwise AvatarLoader loads the
        // remote image into the thumbnail view.
        if (avatarUrl == null) {

            // Default avatar, cropped to a circle with a 4 dp value passed to getRoundedBitmap.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fly_icon_sample_profile);
            bitmap = ViewUtils.getRoundedBitmap(bitmap, LibraryCommonUtils.dpToPx(getActivity(), 4));
            thumbnailView.setImageBitmap(bitmap);

        } else {
            this.imageLoader.load(getActivity(), avatarUrl, thumbnailView, null);
        }
    }

    /**
     * refresh clears the repository cache so the list is fetched again; showLoading shows the
     * progress panel. loadUser passes (true, true), while refresh, delete and upload events pass
     * (true, false) so existing items stay visible. Nothing happens when there is no session user.
     */
    public void loadVideos(final boolean refresh, final boolean showLoading)
    {
        Log.i(TAG, "Loading user videos");

        final User user = userManager.getUser();

        if (user != null) {

            if (showLoading) {
                showLoading();
            }

            if (refresh) {
                mediaRepository.clearCache();
            }

            mediaRepository.loadMediaList(user, new UserMediaDataSource.UserMediaListCallback() {

                @Override
                public void onMediaListLoaded(List<UserMedia> medias) {

                    Log.d(TAG, "Videos were loaded successfully");

                    if (isAdded()) {

                        // The progress panel is hidden only when this call showed it.
                        if (showLoading) {
                            hideLoading();
                        }

                        setVideos(medias);

                        // When the load came from pull-to-refresh, the control is reset and the
                        // list slides back into place.
                        if (refreshing) {
                            refreshing = false;
                            videoList.onRefreshComplete();
                            hideAllAndAnimate(true);
                        }
                    }

                }

                @Override
                public void onError(Exception exception) {

                    Log.e(TAG, "Failed attempting to load user's videos", exception);

                    if (isAdded()) {

                        // On failure the adapter keeps its previous items; only the indicator that
                        // was started is reset.
                        if (showLoading) {
                            hideLoading();
                        } else if (refreshing){
                            refreshing = false;
                            videoList.onRefreshComplete();
                            hideAllAndAnimate(true);
                        }
                    }

                }
            });

        }

    }

    private void setVideos(List<UserMedia> userMedias)
    {
        // Replaces the adapter's whole item list with the loaded one.
        videoAdapter.setItems(userMedias);
    }

    public void deleteVideo(int menuItemIndex)
    {
        // Position 0 is the header; the parameter is a list position, not an adapter index.
        if (menuItemIndex == 0)
            return;

        final User user = userManager.getUser();
        if (user != null) {

            final UserMedia userMedia = videoAdapter.getMedia(menuItemIndex - 1);
            // The local upload mark is removed and the badge broadcast is sent only once the
            // server delete succeeds. The file name is the title plus ".mp4".
            final Context appContext = getActivity().getApplicationContext();
            mediaRepository.deleteMedia(userMedia.getId(), user, new UserMediaDataSource.UserMediaDeleteCallback() {

                @Override
                public void onDeleted() {

                    Log.d(TAG, "The video was deleted successfully");
                    MediaFileManager.unmarkFileAsUploaded(appContext, userMedia.getTitle() + ".mp4", userMedia.getId());
                    //update profile badge when remove media file from app
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("BADGE_PROFILE_REQUEST_DONE_ACTION"));

                    if (isAdded()) {
                        // The list is reloaded without the loading panel so the deleted item
                        // disappears while the rest stay on screen.
                        loadVideos(true, false);
                    }

                }

                @Override
                public void onError(Exception exception) {
                    Log.e(TAG, "Failed attempting to delete a video", exception);
                    if (isAdded()) {
                        // Every delete failure shows the same no-internet toast, whatever the
                        // exception type.
                        showToast(R.string.no_internet_connection, Toast.LENGTH_SHORT);
                    }
                }
            });

        }

    }

    public void openVideoDetail(int menuItemIndex)
    {
        if (menuItemIndex == 0)
            return;

        // Stores the adapter index, for example list position 3 becomes index 2.
        selectedPosition = menuItemIndex - 1;
        UserMedia userMedia = videoAdapter.getMedia(menuItemIndex - 1);
        Intent intent = FlyVideoOnProfileDetailActivity.createIntent(getActivity(), userMedia.getId());
        startActivity(intent);

    }

    private void showNoInternet()
    {
        // Also sets playbackError so a later cancelled player result shows this panel again. The
        // video list itself is not hidden.
        playbackError = true;
        progressLayout.setVisibility(View.GONE);
        noInternetText.setText(getString(R.string.wifi_ap_has_no_access));
        noInternetLayout.setVisibility(View.VISIBLE);
    }

    private void showLoading()
    {
        noInternetLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the video list as well, since the profile header is part of that list.
     */
    private void showNoAccount()
    {
        videoList.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        noAccountLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllAndAnimate(boolean hasHeader)
    {
        noInternetLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        if (hasHeader) {
            // The list starts offset by -1.0 of its own height and moves to its normal place. For
            // an 800 px list it starts 800 px above and slides down over 600 ms.
            TranslateAnimation translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

            translate.setDuration(600);
            videoList.startAnimation(translate);
        }
    }


    //=========================================================================
    // OnListRefreshListener
    //=========================================================================

    @Override
    public void onListRefresh(FlyRefreshableListView list) {

        // A second pull while a load is pending is ignored; loadVideos clears the flag when its
        // callback runs.
        if (!refreshing) {

            refreshing = true;
            loadVideos(true,false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called by a pager before the view exists. editing is false then, so
        // cancelEditing never touches unset views.
        if (!isVisibleToUser) {
            //hide keyboard if profile fragment is hidden
            if (editing) {
                cancelEditing();
            }

        }
    }

    private void startEditing() {

        Log.d(TAG, "Start editing");


        // Requires a signed-in session user, because its name and info fill the edit fields below.
        editing = true;

        //show keyboard
        inputMethodManager.showSoftInput(usernameEdit, 0);
        // The forced toggle makes the keyboard appear even when showSoftInput alone does not.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        final User user = userManager.getUser();

        usernameText.setVisibility(View.GONE);
        usernameEdit.setVisibility(View.VISIBLE);
        usernameEdit.requestFocus();
        infoText.setVisibility(View.GONE);
        infoEdit.setVisibility(View.VISIBLE);
        //show Cancel button
        cancelButton.setVisibility(View.VISIBLE);
        editButton.setText(getString(R.string.save));
        usernameEdit.setText(user.getUsername());
        // A null info leaves whatever text the info field already holds.
        if (user.getInfo() != null) {
            infoEdit.setText(user.getInfo());
        }

        //set cursor to the end of username text
        usernameEdit.setSelection(usernameEdit.getText().length());

    }

    private void stopEditing()
    {
        Log.i(TAG, "Stop editing");

        // Both values are trimmed, so a name of only spaces counts as empty.
        String newName = usernameEdit.getText().toString().trim();
        String newInfo = infoEdit.getText().toString().trim();

        if (newName.isEmpty()) {

            // An empty name keeps edit mode open and shows a toast; nothing is sent.
            editing = true;
            Toast.makeText(getActivity(), R.string.username_empty_error, Toast.LENGTH_SHORT).show();

        } else {

            editing = false;
            usernameText.setVisibility(View.VISIBLE);
            usernameEdit.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            infoEdit.setVisibility(View.GONE);
            //hide Cancel button
            cancelButton.setVisibility(View.GONE);
            editButton.setText(getString(R.string.edit_profile));

            KeyboardUtils.hideKeyboard(inputMethodManager, usernameText);
            // The header text is updated before the server answers. On failure enterEditMode
            // reopens the fields, which still hold the rejected text.
            usernameText.setText(newName);
            infoText.setText(newInfo);

            updateUserProfile(newName, newInfo);
        }
    }

    private void cancelEditing()
    {
        // The edit fields' text is not reset here; startEditing refills them from the session user
        // next time.
        editing = false;
        usernameText.setVisibility(View.VISIBLE);
        usernameEdit.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        infoEdit.setVisibility(View.GONE);
        //hide Cancel button
        cancelButton.setVisibility(View.GONE);
        editButton.setText(getString(R.string.edit_profile));
        KeyboardUtils.hideKeyboard(inputMethodManager, usernameText);

    }

    /**
     * Unlike startEditing, this neither refills the fields nor shows the keyboard, so the user's
     * rejected input stays for correction after a failed update.
     */
    private void  enterEditMode() {

        editing = true;

        usernameText.setVisibility(View.GONE);
        usernameEdit.setVisibility(View.VISIBLE);
        usernameEdit.requestFocus();
        infoText.setVisibility(View.GONE);
        infoEdit.setVisibility(View.VISIBLE);

        //show Cancel button
        cancelButton.setVisibility(View.VISIBLE);
        editButton.setText(getString(R.string.save));
    }

    public void updateUserProfile(String newName, String newInfo)
    {
        Log.d(TAG, "updateUserProfile: { username= " + newName + " , info=" + newInfo + " }");
        // The session user object is changed in place before the request, so it holds the new
        // values even if the server rejects them.
        User currentUser = userManager.getUser();
        if (currentUser == null) {
            Log.d(TAG, "updateUserProfile: Current user cannot be null!");
        } else {
            //update only a changed non-empty username or a changed info
            boolean onServer = false;
            // Example: the stored name is "Al". Saving "Al" with new info sets only the info and
            // sends one request. Saving "Al" with the same info sends nothing and shows no toast.
            if (!TextUtils.isEmpty(newName)
                    && TextUtils.getTrimmedLength(newName) > 0
                    && !newName.equals(currentUser.getUsername())) {
                currentUser.setUsername(newName);
                onServer = true;
            }
            if (newInfo != null && !newInfo.equals(currentUser.getInfo())) {
                currentUser.setInfo(newInfo);
                onServer = true;
            }

            if (onServer) {
                userRepository.updateUser(currentUser, new UserDataSource.UserCallback() {
                    @Override
                    public void onUserLoaded(User user) {
                        Log.d(TAG, "User was updated successfully");
                        if (isAdded()) {
                            showToast(R.string.profile_updated_message, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        Log.d(TAG, "Failed attempting to update the user");
                        if (isAdded()) {

                            // A ClientError is reported as a taken username; any other error is
                            // reported as a connection problem.
                            if (exception instanceof ClientError) {

                                showToast(R.string.username_taken_error, Toast.LENGTH_SHORT);

                            } else {

                                showToast(R.string.no_internet_connection, Toast.LENGTH_SHORT);
                            }

                            enterEditMode();
                        }

                    }
                });
            }
        }
    }

    private void showToast(int messageResId, int duration) {

        // Uses getActivity, so callers check isAdded first when the call comes from a callback.
        Toast.makeText(getActivity(), messageResId, duration).show();

    }

    /**
     * Reloads the list without the loading panel whenever an upload completes. MAIN thread mode
     * delivers the event on the UI thread, so the views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskCompleteEvent(UploadCompletedEvent event)
    {
        // When we finish uploading, reload the videos for this user from the server
        loadVideos(true, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFlyConnectivityEvent(FlyConnectivityEvent event)
    {
        // The active network is checked along with the event type, so an unavailable event is
        // ignored while some network is still active.
        Network network = FlyConnectionUtils.getActiveNetwork();

        if ((event.getType() == FlyConnectivityEvent.Type.INTERNET_UNAVAILABLE_STATUS) && (network == null)) {
            showNoInternet();
        } else if ((event.getType() == FlyConnectivityEvent.Type.INTERNET_AVAILABLE_STATUS)
                && (noInternetLayout.getVisibility() == View.VISIBLE) && (network != null)) {
            // A reload happens only when the no-internet panel is visible, so returning
            // connectivity does not reload a profile that is already shown.
            loadUser();
        }
    }

    /**
     * Shares the first asset's URL as plain text through ACTION_SEND, with the media title as
     * subject and its description as title.
     */
    private VideoListAdapter.ShareListener shareListener = new VideoListAdapter.ShareListener() {
        @Override
        public void onShare(UserMedia userMedia) {
            if (isAdded()) {

                String url = ((Asset) userMedia.getAssets().get(0)).getUrl();

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TITLE, userMedia.getDescription());
                share.putExtra(Intent.EXTRA_SUBJECT, userMedia.getTitle());
                share.putExtra(Intent.EXTRA_TEXT, url);
                share.setType("text/plain");

                getActivity().startActivity(share);
            }
        }
    };
}
