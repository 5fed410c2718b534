/*
 * Camera screen for a device reached over Bluetooth LE without a live image. It loads the device
 * named by the "device_id" argument from the application cache, shows connection and "no live
 * view" text, and sends record, photo and profile commands to the device's BLE connection. The
 * screen is kept in sync from three places that each re-read the device from the cache: onResume
 * (rebuildMenu, then bindControls), the refresh button, and device events delivered on the main
 * thread through EventBus. EventBus is registered in onCreateView and unregistered in
 * onDestroyView. Orientation decides which of the activity's two navigation bars is shown.
 */
package com.syvolin.fly360.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.utils.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleLiveViewFragment extends FlyLiveViewFragment {
    /**
     * Host activity, captured in onCreateView; cache lookups and dialogs use it, so those calls
     * need onCreateView to have run first.
     */
    private Context context = null;
    /**
     * Set from the "device_id" argument; every cache lookup for this fragment's device uses it.
     */
    private String deviceId = "";
    /**
     * Overwritten from the cache by rebuildMenu and bindControls, so it is null whenever the cache
     * has no entry for deviceId.
     */
    private FlyDevice device = null;
    private RelativeLayout cantConnectView = null;
    private RelativeLayout liveViewOverlay = null;
    private ImageView refreshButton = null;
    private TextView noLiveViewText = null;
    /**
     * Whichever navigation bar, portrait or landscape, was last made visible; it is kept so the
     * old bar can be hidden before the other is shown.
     */
    private RelativeLayout navigationBar2;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Landscape shows the activity's landscape navigation bar and portrait shows the portrait
        // one; onConfigurationChanged repeats the same choice on rotation.
        if (onUpToDate()) {
            showGpsWarning();
        } else {
            createBlackOverlay();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        View root = inflater.inflate(R.layout.fragment_fly_live_view_ble, container, false);
        createView(root, savedInstanceState);
        ViewUtils.applyTypeface((RelativeLayout) root.findViewById(R.id.root_layout_ble), FlyApplication
                                                                                         .getTypeface(getActivity().getApplicationContext()));
        liveViewOverlay = (RelativeLayout) root.findViewById(R.id.live_view_over_ble);
        // register event bus
        EventBus.getDefault().register(this);
        // setup view
        cantConnectView = (RelativeLayout) root.findViewById(R.id.cant_connect);
        // Starts hidden; only a BLE_DISCONNECTED event shows it, and onStart, onPause, rebuildMenu
        // and updateModeIcon hide it again.
        cantConnectView.setVisibility(View.GONE);
        noLiveViewText = (TextView) root.findViewById(R.id.no_live_view_over_ble);

        refreshButton = (ImageView) root.findViewById(R.id.refresh);

        // Must run after refreshButton is assigned above, because setupModeMenu dereferences it.
        setupModeMenu();

        // setup view controls
        deviceId = getArguments().getString("device_id");
        Log.d("FlyBLELiveViewFragment", "Trying to get FlyDevice for ID: " + deviceId);
        device = FlyApplication.getCache(context).getDevice(deviceId);
        // Runs after liveViewOverlay is found, because it sets that view's visibility from the
        // status code and then adjusts the inherited mode title's margin.
        bindControls();
        return root;
    }

    /**
     * Returns true only for landscape; any other orientation value, including undefined, counts as
     * not landscape.
     */
    private boolean onUpToDate() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the connection text for the current device. It re-reads the device and returns
     * early for status 0, 1, 5 or 6. Otherwise it either starts a BLE connect, or, once BLE is
     * connected and the serial number is known, enables controls and applies the device's profile.
     */
    private void rebuildMenu() {

        device = FlyApplication.getCache(context).getDevice(deviceId);
        // A device missing from the cache counts as status 0, so it also returns at the check
        // below without touching any view.
        final int camera_status = (device != null) ? device.getStatusCode() : 0;
        // Camera is in USB mode, booting, updating firmware or powered off
        if (camera_status == 5 ||
                camera_status == 1 ||
                camera_status == 6 ||
                camera_status == 0) {
            return;
        } else {

            cantConnectView.setVisibility(View.GONE);

            if (device != null) {

                Log.d("FlyBLELiveViewFragment", "FlyDevice found");
                if (device.getBleConnection().isConnected()) {
                    cantConnectView.setVisibility(View.GONE);
                    noLiveViewText.setVisibility(View.VISIBLE);
                    final String serial = device.getSerialNumber();
                    // An empty serial or the placeholder "N.A." means the device details have not
                    // arrived yet, so only "connecting" is shown and controls are left as they
                    // are.
                    if (serial.isEmpty() || serial.equals("N.A.")) {
                        // Wait for the serial number.
                        noLiveViewText.setText(R.string.connecting);
                    } else {

                        noLiveViewText.setText(R.string.no_live_view_over_bt);

                        // Controls are enabled and the profile applied only after the serial is
                        // known; later BLE_CONNECTED_AND_INITIALIZED or CAMERA_STATUS events
                        // refresh the controls through updateModeIcon.
                        updateControlsEnabled();
                        applyProfile(device.getProfile());
                    }
                } else {
                        Log.d("FlyBLELiveViewFragment", "BLE not connected, trying to connect");
                        // Only starts the attempt; this method does not wait, and the text stays
                        // "connecting" until a later refresh or event changes it.
                        device.getBleConnection().connect();
                        noLiveViewText.setVisibility(View.VISIBLE);
                        noLiveViewText.setText(R.string.connecting);
                    }
            } else {
                Log.e("FlyBLELiveViewFragment", "Unable to find FlyDevice");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof FlyCameraActivity) {
                        ((FlyCameraActivity) getActivity()).finishOnCameraUnavailable();
                    }
                }
            }
        }
    }

    private void setupModeMenu() {
        // Lets the user re-run the whole connection check in rebuildMenu by hand.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebuildMenu();
            }
        });
    }


    /**
     * Toggles recording on the cache's home device. It stops if isRecording() is true and starts
     * otherwise, but shows the setup-required dialog instead when setup is incomplete. It does
     * nothing when there is no home device.
     */
    private void selectCurrentMode() {
        FlyDevice current = FlyApplication.getCache(context).getHomeDevice();

        if (current != null) {
            if (ViewUtils.isSetupComplete(current)) {
                if (isRecording()) {
                    Log.d("FlyBLELiveViewFragment", "BLE live view stopping record");
                    current.getBleConnection().stopRecording();
                }
                else {
                    Log.d("FlyBLELiveViewFragment", "BLE live view starting record");
                    current.getBleConnection().startRecording();

                }
            } else {
                DialogUtils.showSetupRequiredDialog(context);
            }
        }
    }

    @Override
    public FlyDevice getFlyDevice() {
        return device;
    }


    @Override
    public void onPause() {
        super.onPause();
        cantConnectView.setVisibility(View.GONE);
    }

    @Override
    public void toggleVideoRecording() {
        selectCurrentMode();
    }

    @Override
    public void capturePhoto() {
        // The flash runs before any check, so it appears even when no photo command is sent.
        flashOverlay();
        FlyDevice current = FlyApplication.getCache(context).getHomeDevice();

        if (current != null) {
            if (ViewUtils.isSetupComplete(current)) {
                // One shot unless the sub-mode is BURST and the mode setting exists; for example,
                // a selected value of 5 sends 5 after byteValue() narrowing.
                byte numberOfShots = 1;
                try {
                    SubMode mode = getSubMode();
                    FlyModeSetting setting = device.getModeSetting(context, 2);
                    if (setting != null) {
                        if (mode == SubMode.BURST) {
                            numberOfShots = ((Integer) setting.getSelectedValue()).byteValue();
                        } // else 1 photo will be captured.
                    }

                } catch (Exception e) {
                    // Any failure while reading the setting, such as a selected value that is not
                    // an Integer, is logged, and the capture still goes ahead with numberOfShots
                    // still at 1.
                    Log.e("FlyBLELiveViewFragment", "Unable to set burst mode for BLE capture", e);
                }
                device.getBleConnection().takePhotos(numberOfShots);
            } else {
                DialogUtils.showSetupRequiredDialog(context);
            }
        }
    }

    @Override
    public boolean canCapture() {
        // Returns false when the device is missing, when isNonCModel() is false, or when BLE is
        // not connected; the null test comes first, so a null device never reaches the other
        // calls.
        return (device != null) && device.isNonCModel() && device.getBleConnection().isConnected();
    }

    @Override
    public boolean isTuningAvailable() {
        // Always false, which matches the empty enableTuningFeature below.
        return false;
    }

    @Override
    protected void enableTuningFeature() {
        // No tuning. Nothing to enable or disable.
    }

    @Override
    public boolean isModeMenuAvailable() {
        return (device != null) && device.isNonCModel();
    }

    /**
     * Besides answering, it shows the setup-required dialog when the mode menu is available but
     * the home device's setup is incomplete. It returns false with no dialog when there is no home
     * device.
     */
    @Override
    public boolean isSettingsAvailable() {
        boolean result = false;
        if (isModeMenuAvailable()) {
            FlyDevice current = FlyApplication.getCache(context).getHomeDevice();
            if (current != null) {
                if (ViewUtils.isSetupComplete(current)) {
                    result = true;
                } else {
                    DialogUtils.showSetupRequiredDialog(context);
                }
            }
        }
        return  result;
    }

    @Override
    public void onStart() {
        super.onStart();
        cantConnectView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up status changes made while paused. The device is re-read and the text rebuilt,
        // then capture controls are disabled, then the overlay and title margin are set again from
        // the status code.
        rebuildMenu();
        disableCaptureControls();
        bindControls();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregistering pairs with the register call in onCreateView, so a recreated view can
        // register again; EventBus throws if the same subscriber registers twice.
        super.onDestroyView();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSettingsDialogShown() {
        super.onSettingsDialogShown();
        // Hides the "no live view" text while the settings dialog is open;
        // onSettingsDialogDismissed makes it visible again.
        noLiveViewText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSettingsDialogDismissed() {
        super.onSettingsDialogDismissed();
        noLiveViewText.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isCameraBusy() {

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation, shows the navigation bar for the new orientation, then calls the inherited
        // startRecording or stopRecording to match isRecording().
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showGpsWarning();
        } else {
            createBlackOverlay();

        }
        if (isRecording()) {
            startRecording();
        } else {
            stopRecording();
        }

    }

    /**
     * Hides the previously shown bar, then shows the activity's portrait navigation bar and
     * remembers it. It needs an attached activity that contains this view id; otherwise
     * findViewById returns null and setVisibility throws.
     */
    private void createBlackOverlay() {

        if (navigationBar2 != null) {
            navigationBar2.setVisibility(View.GONE);
        }
        navigationBar2 = (RelativeLayout) getActivity().findViewById(R.id.fly_navigation_bar_portrait);
        navigationBar2.setVisibility(View.VISIBLE);
    }

    /**
     * Same swap as createBlackOverlay, but it shows the landscape navigation bar.
     */
    private void showGpsWarning() {
        if (navigationBar2 != null) {
            navigationBar2.setVisibility(View.GONE);
        }
        navigationBar2 = (RelativeLayout) getActivity().findViewById(R.id.fly_navigation_bar_landscape);
        navigationBar2.setVisibility(View.VISIBLE);

    }

    /**
     * Puts the screen back into the connected, no-live-view state after a device event. It hides
     * the can't-connect panel, restores the text, re-reads the device for the overlay, and
     * refreshes which controls are enabled.
     */
    private void updateModeIcon() {
        cantConnectView.setVisibility(View.GONE);
        noLiveViewText.setText(R.string.no_live_view_over_bt);
        noLiveViewText.setVisibility(View.VISIBLE);
        bindControls();
        updateControlsEnabled();
    }

    @Override
    public void clearLivestreamState() {

    }

    @Override
    public void resetLivestreamUi() {

    }

    /**
     * Sets the mode title's top margin from one of two dimensions, depending on whether the host's
     * status banner is visible, and shows the title in both cases. Nothing happens when there is
     * no title view; the cast assumes the host is a FlyCameraActivity.
     */
    protected void isLandscape() {
        if (getModeTitle() != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getModeTitle().
                                                                                                    getLayoutParams();
            if (getActivity() != null && ((FlyCameraActivity) getActivity()).isBannerVisible()) {
                Log.e("FlyBLELiveViewFragment", "status banner is showing. So adjust mode text");
               params.topMargin = (int) getResources().
                                                              getDimension
                                                                                 (R.dimen.autopilot_liveview_margin_top_with_banner);
                getModeTitle().setVisibility(View.VISIBLE);

            } else {
                Log.e("FlyBLELiveViewFragment", "status banner is not showing.");
                params.topMargin = (int) getResources().
                                                              getDimension
                                                                                 (R.dimen.autopilot_liveview_margin_top_nofullscreen);

                getModeTitle().setVisibility(View.VISIBLE);
            }
            getModeTitle().setLayoutParams(params);
        }
    }

    /**
     * Maps the device's status code to the live-view overlay. Codes 3 and 4 show it and call
     * stopRecording and startRecording respectively. Codes 0, 1, 5 and 6, and a missing device,
     * hide it. Any other code leaves it unchanged. The title margin is adjusted afterwards in
     * every case.
     */
    public void bindControls() {
        device = FlyApplication.getCache(context).getDevice(deviceId);
        final int camera_status = (device != null) ? device.getStatusCode() : 0;
        switch (camera_status) {
            case 0:
                liveViewOverlay.setVisibility(View.INVISIBLE);
                break;
            case 1:
                liveViewOverlay.setVisibility(View.INVISIBLE);
                break;
            case 3:
                liveViewOverlay.setVisibility(View.VISIBLE);
                stopRecording();
                break;
            case 4:
                liveViewOverlay.setVisibility(View.VISIBLE);
                startRecording();
                break;
            case 5:
                liveViewOverlay.setVisibility(View.INVISIBLE);
                break;
            case 6:
                liveViewOverlay.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        isLandscape();
    }

    @Override
    protected void updateControlsEnabled() {
        super.updateControlsEnabled();
        // Adds the record controls after the base class has enabled its own controls.
        showRecordControls();
    }

    @Override
    protected void switchProfile(final FlyCameraProfile profile) {
        // Sends the profile's value string, encoded with the platform default charset, together
        // with the short code 0x2301 over BLE; device must be non-null here.
        device.getBleConnection().writeCommand((short) 0x2301, profile.getValue().getBytes());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent e) {
        Log.d("FlyBLELiveViewFragment", "EventBus, onFlyDeviceEvent, e=" + e);
        if (e.getDevice().isStationMode()) {

            switch (e.getType()) {
                case BLE_CONNECTED_AND_INITIALIZED:
                    updateModeIcon();
                    applyProfile(e.getDevice().getProfile());
                    break;
                case CAMERA_STATUS:
                    updateModeIcon();
                    break;
                case BLE_DISCONNECTED:
                    // A disconnect swaps the text for the can't-connect panel; the refresh button
                    // can then run rebuildMenu, which starts a new connect attempt.
                    cantConnectView.setVisibility(View.VISIBLE);
                    noLiveViewText.setVisibility(View.GONE);
                    break;
                case CAMERA_PROFILE:
                    final FlyCameraProfile newProfile = e.getDevice().getProfile();
                    // A null profile is ignored, so the last known currentProfile stays applied.
                    if (newProfile != null) {
                        currentProfile = newProfile;
                        applyProfile(currentProfile);
                    }
                    break;
            }
        }
    }
}
