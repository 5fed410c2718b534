/*
 * Provides the shared live-view screen for a camera: it binds the navigation-bar controls
 * (browser, record/capture, mode switch, revolver mode menu, tuning, live stream) and keeps the
 * video/still recording mode and its sub-mode in step with the active camera profile. Subclasses
 * supply the device, the profile switch, capture and record actions and the availability checks
 * through abstract methods. Revolver clicks and settings changes call switchProfile when the
 * chosen profile differs from currentProfile, and applyProfile maps a profile back to a sub-mode
 * and refreshes the revolver selection and the title. View fields are rebound for the current
 * orientation by createView and by each configuration change, and createView must run before
 * onViewCreated because the overlay and menu setup read rootView and revolverItems. The recording
 * mode is stored per device MAC address in default shared preferences and restored when the view
 * is created.
 */
package com.syvolin.fly360.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.activities.FlyUpdateCameraActivity;
import com.syvolin.fly360.adapters.RevolverAdapter;
import com.syvolin.fly360.adapters.RevolverItem;
import com.syvolin.fly360.dialog.LiveStreamingDialog;
import com.syvolin.fly360.dialog.ModeSettingsDialog;
import com.syvolin.fly360.dialog.TuningDialog;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.protocol.FlyModeSettingListener;
import com.syvolin.fly360.protocol.SettingOption;
import com.syvolin.fly360.protocol.SettingResources;
import android.animation.AnimatorListenerAdapter;
import com.syvolin.fly360.views.ModeRevolverItems;
import com.syvolin.fly360.views.RevolverMenu;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.util.List;

/**
 * Base class to provide common functionality / UI for a camera live view
 * <p>
 * By default, the following controls are bound to the navigation bar:
 * - Open Camera Browser button
 * - Capture button
 * - Record button
 * - Mode Switch button
 * - Mode Settings button
 * - Tuning button
 * <p>
 * Controls to open and close the mode menu
 */
public abstract class FlyLiveViewFragment extends Fragment
        implements
        DialogInterface.OnDismissListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        FlyModeSettingListener {

    private static final String TAG = "FlyLiveViewFragment";

    /**
     * Tags under which the mode settings and tuning dialogs are added to the child fragment
     * manager; onPause finds them by these tags to dismiss them.
     */
    private static final String MODE_FRAGMENT_KEY = "fragment_settings_dialog";
    private static final String TUNING_FRAGMENT_KEY = "fragment_tuning_dialog";

    /**
     * Full-size white view created in onViewCreated and animated by flashOverlay; null until the
     * view has been created.
     */
    private View blackOverlay = null;
    private View rootView = null;
    /**
     * Created and loaded in onResume and released in onPause, so it is only usable between those
     * two calls.
     */
    private MediaActionSound shutterSound = null;

    private Button landLivestreamButton;
    private Button livestreamButton;
    private Button recordButton;
    private Button captureButton;
    private View recordButtonBackground;
    private View captureButtonBackground;
    private ImageButton browserButton;
    private ImageButton modeButton;
    private ImageButton modeSettingsButton;
    private ImageButton tuningButton;
    private ProgressBar recordingProgress;
    private ViewGroup navigationBar;
    /**
     * Points at the record layout of whichever orientation was bound last.
     */
    public ViewGroup recordButtonLayout;

    private boolean streamControlsHidden;
    /**
     * Intended enabled states of the nav buttons: disableButtons only disables the views, while
     * restoreButtonStates reapplies these flags, so a button disabled through its flag stays
     * disabled after the bar is shown again.
     */
    private boolean browserEnabled = true;
    private boolean modeEnabled = true;
    private boolean modeSettingsEnabled = true;
    private boolean tuningEnabled = true;

    private boolean streamingActive;
    private Activity activity;
    private ModeSettingsDialog settingsDialog;
    /**
     * Flipped only by onFullscreenEntered and exitFullscreen; while set, showNavigationBar skips
     * its fade-in.
     */
    protected boolean immersiveMode;
    /**
     * Runs the delayed brightness toast and the rotation reset; onPause removes every pending
     * callback on it.
     */
    private Handler handler = new Handler();
    private RevolverMenu modeMenu;
    private RevolverAdapter modeAdapter;
    private TuningDialog tuningDialog;
    private AlertDialog upgradeDialog;
    protected boolean recordingActive;
    /**
     * Set when the tuning dialog opens; onDismiss clears it and brings back the live stream
     * buttons that were hidden when that dialog was shown.
     */
    private boolean tuningPending = false;
    /**
     * Compared by reference with each newly selected profile so switchProfile is only called on an
     * actual change; this class never assigns it beyond its initial null.
     */
    protected FlyCameraProfile currentProfile = null;
    private ModeRevolverItems revolverItems;
    /**
     * Revolver selection as it was before the last item click; onSettingSelected moves the
     * highlight back to it.
     */
    private int savedPosition = 0;
    /**
     * Distance in pixels between the record and mode settings button centres; 0 means not yet
     * computed.
     */
    private int innerRadius;
    /**
     * Replaced in onViewCreated by the mode stored for the device.
     */
    private RecordingMode recordingMode = RecordingMode.VIDEO;
    private SubMode subMode = SubMode.NONE;

    private TextView modeTitle;

    public TextView getModeTitle() {
        return modeTitle;
    }

    public void setModeTitle(TextView modeTitle) {
        this.modeTitle = modeTitle;
    }

    /**
     * The mode settings button of the current orientation.
     */
    public ImageButton getSettingsButton() {
        return modeSettingsButton;
    }

    /**
     * The ordinal of each constant is what gets stored in preferences (VIDEO 0, STILL 1), so
     * reordering the constants changes which mode a saved value restores.
     */
    public enum RecordingMode {
        VIDEO(R.string.mode_video),
        STILL(R.string.mode_still);

        /**
         * A value of -1 means no label, and getLabel then returns the empty string.
         */
        int labelResId;

        RecordingMode(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return labelResId == -1 ? "" : context.getString(labelResId);
        }
    }

    /**
     * Sub-mode shown in the revolver and the title; NONE has no label resource and yields an empty
     * label.
     */
    public enum SubMode {
        NONE(-1),
        TIMELAPSE(R.string.sub_mode_timelapse),
        BURST(R.string.sub_mode_burst),
        POV(R.string.sub_mode_fov),
        EQR(R.string.sub_mode_eqr),
        TRIGGERED(R.string.sub_mode_triggered),
        SLOWMOTION(R.string.sub_mode_slowmotion);

        int labelResId;

        SubMode(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return labelResId == -1 ? "" : context.getString(labelResId);
        }

        /**
         * Builds a title for the live view from the recording mode and the sub-mode.
         *
         * @param context       Context used to access string resources
         * @param recordingMode VIDEO or STILL
         * @param subMode       NONE, POV, EQR, ...
         * @return the formatted, trimmed title
         */
        public static String buildTitle(Context context, RecordingMode recordingMode, SubMode subMode) {

            // The default template serves NONE and every sub-mode except EQR and POV, which
            // replace it with their own templates.
            String template = context.getString(R.string.camera_live_view_title_360);
            String subModeLabel = "";

            switch (subMode) {

                case NONE:
                    break;

                case EQR:
                    subModeLabel = subMode.getLabel(context);
                    template = context.getString(R.string.camera_live_view_title_eqr);
                    break;

                case POV:
                    subModeLabel = subMode.getLabel(context);
                    template = context.getString(R.string.camera_live_view_title_planar);
                    break;

                default:
                    subModeLabel = subMode.getLabel(context);
                    break;
            }

            // The recording label fills the first placeholder and the sub-mode label the second;
            // for NONE the second argument is empty, and trim removes any whitespace that this
            // leaves at either end of the result.
            return String.format(template, recordingMode.getLabel(context), subModeLabel).trim();
        }
    }

    /**
     * Called whenever a revolver item, a settings change or applyProfile selects a profile that
     * differs from currentProfile.
     */
    protected abstract void switchProfile(FlyCameraProfile mode);

    /**
     * Set when updateControlsEnabled runs before any views are bound, so createView can run it
     * again once they exist.
     */
    private boolean menuPending = false;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The previous selection is captured before the highlight moves so onSettingSelected can
        // put it back.
        savedPosition = modeAdapter.getSelectedPosition();
        modeAdapter.setSelectedPosition(position);
        RevolverItem item = (RevolverItem) modeAdapter.getItem(position);

        // For these positions only the highlight moves; mode, profile and title stay as they were.
        if (recordingMode == RecordingMode.STILL && position == 3 ||
                recordingMode == RecordingMode.VIDEO && position == 4) {
            // These items are not handled here
        } else {

            // Only MODE-type items change the sub-mode; other item types just move the highlight.
            if (RevolverItem.Type.MODE.equals(item.getType())) {

                subMode = item.getSubMode();
                updateModeTitle();

                if (subMode == SubMode.EQR) {

                    // EQR goes straight to a fixed profile looked up by value, with no settings
                    // dialog.
                    FlyCameraProfile profile = FlyCameraProfile.fromValue("stream_1440e_30fps");
                    Log.d(TAG, "onModeSettingChanged, old=" + currentProfile + ", new=" + profile);

                    if (currentProfile != profile) {
                        switchProfile(profile);
                    }
                } else {

                    // The mode settings are looked up by the label of the clicked item.
                    List<FlyModeSetting> settings = getFlyDevice().getModeSettings(item.getLabel());
                    List<SettingOption> modeOptions = null;

                    // Options are only read when the device returns exactly one setting for the
                    // item.
                    if (settings != null && settings.size() == 1) {
                        modeOptions = settings
                                .get(0)
                                .getOptions();
                    }

                    // One setting with one option is applied at once without a dialog; any other
                    // non-empty list applies its first setting and opens the dialog so the user
                    // can pick another value. A null or empty list changes nothing beyond the
                    // sub-mode and the title.
                    if (modeOptions != null && modeOptions.size() == 1) {
                        onSettingChanged(settings.get(0));
                    } else if (settings != null && settings.size() > 0) {
                        onSettingChanged(settings.get(0));
                        // This dialog is not kept in settingsDialog, so dismissSettingsDialog does
                        // not reach it, while onPause still finds it through MODE_FRAGMENT_KEY.
                        ModeSettingsDialog.newInstance(getFlyDevice().getMacAddress(), settings, this)
                                .show(getChildFragmentManager(), MODE_FRAGMENT_KEY);

                        onSettingsDialogShown();
                        updateModeTitle();
                    }
                }
            }
        }
    }

    /**
     * Derives the sub-mode from a profile according to the recording mode, then re-highlights the
     * matching revolver item and refreshes the title.
     */
    protected void applyProfile(FlyCameraProfile profile) {

        if (recordingMode == RecordingMode.VIDEO) {
            switch (profile) {

                // In video mode all seven time-lapse profiles map to TIMELAPSE, EquiRect to EQR,
                // both front-facing profiles to POV, and every other profile to NONE.
                case TimeLapse1fps:
                case TimeLapse2fps:
                case TimeLapse2sec:
                case TimeLapse5sec:
                case TimeLapse10sec:
                case TimeLapse30sec:
                case TimeLapse60sec:
                    subMode = SubMode.TIMELAPSE;
                    break;

                case EquiRect:
                    subMode = SubMode.EQR;
                    break;

                case FrontFacing1440p:
                case FrontFacing1584p:
                    subMode = SubMode.POV;
                    break;

                case ProMode:
                    subMode = SubMode.NONE;
                    break;

                default:
                    subMode = SubMode.NONE;
            }
        } else {
            switch (profile) {

                // Still mode does not keep EquiRect: it switches to a fixed still profile and
                // leaves the sub-mode unchanged in that case.
                case EquiRect:
                    FlyCameraProfile flyCameraProfile = FlyCameraProfile.fromValue("standard_2880sq_24fps");
                    switchProfile(flyCameraProfile);
                    break;

                case FrontFacing1440p:
                case FrontFacing1584p:
                    subMode = SubMode.POV;
                    break;

                default:
                    // No profile maps to BURST, so a burst sub-mode chosen from the revolver
                    // survives any profile outside the cases above.
                    if (subMode != SubMode.BURST) {
                        subMode = SubMode.NONE;
                    }
            }
        }

        // Runs for every profile, so the revolver highlight and title always follow the derived
        // sub-mode.
        selectCurrentMode();
        updateModeTitle();
    }

    private void showToast(int messageId, int duration) {
        // Uses the application context, so getActivity() must not be null when this runs.
        Toast.makeText(getActivity().getApplicationContext(), messageId, duration).show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Receives dismissals from dialogs that were given this fragment as their listener.
        Log.d(TAG, "onDismiss called");
        onSettingsDialogDismissed();
        updateModeTitle();
        // Only the tuning dialog path sets the flag, so dismissing the mode settings dialog leaves
        // the live stream buttons alone.
        if (tuningPending) {
            tuningPending = false;
            showLivestreamButtons();
        }
    }

    @Override
    public void onSettingSelected(FlyModeSetting setting) {
        // Restore the previously selected revolver item
        modeAdapter.setSelectedPosition(savedPosition);
        // Re-deriving the sub-mode from the active profile moves the highlight onto the item that
        // really matches it; with no profile the restored position stays.
        if (currentProfile != null) {
            applyProfile(currentProfile);
        }
    }

    /**
     * Stores the inflated root and binds the controls of the current orientation, which
     * onViewCreated needs for the menu and the overlay; user-driven rotation is allowed again
     * here.
     */
    public View createView(View view, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        rootView = view;
        setModeTitle((TextView) view.findViewById(R.id.fly_text_view_mode));

        if (isLandscape()) {
            modeMenu = (RevolverMenu) rootView.findViewById(R.id.land_mode_menu);
            setupLandscapeViews();
        } else {
            modeMenu = (RevolverMenu) rootView.findViewById(R.id.mode_menu);
            setupPortraitViews();
        }

        // Replays an updateControlsEnabled call that arrived before the buttons existed.
        if (menuPending) {
            updateControlsEnabled();
        }

        return view;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Configures the control bindings for landscape orientation
     * Called when the fragment is first created, or when changing between orientations
     */
    public void setupLandscapeViews() {
        // Landscape binds landLivestreamButton and portrait binds livestreamButton; the other live
        // stream field keeps its earlier value, which is why show and hide handle both.
        navigationBar = (ViewGroup) rootView.findViewById(R.id.land_fly_navigation_bar);
        recordButtonLayout = (ViewGroup) rootView.findViewById(R.id.land_record_button_layout);
        recordButton = (Button) rootView.findViewById(R.id.land_fly_record_button);
        captureButton = (Button) rootView.findViewById(R.id.land_fly_capture_button);
        recordButtonBackground = rootView.findViewById(R.id.land_fly_record_button_background);
        captureButtonBackground = rootView.findViewById(R.id.land_fly_capture_button_background);
        browserButton = (ImageButton) rootView.findViewById(R.id.land_fly_camera_browser_button);
        tuningButton = (ImageButton) rootView.findViewById(R.id.land_fly_tuning_button);
        modeButton = (ImageButton) rootView.findViewById(R.id.land_fly_mode_button);
        modeSettingsButton = (ImageButton) rootView.findViewById(R.id.land_fly_mode_settings_button);
        recordingProgress = (ProgressBar) rootView.findViewById(R.id.land_fly_progressbar_recording);
        landLivestreamButton = (Button) rootView.findViewById(R.id.land_fly_livestreaming_button);
        bindControls();
    }


    public void setupPortraitViews() {
        // Same bindings as the landscape variant, using the portrait view ids.
        navigationBar = (ViewGroup) rootView.findViewById(R.id.fly_navigation_bar);
        recordButtonLayout = (ViewGroup) rootView.findViewById(R.id.record_button_layout);
        recordButton = (Button) rootView.findViewById(R.id.fly_record_button);
        captureButton = (Button) rootView.findViewById(R.id.fly_capture_button);
        recordButtonBackground = rootView.findViewById(R.id.fly_record_button_background);
        captureButtonBackground = rootView.findViewById(R.id.fly_capture_button_background);
        browserButton = (ImageButton) rootView.findViewById(R.id.fly_camera_browser_button);
        tuningButton = (ImageButton) rootView.findViewById(R.id.fly_tuning_button);
        modeButton = (ImageButton) rootView.findViewById(R.id.fly_mode_button);
        modeSettingsButton = (ImageButton) rootView.findViewById(R.id.fly_mode_settings_button);
        recordingProgress = (ProgressBar) rootView.findViewById(R.id.fly_progressbar_recording);
        livestreamButton = (Button) rootView.findViewById(R.id.fly_livestreaming_button);
        bindControls();
    }

    /**
     * Binds the provided controls to the corresponding onClick events,
     * initializes default values and conditional visibility settings.
     */
    private void bindControls() {

        // Folder tab
        browserButton.setOnClickListener(this);

        // Revolver tab
        modeButton.setOnClickListener(this);
        modeSettingsButton.setOnClickListener(this);

        // Tuning tab
        if (rootView.getId() == R.id.root_layout_ble) {
            // On the BLE root layout the browser and tuning buttons are dimmed; the tuning alpha
            // is then overwritten below.
            browserButton.setAlpha(0.3f);
            tuningButton.setAlpha(0.3f);
        }
        // Tuning starts disabled on every bind and is only enabled again, with its click listener,
        // by onTuningEnabled.
        tuningButton.setEnabled(false);
        tuningEnabled = false;
        tuningButton.setAlpha(0.2f);

        // Capture button
        captureButton.setVisibility(View.INVISIBLE);
        // The capture button starts fully transparent; startRecording fades it in only when its
        // alpha is exactly 0 and stopRecording fades it out only when it is exactly 1, so the
        // alpha doubles as its shown or hidden state.
        captureButton.setEnabled(false);
        captureButton.setAlpha(0.0f);
        captureButtonBackground.setVisibility(View.INVISIBLE);
        captureButtonBackground.setAlpha(0.0f);


        // Without a device the extra revolver items stay off, because the feature flag then falls
        // back to false.
        FlyDevice device = getFlyDevice();
        boolean mr3Enabled = (device != null) ? device.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS) : false;
        // The revolver item list is rebuilt on each bind, so an orientation change also picks up
        // the device's current feature support.
        revolverItems = new ModeRevolverItems(mr3Enabled);
        // Needs modeButton bound, which is why it follows the view lookups.
        refreshModeIcons();
        showRecordControls();
        updateControlsEnabled();
    }

    private void updateModeTitle() {
        // Uses the activity cached in onAttach, so the title cannot be built before the fragment
        // is attached.
        getModeTitle().setText(SubMode.buildTitle(activity, recordingMode, subMode));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored modes are ordinals; with no device or no stored value the default 0 selects
        // VIDEO.
        int mode = 0;
        FlyDevice device = getFlyDevice();
        if (device != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext());
            mode = prefs.getInt("key_mode" + device.getMacAddress(), 0);
        }

        // An ordinal outside the enum range would throw here; setRecordingMode also writes the
        // value back to preferences.
        setRecordingMode(RecordingMode.values()[mode]);
        // Requires revolverItems from bindControls, so createView must already have run.
        setupModeMenu();
        // Casts rootView to RelativeLayout, so the root passed to createView must be one.
        createBlackOverlay();

    }

    /**
     * Captured before the views are rebound on a configuration change and read afterwards by
     * rebuildMenu and openMenuAndRefresh.
     */
    private boolean menuWasOpen;
    private boolean settingsDialogVisible;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recorded before the rebind so the settings dialog can be reopened after the menu is
        // rebuilt.
        settingsDialogVisible = ModeSettingsDialog.isDialogShowing(settingsDialog);

        if (modeMenu != null) {
            menuWasOpen = modeMenu.isAnimating();
        }

        // The order matters: controls are rebound first, then the menu is rebuilt against them and
        // the new controls are rotated.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeViews();
        } else {
            setupPortraitViews();
        }

        rebuildMenu();
        rotateControls();

        // The platform dialog is dismissed on every configuration change rather than carried
        // across it.
        if (platformDialog != null && platformDialog.isVisible()) {
            platformDialog.dismiss();
        }
    }

    /**
     * Hides the previous orientation's menu, picks the one for the current orientation and
     * restores its open or closed state without animation.
     */
    private void rebuildMenu() {
        if (modeMenu != null) {
            modeMenu.setVisibility(View.GONE);
        }

        if (isLandscape()) {
            modeMenu = (RevolverMenu) rootView.findViewById(R.id.land_mode_menu);
        } else {
            modeMenu = (RevolverMenu) rootView.findViewById(R.id.mode_menu);
        }

        setupModeMenu();
        // A menu that was open reopens at once, and the settings dialog returns if it had been
        // showing.
        if (menuWasOpen) {
            modeMenu.setVisibility(View.VISIBLE);
            openMenuAndRefresh(false);
        } else {
            // Otherwise the menu is closed without animation, in case the new one reports itself
            // open.
            setMenuExpanded(false);
        }
    }

    protected void updateControlsEnabled() {
        // A null tuning button means bindControls has not run yet.
        if (tuningButton == null) {
            // Initial state
            // Views are not ready
            menuPending = true;
        } else {
            // Tuning is enabled only when the subclass allows it and the device supports camera
            // tuning; when allowed but unsupported, the button keeps the disabled state
            // bindControls gave it.
            if (isTuningAvailable()) {

                if (getFlyDevice().isFeatureSupported(FlyDevice.FlyFeature.CAMERA_TUNING)) {
                    enableTuningFeature();
                }
            } else {
                tuningButton.setEnabled(false);
                tuningEnabled = false;
            }
            // The mode switch and mode settings buttons are shown and enabled together, or hidden
            // and disabled together.
            if (isModeMenuAvailable()) {
                modeSettingsButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);
                modeSettingsButton.setEnabled(true);
                modeSettingsEnabled = true;
                modeButton.setEnabled(true);
                modeEnabled = true;
            } else {
                modeSettingsButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.GONE);
                modeSettingsButton.setEnabled(false);
                modeSettingsEnabled = false;
                modeButton.setEnabled(false);
                modeEnabled = false;
            }
        }
    }

    protected void onTuningEnabled() {
        // Also attaches the click listener, which bindControls leaves off the tuning button.
        tuningButton.setEnabled(true);
        tuningButton.setOnClickListener(this);
        tuningEnabled = true;
        tuningButton.setAlpha(1.0f);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("common_info_pref", Context.MODE_PRIVATE);
        int overrideBrightness = sharedPreferences.getInt("overrride_brightness", -1);
        // The brightness hint shows only for a non-C model whose stored override value is 1, and
        // at most once per process because of the static flag in FlyMainActivity.
        if (getFlyDevice().isNonCModel() && overrideBrightness == 1 && !FlyMainActivity.isBrightnessHintShown()) {
            // Posted with a 750 ms delay on the shared handler, so onPause cancels it if it has
            // not run yet.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.live_view_optimized_brightness, Toast.LENGTH_SHORT);
                }
            }, 750);
            FlyMainActivity.setBrightnessHintShown(true);
        }
    }

    private void setupModeMenu() {
        // Without a menu view or an attached activity nothing is rebuilt and the old adapter stays
        // in place.
        if (modeMenu != null) {
            List<RevolverItem> currentItems = revolverItems.getItems(recordingMode);

            if (getActivity() != null) {

                // A new adapter is built from the items of the current recording mode on every
                // call.
                modeAdapter = new RevolverAdapter(getActivity(), currentItems);
                modeMenu.setAdapter(modeAdapter);
                modeMenu.setOnItemClickListener(this);
                // Starts at position 1 for EquiRect and 0 otherwise; selectCurrentMode then
                // overrides this when an item matches the sub-mode.
                modeAdapter.setSelectedPosition(currentProfile == FlyCameraProfile.EquiRect ? 1 : 0);

                selectCurrentMode();
            }
        }
    }

    /**
     * Selects the revolver item that matches the current sub-mode.
     */
    private void selectCurrentMode() {
        // The first item whose sub-mode matches wins; when none matches, the selection stays where
        // it was.
        if (modeAdapter != null) {
            SubMode mode = getSubMode();
            for (int position = 0; position < modeAdapter.getCount(); position++) {
                if (mode == ((RevolverItem) modeAdapter.getItem(position)).getSubMode()) {
                    modeAdapter.setSelectedPosition(position);
                    return;
                }
            }
        }
    }

    /**
     * May return null, which only some callers here check for.
     */
    public abstract FlyDevice getFlyDevice();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cached so title building and dialogs can reach the activity later.
        activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new sound is created on every resume to pair with the release in onPause.
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses navigationBar, so the views must be bound before the fragment pauses.
        hideRecordControls();

        shutterSound.release();
        if (recordButton != null) {
            recordButton.setVisibility(View.INVISIBLE);
            recordButtonBackground.setVisibility(View.INVISIBLE);
            recordingProgress.setVisibility(View.INVISIBLE);
        }

        if (captureButton != null) {
            captureButton.setVisibility(View.INVISIBLE);
            captureButton.setAlpha(0.0f);
            captureButtonBackground.setVisibility(View.INVISIBLE);
        }

        // Cancels the pending brightness toast and the delayed rotation reset.
        if (handler != null) {
            //Remove all pending callbacks
            handler.removeCallbacksAndMessages(null);
        }

        //Hide all dialogs
        FragmentManager fm = getChildFragmentManager();
        // Both dialogs are looked up by tag, which reaches them even when no field references
        // them.
        dismissChildDialog(fm, TUNING_FRAGMENT_KEY);
        dismissChildDialog(fm, MODE_FRAGMENT_KEY);
    }

    private void dismissChildDialog(FragmentManager fm, String fragmentTag) {
        // The tagged fragment is cast to DialogFragment before it is dismissed.
        Fragment tuningFragment = fm.findFragmentByTag(fragmentTag);
        if (tuningFragment != null) {
            ((DialogFragment) tuningFragment).dismiss();
            updateModeTitle();
        }
    }

    protected void showRecordControls() {
        showNavigationBar();

        if (recordButton != null) {
            // The record button is enabled only while the subclass reports the camera as not busy.
            recordButton.setEnabled(!isCameraBusy());
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(this);
            recordButtonBackground.setVisibility(View.VISIBLE);
        }

        // Only the capture listener is attached here; the capture button's visibility is driven by
        // the recording fade animations.
        if (captureButton != null && canCapture()) {
            captureButton.setEnabled(true);
            captureButton.setOnClickListener(this);
        }
    }

    /**
     * Creates a view that covers the whole fragment,
     * solely used for the flash animation superimposed
     * onto the video stream
     */
    private void createBlackOverlay() {
        // Sized to cover the whole parent and fully transparent until a flash starts.
        blackOverlay = new View(getContext());
        blackOverlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        blackOverlay.setAlpha(0f);
        // Added as the last child of the root, so it draws above the other views.
        blackOverlay.setBackgroundColor(Color.WHITE);

        ((RelativeLayout) rootView).addView(blackOverlay);
    }

    /**
     * Creates a flash effect and plays the shutter sound.
     */
    protected void flashOverlay() {
        // Fades in to 0.9 over 150 ms, then the fade-out starts at 150 ms and runs 250 ms, so one
        // flash lasts 400 ms in total.
        Animation aIn = new AlphaAnimation(0.0f, 0.9f);
        aIn.setInterpolator(new DecelerateInterpolator());
        aIn.setDuration(150);
        aIn.setFillAfter(true);
        Animation aOut = new AlphaAnimation(0.9f, 0.0f);
        aOut.setInterpolator(new AccelerateInterpolator());
        aOut.setStartOffset(150);
        aOut.setDuration(250);
        aOut.setFillAfter(true);
        // Setting alpha to 1 undoes the 0 set at creation, so the animated alpha is what shows.
        blackOverlay.setVisibility(View.VISIBLE);
        blackOverlay.setAlpha(1.0f);
        // Passing false lets each animation keep its own interpolator.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(aIn);
        animation.addAnimation(aOut);

        // The shutter click plays as the flash starts, and the overlay is hidden again when it
        // ends.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (shutterSound != null) {
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blackOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        blackOverlay.startAnimation(animation);
    }

    /**
     * Sets the recording mode and stores it for the current device.
     */
    protected void setRecordingMode(RecordingMode mode) {

        // The field is always updated, but storing it and refreshing the icon need both a device
        // and an attached activity.
        recordingMode = mode;
        FlyDevice device = getFlyDevice();
        if (device != null && getActivity() != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext());

            // Stores the ordinal under a key made of the prefix and the device MAC address, so
            // each camera remembers its own mode.
            int currentRadioButtonID = recordingMode.ordinal();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("key_mode" + device.getMacAddress(), currentRadioButtonID);
            editor.apply();
            refreshModeIcons();
        }
    }

    protected SubMode getSubMode() {
        return subMode;
    }

    protected void startRecording() {
        // Recording forces video mode and re-derives the sub-mode from the active profile before
        // the menu is rebuilt.
        recordingActive = true;
        setRecordingMode(RecordingMode.VIDEO);
        if (currentProfile != null) {
            applyProfile(currentProfile);
        }

        setupModeMenu();
        // Closes the revolver menu and every dialog so that none of them stays open during
        // recording.
        setMenuExpanded(true);
        dismissSettingsDialog();
        dismissUpgradeDialog();
        dismissTuningDialog();
        updateModeTitle();

        hideLivestreamButtons();

        boolean busy = isCameraBusy();

        // When not busy the record button switches to its recording background; when busy it loses
        // its click listener instead.
        if (!busy && recordButton != null) {
            recordButton.setBackgroundResource(R.drawable.fly_capture_rec_button);
        } else if (busy) {
            // In this branch recordButton is used without the null check of the other branch.
            recordButton.setOnClickListener(null);
        }

        if (recordingProgress != null) {
            recordingProgress.setVisibility(View.VISIBLE);
            recordingProgress.bringToFront();
        }


        hideRecordControls();

        // Requiring alpha 0 keeps a repeated call from restarting the fade-in of an already shown
        // capture button.
        if (!busy && canCapture() && captureButton.getAlpha() == 0.0f) {
            captureButton.setVisibility(View.VISIBLE);
            captureButton.setEnabled(true);
            captureButtonBackground.setVisibility(View.VISIBLE);
            //Animate into view
            ObjectAnimator captureBackgroundAnimator = ObjectAnimator.ofFloat(captureButtonBackground, "alpha", 0.f, 1.f);
            ObjectAnimator captureButtonAnimator = ObjectAnimator.ofFloat(captureButton, "alpha", 0.f, 1.f);
            AnimatorSet captureButtonShowAnimatorSet = new AnimatorSet();
            captureButtonShowAnimatorSet.playTogether(captureButtonAnimator, captureBackgroundAnimator);
            captureButtonShowAnimatorSet.start();
        }

        // The warning appears only when the device reports GPS status ON.
        if (getFlyDevice().getGpsStatus() == FlyDevice.FlyDeviceGPSStatus.ON) {
            showGpsWarning();
        }
    }

    /**
     * Shows a recording warning with a "don't show again" checkbox whose state is kept in default
     * preferences.
     */
    private void showGpsWarning() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View checkboxLayout = inflater.inflate(R.layout.checkbox, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The builder is always prepared, but the dialog is only shown while the stored flag is
        // false.
        boolean checkboxState = prefs.getBoolean("NO_GPSFIX_DISABLED", false);
        final CheckBox skipCheckbox = (CheckBox) checkboxLayout.findViewById(R.id.skip);

        builder.setView(checkboxLayout);

        builder.setTitle(R.string.recording_without_gps_fix_title);
        builder.setMessage(R.string.recording_without_gps_fix_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The flag is saved only when the box is checked and OK is pressed, after which
                // the warning is never shown again.
                if (skipCheckbox.isChecked()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("NO_GPSFIX_DISABLED", true);
                    editor.apply();
                }
            }
        });

        if (!checkboxState) {
            builder.show();
        }
    }

    protected boolean isRecording() {
        return recordingActive;
    }

    /**
     * Hides the video recording progress bar and returns all corresponding button to their default states.
     */
    protected void stopRecording() {
        // Clearing the flag before showNavigationBar lets it fade the bar in and restore the
        // button states.
        recordingActive = false;
        // A busy camera keeps the record button without a listener and keeps the nav bar hidden.
        boolean busy = isCameraBusy();
        if (recordButton != null) {
            recordButton.setBackgroundResource(R.drawable.fly_button_record);
            recordButton.setOnClickListener(!busy ? this : null);
        }

        if (recordingProgress != null) {
            recordingProgress.setVisibility(View.INVISIBLE);
        }

        if (busy) {
            hideRecordControls();
        } else {
            showNavigationBar();
        }

        // The fade-out runs only from a fully opaque capture button, which mirrors the alpha 0
        // check in startRecording.
        if (!busy && canCapture() && captureButton.getAlpha() == 1.0f) {
            captureButton.setEnabled(false);

            ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(captureButton, "alpha", 1.f, 0.f);
            ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat(captureButtonBackground, "alpha", 1.f, 0.f);

            AnimatorSet captureButtonHideAnimatorSet = new AnimatorSet();
            captureButtonHideAnimatorSet.playTogether(buttonAnimator, backgroundAnimator);
            // The views become INVISIBLE only after the fade ends, leaving alpha at 0 for the next
            // fade-in.
            captureButtonHideAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    captureButton.setVisibility(View.INVISIBLE);
                    captureButtonBackground.setVisibility(View.INVISIBLE);
                }
            });

            captureButtonHideAnimatorSet.start();
        }
    }

    protected boolean isMenuClosed() {
        boolean closed = false;

        // True only when the menu exists and does not report isAnimating; a missing menu counts as
        // not closed.
        if (modeMenu != null && !modeMenu.isAnimating()) {
            closed = true;
        }
        return closed;
    }

    protected void onFullscreenEntered() {
        // The guard keeps immersive mode from being toggled twice when fullscreen is entered
        // repeatedly.
        if (!immersiveMode) {
            toggleImmersiveMode();
            immersiveMode = true;
        }

        hideRecordControls();
        // Visibility 0 is View.VISIBLE, so the record layout stays shown while the nav bar is
        // hidden.
        setRecordLayoutVisibility(0);
    }

    public void exitFullscreen() {
        // Leaves immersive mode only if it was entered, then shows the nav bar again.
        if (immersiveMode) {
            toggleImmersiveMode();
            immersiveMode = false;
        }
        showNavigationBar();
    }

    protected void toggleImmersiveMode() {
        Log.d(TAG, "Toggling Immersive mode");
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();

        // Only portrait changes the system UI flags, while callers still flip immersiveMode in
        // landscape. When the current options already contain IMMERSIVE_STICKY, OR-ing it in
        // changes nothing, so they are cleared to 0; otherwise hide-navigation, fullscreen and
        // immersive-sticky are set together.
        if (!isLandscape()) {
            // Clears the immersive flags when they are set, sets them otherwise
            int newUiOptions = (uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions ? 0
                    : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    protected void hideRecordControls() {

        disableButtons();
        // Alpha 0 is what later lets showNavigationBar decide to fade the bar in.
        navigationBar.setAlpha(0.0f);
        navigationBar.setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        navigationBar.setVisibility(View.VISIBLE);
        // The bar is faded in only from full transparency and only when neither immersive nor
        // recording; otherwise it becomes VISIBLE at whatever alpha it already has.
        if (navigationBar.getAlpha() == 0.0f && !immersiveMode && !recordingActive) {

            ObjectAnimator navigationBarAnimator = ObjectAnimator.ofFloat(navigationBar, "alpha", 0.f, 1.f);
            AnimatorSet animatorSet = new AnimatorSet();

            // The mode title fades in together with the bar only when it is not VISIBLE.
            if (getModeTitle().getVisibility() != View.VISIBLE) {
                ObjectAnimator revolverAnimator = ObjectAnimator.ofFloat(getModeTitle(), "alpha", 0.f, 1.f);
                animatorSet.playTogether(navigationBarAnimator, revolverAnimator);
            } else {
                animatorSet.play(navigationBarAnimator);
            }
            animatorSet.start();
        }
        // During recording the buttons keep the disabled state set by hideRecordControls.
        if (!recordingActive) {
            restoreButtonStates();
        }
    }

    private void refreshModeIcons() {
        // The button shows the icon of the other mode, since pressing it switches to that mode.
        switch (recordingMode) {
            case STILL:
                modeButton.setImageDrawable(getResources().getDrawable(R.drawable.fly_button_video));
                break;
            case VIDEO:
                modeButton.setImageDrawable(getResources().getDrawable(R.drawable.fly_button_photo));
                break;
        }
    }

    private void updateModeSettingsIcon() {
        if (getResources() != null) {
            // The green icon marks the menu as reporting isAnimating, and live stream buttons are
            // hidden while that holds.
            if (modeMenu.isAnimating()) {
                modeSettingsButton.setImageDrawable(getResources().getDrawable(R.drawable.fly_revolver_green));
                hideLivestreamButtons();
            } else {
                modeSettingsButton.setImageDrawable(getResources().getDrawable(R.drawable.fly_revolver));
                showLivestreamButtons();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each control is matched by both its portrait and landscape id, so one handler serves
        // both layouts.
        switch (view.getId()) {
            case R.id.fly_camera_browser_button:
            case R.id.land_fly_camera_browser_button:
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    // The hosting activity must implement OnBrowserItemSelectedListener; otherwise
                    // the click is only logged.
                    try {
                        ((OnBrowserItemSelectedListener) activity).openBrowser();
                    } catch (ClassCastException ccx) {
                        //if the activity is not an instance of OnBrowserItemSelecedListener, nothing will be done
                        Log.w(TAG, "Activity is not an instance of OnBrowserItemSelecedListener");
                    }
                }
                break;
            case R.id.fly_capture_button:
            case R.id.land_fly_capture_button:
                capturePhoto();
                break;
            case R.id.fly_livestreaming_button:
            case R.id.land_fly_livestreaming_button:
                GoogleAnalyticsUtils.sendEvent(activity, "Facebook Live Streaming", "Facebook LS Button Press", "Live Stream Button Pressed");
                ((FlyCameraActivity) getActivity()).startLiveStreamWithAudioPermission();
                break;
            case R.id.fly_mode_button:
            case R.id.land_fly_mode_button:
                toggleRecordingMode();
                break;
            case R.id.fly_mode_settings_button:
            case R.id.land_fly_mode_settings_button:
                // The same button closes the menu when it reports isAnimating and opens it
                // otherwise.
                if (modeMenu.isAnimating()) {
                    setMenuExpanded(true);
                } else {
                    openMenu(true);
                }
                break;
            case R.id.fly_record_button:
            case R.id.land_fly_record_button:
                // In still mode the record button takes a photo; in video mode it starts or stops
                // recording.
                if (recordingMode.equals(RecordingMode.STILL)) {
                    capturePhoto();
                } else {
                    toggleVideoRecording();
                }
                break;
            case R.id.fly_stop_livestreaming_button:
            case R.id.land_fly_stop_livestreaming_button: {
                Log.d(TAG, "Stop live streaming clicked");
                FlyCameraActivity activity = ((FlyCameraActivity) getActivity());

                if (activity != null) {
                    Log.d(TAG, "Stop live streaming clicked, show normal controls");

                    // Only the HTTP live view restores its own controls; sensor rotation is
                    // enabled again when its disableButtons returns false.
                    if (this instanceof FlyCameraHTTPLiveViewFragment) {
                        if (!((FlyCameraHTTPLiveViewFragment) this).disableButtons()) {
                            //Enable sensor-based rotation
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }

                        ((FlyCameraHTTPLiveViewFragment) this).getControlsLayout().setVisibility(View.VISIBLE);
                        ((FlyCameraHTTPLiveViewFragment) this).setStopStreamingButtonVisibility(View.GONE);
                        ((FlyCameraHTTPLiveViewFragment) this).restoreStreamingViews();
                        if (!immersiveMode) {
                            Log.d(TAG, "Toggle live streaming controls");
                            ((FlyCameraHTTPLiveViewFragment) this).rotateControls();
                        }
                    }
                    // Subclass state is cleared and the UI reset before the activity stops the
                    // stream; the record layout is made VISIBLE (0) again.
                    clearLivestreamState();
                    resetLivestreamUi();
                    setRecordLayoutVisibility(0);
                    activity.stopLiveStream();

                    // Both stream flags are reset only after the stop request has been handed to
                    // the activity.
                    setStreamingActive(false);
                    setStreamControlsHidden(false);
                }
                break;
            }
            case R.id.fly_tuning_button:
            case R.id.land_fly_tuning_button:

                // Opening tuning closes the revolver menu first.
                if (modeMenu.isAnimating()) {
                    setMenuExpanded(true);
                }

                // Without camera tuning support the firmware upgrade dialog opens instead.
                if (!getFlyDevice().isFeatureSupported(FlyDevice.FlyFeature.CAMERA_TUNING)) {
                    showFirmwareUpgradeDialog();
                } else {
                    // The dialog opens only when the device setting at index 0 is not -1;
                    // otherwise the click does nothing.
                    if (getFlyDevice().getSettingValue(0) != -1) {
                        // The flag lets onDismiss bring back the live stream buttons hidden just
                        // below.
                        tuningPending = true;
                        tuningDialog = TuningDialog.newInstance(activity, getFlyDevice());
                        tuningDialog.setCancelable(false);
                        tuningDialog.show(getChildFragmentManager(), TUNING_FRAGMENT_KEY);
                        updateModeTitle();
                        hideLivestreamButtons();
                    }
                }
                break;
        }
    }

    private void dismissTuningDialog() {
        // Only a dialog that is currently visible is dismissed.
        if (tuningDialog != null && tuningDialog.isVisible()) {
            tuningDialog.dismiss();
        }
    }

    /**
     * Hides the menu when it reports isAnimating and runs onMenuClosed; the parameter only selects
     * animated hiding, and every close path in this class goes through here.
     */
    public void setMenuExpanded(boolean animated) {
        if (modeMenu.isAnimating()) {
            modeMenu.hide(animated);
            onMenuClosed();
        }
    }

    public void openMenu(boolean animated) {

        // Geometry is set before show so the items are laid out on the right arc; refreshSettings
        // then updates the icon and may open the settings dialog.
        if (isSettingsAvailable()) {
            configureMenuGeometry();
            modeMenu.show(animated);
            refreshSettings();
        }
    }

    /**
     * Used after rotation: reopens the menu and shows the settings dialog only if it was visible
     * before the configuration change.
     */
    public void openMenuAndRefresh(boolean animated) {

        if (isSettingsAvailable()) {
            configureMenuGeometry();
            modeMenu.show(animated);
            updateModeSettingsIcon();

            if (settingsDialogVisible) {
                showSettingsDialog();
            }
        }
    }

    public boolean closeMenuIfOpen() {
        boolean menuClosed = false;

        // Returns true only when it actually closed an open menu.
        if (modeMenu != null && modeMenu.isAnimating()) {
            setMenuExpanded(true);
            menuClosed = true;
        }

        return menuClosed;
    }

    protected void toggleRecordingMode() {
        // Video re-shows the live stream buttons and still hides them; in the video path the title
        // is refreshed only through applyProfile, so it stays unchanged when currentProfile is
        // null.
        switch (recordingMode) {
            case STILL:
                setRecordingMode(RecordingMode.VIDEO);
                if (currentProfile != null) {
                    applyProfile(currentProfile);
                }
                setupModeMenu();
                showLivestreamButtons();
                break;
            case VIDEO:
                setRecordingMode(RecordingMode.STILL);
                if (currentProfile != null) {
                    applyProfile(currentProfile);
                }
                setupModeMenu();
                updateModeTitle();
                hideLivestreamButtons();
                break;
        }
    }

    protected void refreshSettings() {
        // Refreshes the icon before the dialog check, since the icon also shows or hides the live
        // stream buttons.
        updateModeSettingsIcon();
        showSettingsDialog();
    }

    private void showSettingsDialog() {

        // Show mode settings dialog if no dialog is currently visible
        if (ModeSettingsDialog.isDialogShowing(settingsDialog)) {
            // Leaves an already visible settings dialog in place instead of stacking a second one.
            return;
        }

        // There's no settings dialog for still mode without sub-mode
        if (recordingMode == RecordingMode.STILL && getSubMode() == SubMode.NONE) {
            return;
        }

        // POV and EQR have no settings dialog either.
        if (subMode == SubMode.POV) {
            return;
        }

        if (subMode == SubMode.EQR) {
            return;
        }

        // The settings list comes from the label of a revolver item: index 2 for TIMELAPSE and
        // BURST, index 0 for any other sub-mode; for example TIMELAPSE reads the label of the
        // third item.
        int labelSource = 0;
        switch (getSubMode()) {
            case TIMELAPSE:
                labelSource = 2;
                break;
            case BURST:
                labelSource = 2;
                break;
        }

        RevolverItem item = (RevolverItem) modeAdapter.getItem(labelSource);
        List<FlyModeSetting> settings = getFlyDevice().getModeSettings(item.getLabel());

        if (settings != null && settings.size() > 0) {
            // Kept in settingsDialog so the showing check and dismissSettingsDialog can find it.
            settingsDialog = ModeSettingsDialog.newInstance(getFlyDevice().getMacAddress(), settings, this);
            settingsDialog.show(getChildFragmentManager(), MODE_FRAGMENT_KEY);
            onSettingsDialogShown();
        }
    }

    private void dismissSettingsDialog() {
        if (settingsDialog != null && settingsDialog.isVisible()) {
            settingsDialog.dismiss();
        }
    }

    private void configureMenuGeometry() {
        // Measured on the first open because it needs laid-out buttons; a result of 0 is measured
        // again on the next open.
        if (innerRadius == 0) {
            innerRadius = computeInnerRadius();
        }

        // Both orientations use a 180 degree arc; only the start offset differs, 90 in landscape
        // and 180 in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            modeMenu.setAngleRange(180);
            modeMenu.setAngleOffset(90);
            modeMenu.setInnerRadius(innerRadius);
        } else {
            modeMenu.setAngleRange(180);
            modeMenu.setAngleOffset(180);
            modeMenu.setInnerRadius(innerRadius);
        }
    }

    private void rotateControls() {

        // The buttons snap to the angle at once and, after 750 ms, animate back to 0 over 500 ms,
        // which gives a rotate-in after an orientation change.
        final float rotationAngle = getRotationAngle();
        browserButton.setRotation(rotationAngle);
        modeButton.setRotation(rotationAngle);
        modeSettingsButton.setRotation(rotationAngle);
        tuningButton.setRotation(rotationAngle);
        modeMenu.setChildRotation(rotationAngle);

        // Posted on the shared handler, so a pause before it fires leaves the controls at the
        // rotated angle.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Revert to default rotation
                browserButton.animate().rotation(0f).setDuration(500);
                modeButton.animate().rotation(0f).setDuration(500);
                modeSettingsButton.animate().rotation(0f).setDuration(500);
                tuningButton.animate().rotation(0f).setDuration(500);
                modeMenu.resetChildRotations(rotationAngle);
            }
        }, 750);
    }

    public float getRotationAngle() {

        // Only ROTATION_90 gives -90; the other three rotations, and any unmatched value, give 90.
        float rotationAngle = 90;

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int orientation = windowManager.getDefaultDisplay().getRotation();

        switch (orientation) {
            case Surface.ROTATION_0:
                rotationAngle = 90;
                break;

            case Surface.ROTATION_90:
                rotationAngle = -90;
                break;

            case Surface.ROTATION_180:
                rotationAngle = 90;
                break;

            case Surface.ROTATION_270:
                rotationAngle = 90;
                break;
        }
        return rotationAngle;
    }

    /**
     * Hook run after each close through setMenuExpanded; subclasses that override it should keep
     * calling super so the icon and live stream buttons still update.
     */
    protected void onMenuClosed() {
        updateModeSettingsIcon();
    }

    /**
     * Empty hooks that subclasses can override; they are called when the mode settings dialog
     * opens and in onDismiss.
     */
    protected void onSettingsDialogShown() {
    }

    protected void onSettingsDialogDismissed() {

    }

    protected void showFirmwareUpgradeDialog() {
        // The dialog uses the themed wrapper so it gets the custom font and alert style.
        ContextThemeWrapper firmwareThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CustomFontTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(firmwareThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
        builder.setTitle(R.string.firmware_upgrade_available_title);
        builder.setMessage(R.string.firmware_upgrade_for_tuning_message)
                .setPositiveButton(R.string.firmware_upgrade_available_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming opens the update activity and passes the device MAC address
                        // as device_id.
                        Intent intent = new Intent(getActivity(), FlyUpdateCameraActivity.class);
                        intent.putExtra("device_id", getFlyDevice().getMacAddress());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Kept in a field so startRecording can dismiss it.
        upgradeDialog = builder.create();
        upgradeDialog.show();
    }

    private void dismissUpgradeDialog() {
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
    }

    private void setViewEnabled(View view, boolean enabled) {
        // Null-safe because some buttons may not exist in the bound layout.
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private void restoreButtonStates() {
        // Reapplies the intended enabled flags that disableButtons leaves untouched.
        setViewEnabled(browserButton, browserEnabled);
        setViewEnabled(modeButton, modeEnabled);
        setViewEnabled(modeSettingsButton, modeSettingsEnabled);
        setViewEnabled(tuningButton, tuningEnabled);
    }

    private void disableButtons() {
        // Only the views are disabled, so restoreButtonStates can bring back each earlier state.
        setViewEnabled(browserButton, false);
        setViewEnabled(modeButton, false);
        setViewEnabled(modeSettingsButton, false);
        setViewEnabled(tuningButton, false);
    }

    protected void disableCaptureControls() {
        // Unlike disableButtons this also clears the flags, so the buttons stay disabled after the
        // nav bar is restored.
        browserButton.setEnabled(false);
        browserEnabled = false;
        tuningButton.setEnabled(false);
        tuningEnabled = false;
    }

    /**
     * Decides whether the record button is enabled and listened to, and whether the capture button
     * fades in or out.
     */
    protected abstract boolean isCameraBusy();

    @Override
    public void onSettingChanged(FlyModeSetting setting) {

        // A profile setting switches to the profile named by its selected value; a count setting
        // switches to a fixed profile; any other setting is ignored here.
        if (SettingResources.isProfile(setting)) {

            FlyCameraProfile profile = FlyCameraProfile.fromValue((String) setting.getSelectedValue());

            Log.d(TAG, "onModeSettingChanged, old=" + currentProfile + ", new=" + profile);

            if (currentProfile != profile) {
                switchProfile(profile);
            }
        } else if (SettingResources.isCount(setting)) {

            FlyCameraProfile profile = FlyCameraProfile.fromValue("proMode_2880sq_30fps");

            if (currentProfile != profile) {
                switchProfile(profile);
            }
        }
    }

    /**
     * Together these checks decide which controls bindControls and updateControlsEnabled enable or
     * show.
     */
    public abstract boolean isModeMenuAvailable();

    public abstract boolean isTuningAvailable();

    protected abstract void enableTuningFeature();

    private int computeInnerRadius() {

        // Measures the distance between the centres of the record and mode settings buttons to use
        // as the menu's inner radius.
        int[] recordButtonLocation = new int[2];
        int[] modeSettingsButtonLocation = new int[2];

        recordButton.getLocationOnScreen(recordButtonLocation);
        modeSettingsButton.getLocationOnScreen(modeSettingsButtonLocation);

        // Each centre is the on-screen top-left position plus half the view's size.
        int modeSettingsButtonX = modeSettingsButtonLocation[0] + modeSettingsButton.getWidth() / 2;
        int recordButtonX = recordButtonLocation[0] + recordButton.getWidth() / 2;

        int modeSettingsButtonY = modeSettingsButtonLocation[1] + modeSettingsButton.getHeight() / 2;
        int recordButtonY = recordButtonLocation[1] + recordButton.getHeight() / 2;

        int diffX = modeSettingsButtonX - recordButtonX;
        int diffY = modeSettingsButtonY - recordButtonY;

        // For example, dx = 300 and dy = -400 give sqrt(90000 + 160000) = 500; before layout both
        // centres sit at the origin and the result is 0.
        int innerRadius = (int) Math.sqrt(diffY * diffY + diffX * diffX);
        return innerRadius;
    }

    /**
     * Called from the stop-livestream click after clearLivestreamState.
     */
    public abstract void resetLivestreamUi();

    public boolean isStreamingActive() {
        return streamingActive;
    }

    /**
     * Only stored here; the stop-livestream click resets it to false.
     */
    public void setStreamingActive(boolean streamingActive) {
        this.streamingActive = streamingActive;
    }

    public boolean isImmersive() {
        return immersiveMode;
    }

    public abstract boolean canCapture();

    public abstract boolean isSettingsAvailable();

    public void setRecordLayoutVisibility(int visibility) {
        // Both layouts are looked up fresh and each is updated only if it is present in the
        // current hierarchy.
        ViewGroup recordButtonPortrait = (ViewGroup) rootView.findViewById(R.id.record_button_layout);
        if (recordButtonPortrait != null) {
            recordButtonPortrait.setVisibility(visibility);
        }
        ViewGroup recordButtonLandscape = (ViewGroup) rootView.findViewById(R.id.land_record_button_layout);
        if (recordButtonLandscape != null) {
            recordButtonLandscape.setVisibility(visibility);
        }
    }

    public boolean isStreamControlsHidden() {
        return streamControlsHidden;
    }

    public void setStreamControlsHidden(boolean streamControlsHidden) {
        this.streamControlsHidden = streamControlsHidden;
    }

    public abstract void capturePhoto();

    public abstract void toggleVideoRecording();

    public abstract void clearLivestreamState();

    /**
     * Package-private so the configuration change handler can dismiss it.
     */
    LiveStreamingDialog platformDialog;

    public void showPlatformDialog() {

        Log.d(TAG, "Showing live streaming plattform selection dialog");

        // Locks rotation to the sensor variant of the current orientation while the platform
        // choice is open.
        if( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        platformDialog = LiveStreamingDialog.newInstance(activity);
        platformDialog.show(getChildFragmentManager(), LiveStreamingDialog.TAG);

        // Only the HTTP live view hides its controls, info and record layouts while the dialog is
        // shown.
        if (this instanceof FlyCameraHTTPLiveViewFragment) {

            if (!immersiveMode) {
                Log.d(TAG, "Toggle live streaming controls");
                ((FlyCameraHTTPLiveViewFragment) this).rotateControls();
            }

            hideLivestreamButtons();

            ((FlyCameraHTTPLiveViewFragment) this).getControlsLayout().setVisibility(View.GONE);

            ((FlyCameraHTTPLiveViewFragment) this).getInfoLayout().setVisibility(View.GONE);
            // Hides the record layout of either orientation through its id lookup.
            setRecordLayoutVisibility(View.GONE);
        }
    }

    public void showLivestreamButtons() {
        // The buttons appear only in video mode, while the menu does not report isAnimating and
        // when canLivestream passes.
        if (landLivestreamButton != null && recordingMode != RecordingMode.STILL && !modeMenu.isAnimating() && canLivestream()) {
            if ("base".equalsIgnoreCase("whitelabeled")) {
                landLivestreamButton.setVisibility(View.INVISIBLE);
            } else {
                landLivestreamButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "Showing live streaming button");
            }
        }

        if (livestreamButton != null && recordingMode != RecordingMode.STILL && !modeMenu.isAnimating() && canLivestream()) {
            if ("base".equalsIgnoreCase("whitelabeled")) {
                livestreamButton.setVisibility(View.INVISIBLE);
            } else {
                livestreamButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "Showing live streaming button landscape");
            }
        }
    }

    public void hideLivestreamButtons() {
        // Both buttons are set to GONE whenever they are bound, whatever the mode.
        if (landLivestreamButton != null) {
            landLivestreamButton.setVisibility(View.GONE);
            Log.d(TAG, "Hiding live streaming button");
        }

        if (livestreamButton != null) {
            livestreamButton.setVisibility(View.GONE);
            Log.d(TAG, "Hiding live streaming button landscape");
        }
    }

    private boolean canLivestream() {
        // In station mode no further checks are needed, otherwise a SIM and an active network are required
        boolean connected = false;
        // Without an attached activity the result stays false; the activity is assumed to be a
        // FlyCameraActivity.
        if (getActivity() != null) {
            if (!((FlyCameraActivity) getActivity()).isStationMode()) {
                Log.d(TAG, "we are not in station mode");
                TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(
                        Context.TELEPHONY_SERVICE));
                // Requires a phone radio and a SIM that is not absent before the network is
                // checked.
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
                        telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                    Log.d(TAG, "phone type: " + telephonyManager.getPhoneType() + " sim state: " +
                            telephonyManager.getSimState());
                    ConnectivityManager cm = ServiceLocator.getConnectivityManager(getActivity());
                    Network activeNetwork = FlyConnectionUtils.getActiveNetwork();
                    // Counts as connected when the active network exists and the connectivity
                    // manager returns capabilities for it.
                    connected = activeNetwork != null ? cm.getNetworkCapabilities(activeNetwork) != null : false;
                }
            } else {
                Log.d(TAG, "we are in station mode");
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Implemented by the host activity to open the camera browser when the browser button is
     * clicked.
     */
    public interface OnBrowserItemSelectedListener {
        void openBrowser();
    }
}
