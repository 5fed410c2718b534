/*
 * Drives the settings screen for the camera cached as the home device. It reads state from the
 * FlyDevice held by FlyApplication's cache, shows switches and settings lines from that state, and
 * sends user changes to the camera. Power and Wi-Fi changes are BLE writes only; chaptering, GPS,
 * USB mode and triggered recording use HTTP when flyDevice.getConnection() is non-null and
 * otherwise fall back to BLE. EventBus events and local broadcasts feed state back in, and many of
 * those paths end in updateControls, which recomputes which lines are enabled. Triggered-recording
 * changes wait 500 ms on a main-thread Handler before they are sent.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.ble.FlyBleEvent;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.http.DeviceConfigRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.GpsStatusRequest;
import com.syvolin.fly360.http.ResultCallback;
import com.syvolin.fly360.http.SettingsRetentionRequest;
import com.syvolin.fly360.http.UsbRequest;
import com.syvolin.fly360.http.CameraConfigRequest;
import com.syvolin.fly360.http.CameraTriggerRequest;
import com.syvolin.fly360.http.model.CameraMode;
import com.syvolin.fly360.http.model.FlyCameraTrigger;
import com.syvolin.fly360.http.model.RecordingSettings;
import com.syvolin.fly360.http.settings.ProfileJson;
import com.syvolin.fly360.livestreaming.LiveStreamingUtils;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.utils.EstablishConnectionTask;
import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.wifi.BleWifiConfigManager;
import com.syvolin.fly360.wifi.WifiConfigController;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.google.gson.Gson;
import com.idevicesinc.sweetblue.BleDevice;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Controller activity for Fly status, settings, and Wifi connect button
 */
public class FlyCameraSettingsActivity extends CameraStatusBanner {
    private static final String TAG = FlyCameraSettingsActivity.class.getSimpleName();

    private Context activityContext = null;
    private Context appContext = null;
    /**
     * Current home device. It is reassigned from the cache in onCreate, onResume, updateControls,
     * loadTriggerSettings, applyTriggerRecording and the status receiver, and from the event in
     * onEvent, so callbacks work on whichever instance was stored last.
     */
    private FlyDevice flyDevice = null;
    /**
     * Each of the power, Wi-Fi and GPS switches has a progress view that takes its place while a
     * command is in flight; the showXxxProgress and showXxxSwitch methods swap the two.
     */
    private Switch wifiSwitch = null;
    private View wifiProgress = null;
    private Switch powerSwitch = null;
    private View powerProgress = null;
    private Switch gpsSwitch = null;
    private View gpsProgress = null;
    private Switch usbModeSwitch = null;
    private Switch chapteringSwitch = null;
    /**
     * Listeners are kept in fields because setSwitchState, setUsbModeState, setChapteringState and
     * setRetentionState detach and re-attach them around programmatic setChecked calls.
     */
    private OnCheckedChangeListener powerChangeListener = null;
    private OnCheckedChangeListener wifiChangeListener = null;
    private OnCheckedChangeListener gpsChangeListener = null;
    private OnCheckedChangeListener usbModeChangeListener = null;
    private OnCheckedChangeListener chapteringChangeListener = null;
    private RelativeLayout wifiLine = null;
    private RelativeLayout powerLine = null;
    private ViewGroup advancedSettings = null;
    private RelativeLayout gpsLine = null;
    private LinearLayout gpsContainer = null;
    private ViewGroup usbModeContainer = null;
    private RelativeLayout usbModeLine = null;
    private LinearLayout wifiFreqContainer = null;
    private LinearLayout wifiConfigContainer = null;
    private LinearLayout bluetoothHeadsetContainer = null;
    private LinearLayout settingsContent = null;
    private RelativeLayout cameraStatusBar = null;
    private RelativeLayout cantConnectLayout = null;
    private RelativeLayout aboutLine = null;
    private RelativeLayout nameLine = null;
    private RelativeLayout passwordLine = null;
    private RelativeLayout showPasswordLine = null;
    private ViewGroup chapterSettingsContainer = null;
    private RelativeLayout chapterSettingsLine = null;
    private ViewGroup wifiConfigLine = null;
    private ViewGroup wifiFreqConfigLine = null;
    private ViewGroup bluetoothHeadsetConfigLine = null;
    private RelativeLayout updateLine = null;
    private RelativeLayout resetConnectionLine = null;
    private ImageView batteryImage = null;
    private ImageView powerImage = null;
    private TextView memoryUsageText = null;
    private TextView statusText = null;
    private TextView forgetLine = null;
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    private AtomicBoolean isResumed = new AtomicBoolean(false);
    /**
     * Guards the three trigger listeners. While one of them runs, a check change that reaches any
     * trigger listener is ignored. The flag is cleared before the listener returns, so it never
     * spans the 500 ms delay.
     */
    private AtomicBoolean isSyncing = new AtomicBoolean(false);
    private OnCheckedChangeListener settingsRetentionListener = null;
    private LinearLayout settingsRetentionContainer = null;
    private Switch settingsRetentionSwitch;

    // Triggered recording settings
    private ViewGroup triggeredRecordLayout;
    private ViewGroup triggeredRecordAudioLine;
    private ViewGroup triggeredRecordMotionLine;
    private ViewGroup triggeredRecordAccelLine;
    private ViewGroup triggeredRecordSettings;
    /**
     * Only one trigger type is meant to be armed. Checking one switch disables the other two, and
     * getSelectedTriggerType picks accelerometer, then motion, then audio if more than one is
     * checked.
     */
    private Switch triggeredAudioSwitch;
    private Switch triggeredMotionSwitch;
    private Switch triggeredAccelSwitch;
    /**
     * Range 0..9 is set in onCreate. The value is sent as progress + 1, so the camera receives
     * 1..10, and the default progress of 4 is sent as 5.
     */
    private SeekBar triggerSensitivityBar;
    private Spinner triggeredDurationSpinner;
    private Spinner triggeredTimeoutSpinner;

    /**
     * Trigger video lengths in seconds, indexed by the duration spinner position. Position 2
     * selects 180 s, which buildDurationLabels labels as 3 minutes. Labels and values both come
     * from this one array, so they stay aligned when an entry is added.
     */
    private static final int[] VIDEO_DURATIONS = {30, 60, 180, 300, 600, 900, 1800, 3600, 5400};
    /**
     * Delay values in seconds for the timeout spinner, indexed the same way;
     * getSelectedTimeoutSeconds returns TIMEOUT_DURATIONS[position], so position 3 gives 60.
     */
    private static final int[] TIMEOUT_DURATIONS = {5, 10, 30, 60};


    /**
     * Checking audio disables the motion and accelerometer lines and locks the sensitivity,
     * duration and timeout controls. Unchecking touches no other view. Either way the send goes
     * through scheduleTriggerUpdate. The other switches are enabled again only by updateControls,
     * when it finds the device has no trigger.
     */
    private OnCheckedChangeListener audioTriggerListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isSyncing.get()) {
                isSyncing.set(true);
                if (isChecked) {
                    setViewEnabled(triggeredRecordMotionLine, false);
                    triggeredMotionSwitch.setEnabled(false);
                    setViewEnabled(triggeredRecordAccelLine, false);
                    triggeredAccelSwitch.setEnabled(false);
                    disableTriggerControls();
                }
                scheduleTriggerUpdate();
                isSyncing.set(false);
            }
        }
    };

    /**
     * Same flow as the audio listener with the roles swapped: checking motion disables the audio
     * and accelerometer lines and locks the parameters.
     */
    private OnCheckedChangeListener motionTriggerListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isSyncing.get()) {
                isSyncing.set(true);
                if (isChecked) {
                    setViewEnabled(triggeredRecordAudioLine, false);
                    triggeredAudioSwitch.setEnabled(false);
                    setViewEnabled(triggeredRecordAccelLine, false);
                    triggeredAccelSwitch.setEnabled(false);
                    disableTriggerControls();
                }
                scheduleTriggerUpdate();
                isSyncing.set(false);
            }
        }
    };

    /**
     * Same flow again for the accelerometer switch, which disables the audio and motion lines when
     * checked.
     */
    private OnCheckedChangeListener accelTriggerListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isSyncing.get()) {
                isSyncing.set(true);
                if (isChecked) {
                    setViewEnabled(triggeredRecordAudioLine, false);
                    triggeredAudioSwitch.setEnabled(false);
                    setViewEnabled(triggeredRecordMotionLine, false);
                    triggeredMotionSwitch.setEnabled(false);
                    disableTriggerControls();
                }
                scheduleTriggerUpdate();
                isSyncing.set(false);
            }
        }
    };

    /**
     * The no-argument Handler binds to the thread that creates the activity, the main thread.
     * applyTriggerRunnable, and so applyTriggerRecording, therefore run where the switches and
     * spinners can be read.
     */
    private Handler handler = new Handler();
    private Runnable applyTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            applyTriggerRecording();
        }
    };

    /**
     * setViewEnabled changes only the container's own enabled flag and alpha, and View.setEnabled
     * does not cascade to children. The bar and both spinners are therefore enabled one by one.
     */
    private void enableTriggerControls() {
        setViewEnabled(triggeredRecordSettings, true);
        triggerSensitivityBar.setEnabled(true);
        triggeredDurationSpinner.setEnabled(true);
        triggeredTimeoutSpinner.setEnabled(true);
    }
    private void disableTriggerControls() {
        setViewEnabled(triggeredRecordSettings, false);
        triggerSensitivityBar.setEnabled(false);
        triggeredDurationSpinner.setEnabled(false);
        triggeredTimeoutSpinner.setEnabled(false);
    }
    /**
     * A non-null trigger on the device means recording is armed. updateControls then disables most
     * other lines and locks the trigger parameters.
     */
    private boolean hasTrigger(FlyDevice device) {
        return device.getTrigger() != null;
    }

    // Debounces trigger changes so only the last one within 500 ms is sent
    private void scheduleTriggerUpdate() {
        // Removing the pending runnable before posting restarts the 500 ms window. Toggles at 0 ms
        // and 300 ms lead to a single applyTriggerRecording call at about 800 ms, which reads
        // whatever the switches show at that point.
        handler.removeCallbacks(applyTriggerRunnable);
        handler.postDelayed(applyTriggerRunnable, 500);
    }
    /**
     * Shared by the duration and timeout spinners, and it does nothing. Picking a value sends
     * nothing by itself; the selection is read only when a trigger switch change is applied.
     */
    private AdapterView.OnItemSelectedListener durationListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Set while a trigger read request is in flight
    protected AtomicBoolean triggerRequestPending = new AtomicBoolean(false);

    /**
     * Registered locally for FLY_HTTP_STATUS_CHANGED_ACTION. It reloads the home device from the
     * cache before redrawing. It switches to the disabled layout when there is no device or the
     * status code is 4, 5 or 6, the same codes isCameraControllable rejects.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mFlyHTTPAsyncStatusChangedReceiver");
            flyDevice = FlyApplication.getCache(activityContext).getHomeDevice();
            updateStatusUi();
            if (flyDevice == null || flyDevice.getStatusCode() == 6
                    || flyDevice.getStatusCode() == 4 ||
                    flyDevice.getStatusCode() == 5) {
                showDisabledState();
            }
        }
    };

    // Handler for WIFI_NETWORK_ENABLED
    private final BroadcastReceiver wifiEnabledReceiver =
            new BroadcastReceiver() {
                // Sets the device's USB mode flag to true and recomputes the enabled lines. For an
                // access-point Wi-Fi type the instance is written back to the cache with
                // setHomeDevice.
                public void onReceive(Context context, Intent intent) {
                    if (flyDevice != null) {
                        flyDevice.setUsbMode(true);
                        updateControls();
                        if (flyDevice.getWifiType() == WifiConfig.Type.AP) {
                            FlyApplication.getCache(activityContext).setHomeDevice(flyDevice);
                        }
                    }
                }
            };

    // Handler for WIFI_NETWORK_DISABLED
    private final BroadcastReceiver wifiDisabledReceiver =
            new BroadcastReceiver() {
                // Mirror of the enabled receiver: it clears the flag when a device is present.
                // updateControls runs even without a device, and then only reloads the cache.
                public void onReceive(Context context, Intent intent) {
                    if (flyDevice != null) {
                        flyDevice.setUsbMode(false);
                    }
                    updateControls();
                }
            };

    /**
     * Writes the choice into the static FlyCameraActivity.liveStreamResolution. The spinner
     * position indexes LiveStreamingUtils.RESOLUTIONS directly, so getResolutionLabels must list
     * labels in the same order.
     */
    private AdapterView.OnItemSelectedListener resolutionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            FlyCameraActivity.liveStreamResolution = LiveStreamingUtils.RESOLUTIONS[position];
            Log.d(TAG, "Live streaming resolution set to: " + FlyCameraActivity.liveStreamResolution);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Writes the static FlyCameraActivity.liveStreamBitrate. Position indexes
     * LiveStreamingUtils.BITRATES, so the bitrate labels must follow that array's order.
     */
    private AdapterView.OnItemSelectedListener bitrateListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            FlyCameraActivity.liveStreamBitrate = LiveStreamingUtils.BITRATES[position];
            Log.d(TAG, "Live streaming bitrate set to: " + FlyCameraActivity.liveStreamBitrate);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Position indexes Privacy.values(), so the privacy labels must follow the enum's declaration
     * order.
     */
    private AdapterView.OnItemSelectedListener privacyListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            FlyCameraActivity.liveStreamPrivacy = LiveStreamingUtils.Privacy.values()[position];
            Log.d(TAG, "Live streaming privacy set to: " + FlyCameraActivity.liveStreamPrivacy);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private Spinner liveStreamingResolutionSpinner;
    private Spinner liveStreamingBitrateSpinner;
    private Spinner liveStreamingPrivacySpinner;

    @Override
    protected void onStart(){
        super.onStart();
    }

    /**
     * Starts the screen and returns the Intent it used. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
     * existing instance in the task forward instead of stacking a new one. The device_id extra is
     * attached, while onCreate and onResume take the device from the cache.
     */
    public static Intent launch(Activity activity, String deviceId) {
        Intent settings = new Intent(activity, FlyCameraSettingsActivity.class);
        settings.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        settings.putExtra("device_id", deviceId);
        activity.startActivity(settings);
        return settings;
    }

    /**
     * statusText holds the messages of showConnecting, showBluetoothDisconnected and
     * showDisabledState. setupSettingsListeners sets it to the cant_connect_txt view, and those
     * methods need it set first.
     */
    public void setStatusText(TextView statusText) {
        this.statusText = statusText;
    }

    /**
     * Builds the screen in a fixed order: layout, toolbar, EventBus and broadcast registrations,
     * view lookups with most lines greyed out, then setupSettingsListeners, which needs those
     * lines already found. The real enabled state is filled in later, from onResume through
     * connectBle, refreshStatus and the events that follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fly_camera_settings);

        activityContext = this;
        appContext = activityContext.getApplicationContext();
        // getApplicationContext is asked again if the first call returned null; both calls go to
        // the same activity.
        if (appContext == null) {
            appContext = this.getApplicationContext();
        }
        flyDevice = FlyApplication.getCache(this).getHomeDevice();

        LinearLayout cameraSettingsLayout = (LinearLayout) findViewById(R.id.camera_settings);
        if (cameraSettingsLayout != null) {
            ViewUtils.applyTypeface(cameraSettingsLayout, FlyApplication.getTypeface(activityContext));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(activityContext, R.style.XLargeText);
        }
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        GoogleAnalyticsUtils.sendScreenView(this, "Camera/Settings");

        // Register to get all of the Fly events
        EventBus.getDefault().register(this);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // in this process reach them. onDestroy unregisters all three.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activityContext);
        broadcastManager.registerReceiver(statusReceiver, new IntentFilter("FLY_HTTP_STATUS_CHANGED_ACTION"));
        broadcastManager.registerReceiver(wifiEnabledReceiver, new IntentFilter("WIFI_NETWORK_ENABLED"));
        broadcastManager.registerReceiver(wifiDisabledReceiver, new IntentFilter("WIFI_NETWORK_DISABLED"));

        // Hide the switches initially, they are shown again once their state is known
        powerSwitch = (Switch) findViewById(R.id.power_switch);
        powerSwitch.setVisibility(View.GONE);
        wifiSwitch = (Switch) findViewById(R.id.wifi_switch);
        wifiSwitch.setVisibility(View.GONE);
        powerProgress = findViewById(R.id.power_progress_spinner);
        wifiProgress = findViewById(R.id.wifi_progress_spinner);

        cameraStatusBar = findViewById(R.id.camera_status_bar);
        gpsContainer = (LinearLayout) findViewById(R.id.gps_container);

        advancedSettings = (ViewGroup) findViewById(R.id.advanced_settings);
        gpsLine = (RelativeLayout) findViewById(R.id.gps);
        gpsSwitch = (Switch) findViewById(R.id.gps_switch);
        gpsProgress = findViewById(R.id.gps_progress_spinner);
        gpsSwitch.setVisibility(View.GONE);

        usbModeContainer = (ViewGroup) findViewById(R.id.usb_mode_container);
        usbModeLine = (RelativeLayout) findViewById(R.id.usb_mode);
        usbModeSwitch = (Switch) findViewById(R.id.usb_mode_switch);

        chapterSettingsContainer = (ViewGroup) findViewById(R.id.chapter_settings_container);
        chapterSettingsLine = (RelativeLayout) findViewById(R.id.fly_chapter_settings_line);
        chapteringSwitch = (Switch) findViewById(R.id.enable_chaptering_switch);

        nameLine = (RelativeLayout) findViewById(R.id.fly_name_line);
        // The settings lines start disabled at half alpha; updateControls enables them once
        // connectivity is known.
        setViewEnabled(nameLine, false);
        passwordLine = (RelativeLayout) findViewById(R.id.fly_password_line);
        setViewEnabled(passwordLine, false);
        showPasswordLine = (RelativeLayout) findViewById(R.id.fly_show_password_line);
        setViewEnabled(showPasswordLine, false);
        aboutLine = (RelativeLayout) findViewById(R.id.fly_about_line);
        setViewEnabled(aboutLine, false);
        updateLine = (RelativeLayout) findViewById(R.id.fly_update_line);
        setViewEnabled(updateLine, false);

        resetConnectionLine = (RelativeLayout) findViewById(R.id.fly_reset_camera_connection_line);
        setViewEnabled(resetConnectionLine, false);


        wifiConfigContainer = (LinearLayout) findViewById(R.id.wifi_config_container);
        // Only shown for cameras supporting MR3 settings
        if (!flyDevice.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS)) {
            wifiConfigContainer.setVisibility(View.GONE);
        }
        wifiConfigLine = (ViewGroup) findViewById(R.id.fly_wifi_config_line);
        setViewEnabled(wifiConfigLine, false);

        wifiFreqContainer = (LinearLayout) findViewById(R.id.wifi_freq_container);
        wifiFreqConfigLine = (ViewGroup) findViewById(R.id.fly_wifi_freq_config_line);
        setViewEnabled(wifiFreqConfigLine, false);

        bluetoothHeadsetContainer = (LinearLayout) findViewById(R.id.bluetooth_headset_container);
        bluetoothHeadsetConfigLine = (ViewGroup) findViewById(R.id.fly_bluetooth_headset_config_line);
        // This line is null-checked and greyed by hand, with the same enabled=false and 0.5 alpha
        // that setViewEnabled applies.
        if (bluetoothHeadsetConfigLine != null) {
            bluetoothHeadsetConfigLine.setEnabled(false);
            bluetoothHeadsetConfigLine.setAlpha(0.5f);
        }

        batteryImage = (ImageView) findViewById(R.id.battery_percentage_image_view);
        memoryUsageText = (TextView) findViewById(R.id.memoryUsage);
        powerImage = (ImageView) findViewById(R.id.fly_power_image);

        triggeredRecordLayout = findViewById(R.id.triggered_record_layout);
        triggeredRecordAudioLine = findViewById(R.id.triggered_record_audio_line);
        triggeredRecordMotionLine = findViewById(R.id.triggered_record_motion_line);
        triggeredRecordAccelLine = findViewById(R.id.triggered_record_accel_line);
        triggeredRecordSettings = findViewById(R.id.triggered_record_settings);
        triggeredAudioSwitch = findViewById(R.id.triggered_record_audio_switch);
        // The trigger switches start unchecked with no listener. updateControls attaches
        // audioTriggerListener, motionTriggerListener and accelTriggerListener only when triggered
        // recording is supported and a transport exists.
        triggeredAudioSwitch.setChecked(false);
        triggeredMotionSwitch = findViewById(R.id.triggered_record_motion_switch);
        triggeredMotionSwitch.setChecked(false);
        triggeredAccelSwitch = findViewById(R.id.triggered_record_accel_switch);
        triggeredAccelSwitch.setChecked(false);
        triggerSensitivityBar = findViewById(R.id.trigger_sensitivity);
        if (triggerSensitivityBar != null) {
            // Max 9 with progress 4 gives ten steps; applyTriggerRecording sends progress + 1, so
            // this default reaches the camera as 5.
            triggerSensitivityBar.setMax(9);
            triggerSensitivityBar.setProgress(4);
        }
        triggeredDurationSpinner = findViewById(R.id.triggered_record_duration);
        // Labels come from VIDEO_DURATIONS in order, which keeps spinner position i equal to array
        // index i for getSelectedDurationSeconds.
        final ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                buildDurationLabels()
        );
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggeredDurationSpinner.setAdapter(durationAdapter);
        triggeredDurationSpinner.setOnItemSelectedListener(durationListener);
        triggeredTimeoutSpinner = findViewById(R.id.triggered_timeout_duration);
        final ArrayAdapter<String> timeoutAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                buildTimeoutLabels()
        );
        timeoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggeredTimeoutSpinner.setAdapter(timeoutAdapter);
        // The timeout spinner reuses durationListener, whose callbacks are empty.
        triggeredTimeoutSpinner.setOnItemSelectedListener(durationListener);

        settingsRetentionSwitch = (Switch) findViewById(R.id.settings_retention_switch);
        settingsRetentionContainer = (LinearLayout) findViewById(R.id.settings_retention_container);

        // This call needs the lines found above (nameLine, passwordLine, updateLine,
        // resetConnectionLine and the config lines) because it attaches click listeners to them.
        setupSettingsListeners();

        // Status code 5 hides the status bar from the start; updateControls later shows or hides
        // it on the same test.
        if (flyDevice.getStatusCode() == 5) {
            cameraStatusBar.setVisibility(View.GONE);
        }

       liveStreamingResolutionSpinner = findViewById(R.id.live_streaming_resolution);
        // The three streaming spinners get their listeners here; onResume then selects their
        // values from the FlyCameraActivity statics.
        final ArrayAdapter<String> resolutionAdapters = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                getResolutionLabels()
        );
        resolutionAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liveStreamingResolutionSpinner.setAdapter(resolutionAdapters);
        liveStreamingResolutionSpinner.setOnItemSelectedListener(resolutionListener);

        liveStreamingBitrateSpinner = findViewById(R.id.live_streaming_bitrate);
        final ArrayAdapter<String> bitrateAdapters = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                getBitrateLabels()
        );
        bitrateAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liveStreamingBitrateSpinner.setAdapter(bitrateAdapters);
        liveStreamingBitrateSpinner.setOnItemSelectedListener(bitrateListener);

        liveStreamingPrivacySpinner = findViewById(R.id.live_streaming_privacy);
        final ArrayAdapter<String> privacyAdapters = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                getPrivacyLabels()
        );
        privacyAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liveStreamingPrivacySpinner.setAdapter(privacyAdapters);
        liveStreamingPrivacySpinner.setOnItemSelectedListener(privacyListener);
    }

    /**
     * Reloads the device each time the screen returns. With none cached the activity finishes.
     * Otherwise the GPS and USB switches are seeded from cached state before connectBle,
     * refreshStatus and the trigger read update the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        flyDevice = FlyApplication.getCache(this).getHomeDevice();
        if (flyDevice == null) {
            Log.w(TAG, "mFlyDevice is null, exit settings");
            finish();
        } else {
            // Set GPS switch based on current state
            setSwitchState(gpsSwitch, flyDevice.getGpsStatus() != FlyDevice.FlyDeviceGPSStatus.OFF);
            if (flyDevice.getConnection() != null) {
                // With an HTTP connection the USB switch follows status code 7, mapped to mode 2
                // (checked). Without one it follows the stored profile index, where
                // setUsbModeState checks the switch only for 2.
                setUsbModeState(flyDevice.getStatusCode() == 7 ? 2 : 1);
            } else {
                setUsbModeState(flyDevice.getProfileIndex());
            }
            connectBle();
            refreshStatus();
            loadTriggerSettings();
        }
        // These run even after finish() for a missing device; they only restore the spinner
        // selections from the static FlyCameraActivity fields.
        selectResolution(FlyCameraActivity.liveStreamResolution);
        selectBitrate(FlyCameraActivity.liveStreamBitrate);
        selectPrivacy(FlyCameraActivity.liveStreamPrivacy);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "OnPause called");
        super.onPause();
        this.isResumed.set(false);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "OnStop called");
        super.onStop();
    }

    /**
     * Undoes onCreate's registrations. Unregistering from EventBus stops events from reaching this
     * destroyed instance; a new instance registers itself in its own onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "OnDestroy called");
        super.onDestroy();

        // Stop listening for all Fly events
        EventBus.getDefault().unregister(this);

        // Unregister receivers
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activityContext);
        if (statusReceiver != null) broadcastManager.unregisterReceiver(statusReceiver);
        if (wifiEnabledReceiver != null) broadcastManager.unregisterReceiver(wifiEnabledReceiver);
        if (wifiDisabledReceiver != null) broadcastManager.unregisterReceiver(wifiDisabledReceiver);

        // Detach the toggle listeners
        powerSwitch.setOnCheckedChangeListener(null);
        wifiSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back runs the default handling first, and then NavUtils.navigateUpFromSameTask(this).
        super.onBackPressed();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar home item calls NavUtils.navigateUpFromSameTask(this) without
            // super.onBackPressed().
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * When BLE is already connected the UI is refreshed at once. Otherwise the can't-connect
     * layout is hidden and a connection is started. The screen fills in when
     * BLE_CONNECTED_AND_INITIALIZED reaches onEvent, which calls refreshControls.
     */
    private void connectBle() {
        if (flyDevice != null) {
            // connect to ble
            if (flyDevice.getBleConnection().isConnected()) {
                Log.d(TAG, "BLE connect: BTLE already connected");
                refreshControls();
                showConnectedLayout();
            } else {
                cantConnectLayout.setVisibility(View.GONE);
                Log.d(TAG, "BLE connect: BLE not connected, trying to connect");
                flyDevice.getBleConnection().connect();
            }
        } else {
            Log.w(TAG, "Unable to find the Fly Device");
        }
    }

    /**
     * Redraws the battery icon, storage text and LED icon from the current flyDevice. It then
     * either hides the banner or calls refreshStatus, which ends in updateControls.
     */
    private void updateStatusUi() {
        if (flyDevice == null) {
            Log.w(TAG, "Home fly device not available");
            return;
        }
        int batteryLevel = (int) flyDevice.getBatteryLevel();
        // Recording counts as charging, both for the battery icon and for the banner test below.
        boolean charging = flyDevice.isRecording() || flyDevice.isCharging();
        // Update the images
        if (batteryImage != null) {
            batteryImage.setImageResource(FlyCameraActivity.getBatteryIcon(batteryLevel, charging));
        }
        NumberFormat numberFormat = NumberFormat.getInstance();
        // -1 marks a value that is missing, "?" or unparsable. If either value stays -1, the
        // initial memory text is shown instead of numbers.
        double usedMB = -1, totalMB = -1;
        if (flyDevice.getStorageStatus() != null && !flyDevice.getStorageStatus().equals("?")) {
            try {
                // NumberFormat.parse uses the default locale and reads only the leading number, so
                // text after it is ignored. A string with no leading number throws ParseException
                // and leaves -1.
                usedMB = numberFormat.parse(flyDevice.getStorageStatus()).doubleValue();
            } catch (ParseException ex) {
                Log.w(TAG, "Unable to parse storage in use", ex);
            }
        }
        if (flyDevice.getModel() != null && !flyDevice.getModel().equals("?")) {
            try {
                // The total capacity is parsed from getModel() and handled like the storage value
                // above.
                totalMB = numberFormat.parse(flyDevice.getModel()).doubleValue();
            } catch (ParseException ex) {
                Log.w(TAG, "Unable to parse storage capacity", ex);
            }
        }
        if (memoryUsageText != null) {
            if (usedMB == -1 || totalMB == -1) {
                memoryUsageText.setText(R.string.fly_initial_memory);
            } else {
                Resources resources = getResources();
                NumberFormat format = FormatUtils.getNumberFormat();
                memoryUsageText.setText(resources.getString(R.string.fly_memory_in_use, format.format(usedMB), format.format(totalMB)));
                // Red when 2.0 or less is left. Used 30.5 of 32 leaves 1.5, so the text is red;
                // used 20 of 32 leaves 12, so it is white.
                if ((totalMB - usedMB) <= 2.0) {
                    memoryUsageText.setTextColor(getResources().getColor(R.color.fly_color_red));
                } else {
                    memoryUsageText.setTextColor(getResources().getColor(R.color.fly_color_white));
                }
            }
        }
        if (powerImage != null) {
            powerImage.setImageResource(FlyCameraActivity.getLedStatusIcon(flyDevice.getStatusCode()));
        }

        // Charging with a battery level in 0..19 hides the banner. When not charging,
        // refreshStatus runs and recomputes the lines. Charging at 20 or more, or with a negative
        // level, does neither.
        if (charging && (batteryLevel >= 0) && (batteryLevel < 20)) {
            hideBanner();
        } else if (!charging) {
            refreshStatus();
        }
        // Looks the bar up again instead of using the field of the same name, then invalidates it
        // to force a redraw.
        View cameraStatusBar = findViewById(R.id.camera_status_bar);
        if (cameraStatusBar != null) {
            cameraStatusBar.invalidate();
        }
    }

    /**
     * Finds the remaining views and creates every click and check listener. The power and Wi-Fi
     * listeners are only stored here; setSwitchState attaches them the first time those switches
     * are set from device state. The GPS, USB mode and settings-retention listeners are attached
     * directly.
     */
    private void setupSettingsListeners() {
        settingsContent = (LinearLayout) findViewById(R.id.settings_content);
        if (settingsContent != null) {
            settingsContent.setVerticalScrollBarEnabled(true);
        }

        wifiLine = (RelativeLayout) findViewById(R.id.wifi);
        powerLine = (RelativeLayout) findViewById(R.id.power);
        // This is used when the Fly has not been fully initialized
        cantConnectLayout = (RelativeLayout) findViewById(R.id.cant_connect);
        TextView statusText = (TextView) findViewById(R.id.cant_connect_txt);

        if (statusText != null) {
            // The local statusText shadows the field; the setter is what stores it for
            // showConnecting and the other status layouts.
            setStatusText(statusText);
        }

        updateLine = (RelativeLayout) findViewById(R.id.fly_update_line);

        // Forget this device
        forgetLine = (TextView) findViewById(R.id.fly_forget_line);
        // Forgets the camera. It drops the camera's Wi-Fi network by name, clears stored addresses
        // and disconnects BLE. The home camera is cleared even when no device was found, then this
        // line is disabled and the screen is left.
        forgetLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlyDeviceManager flyDeviceManager = FlyApplication.getCache(activityContext);
                FlyDevice flyDevice = flyDeviceManager.getHomeDevice();
                if (flyDevice != null) {
                    FlyConnectionUtils.disconnectWifiNetwork(getApplicationContext(), flyDevice.getName());
                    flyDeviceManager.clearDeviceAddresses();
                    flyDevice.getBleConnection().disconnect();
                }
                flyDeviceManager.clearHomeCamera();
                FlyCameraSettingsActivity.this.hideBanner();
                forgetLine.setEnabled(false);
                forgetLine.setAlpha(0.5f);
                onBackPressed();
            }
        });

        // Chaptering on sends a maximum chapter duration of 240 and off sends 0, over HTTP when a
        // connection exists and otherwise over BLE. The duration is kept on the device through
        // setZoomLevel, which updateControls reads back (getZoomLevel() > 0) to set this switch.
        chapteringChangeListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (flyDevice != null) {
                    // The switch stays disabled until the request's callback re-enables it, so a
                    // second toggle cannot be sent while one is in flight.
                    chapteringSwitch.setEnabled(false);
                    if (flyDevice.getConnection() != null) {
                        final int duration = chapteringSwitch.isChecked() ? 240 : 0;
                        RecordingSettings recordingSettings = new RecordingSettings();
                        recordingSettings.setMaxChapterDuration(duration);
                        recordingSettings.setMaxChapterFileSize(0);
                        Log.d(TAG, "Updating camera configuration: " + ProfileJson.toJson(recordingSettings));
                        CameraConfigRequest cameraConfigRequest = new CameraConfigRequest(FlyCameraSettingsActivity.this, recordingSettings);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + cameraConfigRequest.buildPutRequest());
                        cameraConfigRequest.setListener(new ResultCallback<Object>() {
                            @Override
                            public void onResult(Object result) {
                                // The HTTP callback stores the duration and re-enables the switch
                                // without inspecting result.
                                flyDevice.setZoomLevel(duration);
                                chapteringSwitch.setEnabled(true);
                            }
                        });
                        cameraConfigRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else if (flyDevice.getBleConnection().isConnected()) {
                        final int duration = chapteringSwitch.isChecked() ? 240 : 0;
                        // Six bytes, little-endian: the 2-byte command 0x2302, then the 4-byte
                        // duration. For 240 the bytes are 02 23 F0 00 00 00.
                        final ByteBuffer buffer = ByteBuffer.allocate(6);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.putShort((short) 0x2302);
                        buffer.putInt(duration);
                        flyDevice.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid, buffer.array(), new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                if (e.wasSuccess()) {
                                    flyDevice.setZoomLevel(duration);
                                }
                                // Re-enabled whatever the write result is. The stored duration
                                // changes only when e.wasSuccess() is true.
                                chapteringSwitch.setEnabled(true);
                            }
                        });
                    }
                }
            }
        };

        // This line and the Wi-Fi config, frequency, headset, about and chapter lines each open
        // their own activity for the current device, passing getMacAddress() as device_id. Without
        // a device nothing happens.
        updateLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent updateCameraIntent = new Intent(activityContext.getApplicationContext(), FlyUpdateCameraActivity.class);
                    updateCameraIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(updateCameraIntent);
                }
            }
        });

        // Requires ViewUtils.isDeviceReady on the cached home device and a confirmation dialog.
        // The reset itself runs only if BLE is connected at the moment the user confirms.
        resetConnectionLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    FlyDeviceManager flyDeviceManager = FlyApplication.getCache(activityContext);
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDeviceManager.getHomeDevice());
                    if (!isDeviceReady) {
                        DialogUtils.showSetupRequiredDialog(activityContext);
                        return;
                    }
                    DialogUtils.showChoiceDialog(FlyCameraSettingsActivity.this, getResources()
                            .getString(R.string.camera_connection_reset), getResources()
                            .getString(R.string.are_you_sure_you_want_to_reset), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (flyDevice.getBleConnection().isConnected()) {
                                BleDevice.WriteBuilder setAPPasswordReq;
                                setAPPasswordReq = new BleDevice.WriteBuilder(true, GattUuids.passwordUuid);
                                try {
                                    // The password is written as UTF-8 bytes to the password
                                    // characteristic; every other reset step waits for this write
                                    // to succeed.
                                    setAPPasswordReq.setBytes("00000000".getBytes("UTF-8"));
                                    flyDevice.getBleConnection().getBleDevice().write(setAPPasswordReq, new BleDevice.ReadWriteListener() {
                                        @Override
                                        public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                            Log.d(TAG, "writePassword callback, e=" + e);
                                            if (e.wasSuccess()) {
                                                Log.d(TAG, "Update of device password successful");
                                                // On success the stored password for this camera
                                                // name is replaced, cached addresses and the saved
                                                // Wi-Fi network are dropped, and the Wi-Fi mode is
                                                // set back to access point over BLE.
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("cameraPW_" + flyDevice.getName(), "00000000");
                                                editor.apply();
                                                FlyApplication.getCache(activityContext).clearDeviceAddresses();
                                                FlyConnectionUtils.removeWifiNetwork(activityContext, flyDevice.getName());
                                                // From API 23 a process can be bound to one network;
                                                // bindProcessToNetwork(null) releases any such
                                                // binding so traffic goes back to the default
                                                // network.
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                                    connectivityManager.bindProcessToNetwork(null);
                                                }
                                                // The controller is started, set to AP mode and
                                                // stopped in one sequence; the mode call must sit
                                                // between start and stop.
                                                WifiConfigController wifiConfigController = new BleWifiConfigManager(flyDevice);
                                                wifiConfigController.start();
                                                wifiConfigController.setWifiMode(WifiConfig.Type.AP);
                                                wifiConfigController.stop();
                                                Toast.makeText(getApplicationContext(), R.string.password_has_been_reset_to_00000000, Toast.LENGTH_SHORT).show();
                                                onBackPressed();
                                            } else {
                                                // A failed write shows the camera-not-close-enough
                                                // message and changes nothing stored.
                                                DialogUtils.showMessageDialog(activityContext,
                                                        getString(R.string.camera_connection_reset),
                                                        getString(R.string.camera_device_not_close_enough));
                                            }
                                        }
                                    });
                                } catch (UnsupportedEncodingException ex) {
                                    Log.e(TAG, "Error encoding password, " + ex);
                                }
                            }
                        }
                    });
                }
            }
        });

        wifiConfigLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent wifiConfigIntent = new Intent(activityContext.getApplicationContext(), FlyWifiConfigActivity.class);
                    wifiConfigIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(wifiConfigIntent);
                }
            }
        });

        wifiFreqConfigLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent wifiFreqConfigIntent = new Intent(activityContext.getApplicationContext(), FlyWifiFreqConfigActivity.class);
                    wifiFreqConfigIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(wifiFreqConfigIntent);
                }
            }
        });

        bluetoothHeadsetConfigLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent bluetoothHeadsetConfigIntent = new Intent(activityContext.getApplicationContext(), FlyBTHeadsetConfigActivity.class);
                    bluetoothHeadsetConfigIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(bluetoothHeadsetConfigIntent);
                }
            }
        });

        // The name and password lines reload the home device from the cache and require
        // ViewUtils.isDeviceReady; otherwise the setup-required dialog is shown.
        nameLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlyDeviceManager flyDeviceManager = FlyApplication.getCache(activityContext);
                FlyDevice flyDevice = flyDeviceManager.getHomeDevice();
                if (flyDevice != null) {
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                    if (isDeviceReady) {
                        showRenameDialog();
                    } else {
                        DialogUtils.showSetupRequiredDialog(activityContext);
                    }
                }
            }
        });

        passwordLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlyDeviceManager flyDeviceManager = FlyApplication.getCache(activityContext);
                FlyDevice flyDevice = flyDeviceManager.getHomeDevice();
                if (flyDevice != null) {
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                    if (isDeviceReady) {
                        Intent changePasswordIntent = new Intent(activityContext.getApplicationContext(), FlyChangePasswordActivity.class);
                        changePasswordIntent.putExtra("device_id", flyDevice.getMacAddress());
                        activityContext.startActivity(changePasswordIntent);
                    } else {
                        DialogUtils.showSetupRequiredDialog(activityContext);
                    }
                }
            }
        });

        // Reads the stored password for the current name, with the same literal default used by
        // reset and rename. showConnectedLayout keeps this line disabled when nothing is stored.
        showPasswordLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    String oldPassword = prefs.getString("cameraPW_" + flyDevice.getName(), "00000000");
                    DialogUtils.showMessageDialog(activityContext,
                            activityContext.getString(R.string.show_password_title),
                            oldPassword);
                }
            }
        });

        aboutLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent aboutIntent = new Intent(activityContext.getApplicationContext(), FlyAboutCameraActivity.class);
                    aboutIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(aboutIntent);
                }
            }
        });

        chapterSettingsLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice != null) {
                    Intent chapterIntent = new Intent(activityContext.getApplicationContext(), FlyChapterSettingsActivity.class);
                    chapterIntent.putExtra("device_id", flyDevice.getMacAddress());
                    activityContext.startActivity(chapterIntent);
                }
            }
        });

        // Sends a 2-byte power command over BLE when the device is ready: 0x0001 when checked,
        // 0x0002 when not. The switch is replaced by its spinner until a CAMERA_STATUS event calls
        // setSwitchState(powerSwitch, ...); a successful write only logs. When the device is not
        // ready, the setup dialog is shown and the switch is flipped back.
        powerChangeListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (flyDevice != null) {
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                    if (isDeviceReady) {
                        showPowerProgress();
                        int powerCommand = (isChecked) ? 0x0001 : 0x0002;
                        BleDevice.WriteBuilder previewCtrlReq = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
                        previewCtrlReq.setShort((short) powerCommand);
                        flyDevice.getBleConnection().getBleDevice().write(previewCtrlReq, new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                if (e.wasSuccess()) {
                                    Log.d(TAG, "power write successful, waiting for notification to update UI");
                                }
                            }
                        });
                    } else {
                        if (FlyCameraSettingsActivity.this.flyDevice != null) {
                            DialogUtils.showSetupRequiredDialog(activityContext);
                        }
                        FlyCameraSettingsActivity.this.powerSwitch.setChecked(!isChecked);
                    }
                }
            }
        };

        // Same shape as the power listener with commands 0x1003 and 0x1004. Here the write
        // callback sets the switch itself: the requested state on success, the previous one on
        // failure.
        wifiChangeListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (flyDevice != null) {
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                    if (isDeviceReady) {
                        showWifiProgress();
                        int wifiCommand = (isChecked) ? 0x1003 : 0x1004;
                        BleDevice.WriteBuilder wifiCtrlReq = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
                        wifiCtrlReq.setShort((short) wifiCommand);
                        flyDevice.getBleConnection().getBleDevice().write(wifiCtrlReq, new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                if (e.wasSuccess()) {
                                    Log.d(TAG, "wifi write successful, waiting for notification to update UI");
                                    setSwitchState(wifiSwitch, isChecked);
                                } else {
                                    setSwitchState(wifiSwitch, !isChecked);
                                }
                            }
                        });
                    } else {
                        if (FlyCameraSettingsActivity.this.flyDevice != null) {
                            DialogUtils.showSetupRequiredDialog(activityContext);
                        }
                        FlyCameraSettingsActivity.this.wifiSwitch.setChecked((!isChecked));
                    }
                }
            }
        };

        wifiLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flyDevice == null) {
                }
            }
        });

        // The choice is first saved as 1 or 0 under GPSSetting; commit writes synchronously. With
        // HTTP on an MR3SETTINGS camera, a PUT to /360fly/sensors/gps is sent. Otherwise, with BLE
        // connected and the device ready, a 2-byte value goes to the GPS characteristic.
        gpsChangeListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (flyDevice != null) {
                    SharedPreferences sp = activityContext.getSharedPreferences("GPSSetting", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    if (isChecked) {
                        editor.putInt("GPSSetting", 1);
                    } else {
                        editor.putInt("GPSSetting", 0);
                    }
                    editor.commit();

                    if (flyDevice.getConnection() != null &&
                            flyDevice.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS)) {
                        showGpsProgress();
                        GpsStatusRequest gpsConfig = new GpsStatusRequest(FlyCameraSettingsActivity.this);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/sensors/gps");
                        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
                        params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());
                        if (isChecked) {
                            // state is the enum ordinal, so reordering FlyDeviceGPSStatus changes
                            // what the camera receives.
                            params.put("HTTP_REQUEST_JSON_KEY", "{ \"state\": " + FlyDevice.FlyDeviceGPSStatus.ON.ordinal() + " }");
                        } else {
                            params.put("HTTP_REQUEST_JSON_KEY", "{ \"state\": " + FlyDevice.FlyDeviceGPSStatus.OFF.ordinal() + " }");
                        }
                        gpsConfig.setListener(new ResultCallback<FlyDevice.FlyDeviceGPSStatus>() {
                            @Override
                            public void onResult(FlyDevice.FlyDeviceGPSStatus gpsStatus) {
                                // The HTTP callback sets the switch to the requested state without
                                // looking at the returned status.
                                setSwitchState(gpsSwitch, isChecked);
                            }
                        });
                        gpsConfig.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else if (flyDevice.getBleConnection().isConnected()) {
                        boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                        if (isDeviceReady) {
                            showGpsProgress();
                            int gpsCommand = (isChecked) ? 0x0001 : 0x0000;
                            BleDevice.WriteBuilder gpsCtrlRequest = new BleDevice.WriteBuilder(true, GattUuids.gpsUuid);
                            gpsCtrlRequest.setShort((short) gpsCommand);
                            flyDevice.getBleConnection().getBleDevice().write(gpsCtrlRequest, new BleDevice.ReadWriteListener() {
                                @Override
                                public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e3) {
                                    if (e3.wasSuccess()) {
                                        // The first byte of the returned data maps 0 to OFF, 1 to
                                        // ON, 2 to FIXED and anything else to OFF.
                                        byte[] gpsStateData = e3.data();
                                        switch (gpsStateData[0]) {
                                            case 0:
                                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                                                break;
                                            case 1:
                                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.ON);
                                                break;
                                            case 2:
                                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.FIXED);
                                                break;
                                            default:
                                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                                                break;
                                        }
                                        setSwitchState(gpsSwitch, isChecked);
                                    } else {
                                        setSwitchState(gpsSwitch, !isChecked);
                                    }
                                }
                            });
                        } else {
                            if (FlyCameraSettingsActivity.this.flyDevice != null) {
                                DialogUtils.showSetupRequiredDialog(activityContext);
                            }
                            FlyCameraSettingsActivity.this.gpsSwitch.setChecked(!isChecked);
                        }
                    }
                }
            }
        };
        gpsSwitch.setOnCheckedChangeListener(gpsChangeListener);

        // Detaches itself and disables the switch before sending, so only one USB mode change is
        // in flight. setUsbModeState re-enables the switch and re-attaches this listener when the
        // result or a failure comes back.
        usbModeChangeListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                usbModeSwitch.setOnCheckedChangeListener(null);
                usbModeSwitch.setEnabled(false);
                setTimerRunning(isChecked);
            }
        };
        usbModeSwitch.setOnCheckedChangeListener(usbModeChangeListener);

        // When the device is ready, sends a PUT to /360fly/settings with a body such as {
        // "settingsRetention": true }. Otherwise the setup dialog is shown and the switch is
        // flipped back.
        settingsRetentionListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                if (flyDevice != null) {
                    boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                    if (isDeviceReady) {
                        if (activityContext != null) {
                            SettingsRetentionRequest settingsRetentionRequest =
                                    new SettingsRetentionRequest(activityContext.getApplicationContext());
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/settings");
                            params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
                            params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());
                            params.put("HTTP_REQUEST_JSON_KEY", "{ \"settingsRetention\": " + String.valueOf(isChecked) + " }");
                            settingsRetentionRequest.setListener(new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean settingsRetention) {
                                    setSwitchState(settingsRetentionSwitch, isChecked);
                                }
                            });
                            settingsRetentionRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                    } else {
                        if (flyDevice != null) {
                            DialogUtils.showSetupRequiredDialog(activityContext);
                        }
                        settingsRetentionSwitch.setChecked(!isChecked);
                    }
                }
            }
        };
        settingsRetentionSwitch.setOnCheckedChangeListener(settingsRetentionListener);

    }

    /**
     * Checks the switch only for mode 2; 1 or any other value leaves it unchecked. The switch is
     * enabled and its listener put back in every case.
     */
    private void setUsbModeState(int id) {
        usbModeSwitch.setOnCheckedChangeListener(null);
        usbModeSwitch.setChecked(id == 2);
        usbModeSwitch.setEnabled(true);
        usbModeSwitch.setOnCheckedChangeListener(usbModeChangeListener);
    }

    /**
     * Sends the USB mode chosen by usbMode (2 when true, 1 when false): over HTTP as a CameraMode
     * JSON body, else over BLE when connected and ready. Each path ends in setUsbModeState, except
     * the not-ready BLE branch, which restores the switch by hand and shows the setup dialog.
     */
    private void setTimerRunning(boolean usbMode) {
        if (flyDevice != null) {
            if (flyDevice.getConnection() != null) {
                UsbRequest usbRequest = new UsbRequest(this);
                HashMap<String, Object> params = new HashMap<>();
                params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + usbRequest.buildPutRequest());
                params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
                CameraMode cameraMode = new CameraMode();
                // Gson serializes CameraMode. The HTTP callback stores the mode the camera returns
                // as the profile index and shows it.
                cameraMode.setMode(usbMode ? 2 : 1);
                String json = new Gson().toJson(cameraMode, CameraMode.class);
                Log.d(TAG, "Updating usb mode: " + json);
                params.put("HTTP_REQUEST_JSON_KEY", json);
                usbRequest.setListener(new ResultCallback<CameraMode>() {
                    @Override
                    public void onResult(CameraMode cameraMode) {
                        Log.d(TAG, "Updated usb mode: " + cameraMode.getMode());
                        flyDevice.setProfileIndex(cameraMode.getMode());
                        setUsbModeState(cameraMode.getMode());
                    }
                });
                usbRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else if (flyDevice.getBleConnection().isConnected()) {
                boolean isDeviceReady = ViewUtils.isDeviceReady(flyDevice);
                if (isDeviceReady) {
                    BleDevice.WriteBuilder profileNumReq = new BleDevice.WriteBuilder(true, GattUuids.reservedUuid15);
                    final short val = (short) (usbMode ? 2 : 1);
                    profileNumReq.setShort(val);
                    flyDevice.getBleConnection().getBleDevice().write(profileNumReq, new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                flyDevice.setProfileIndex(val);
                                // On a BLE success the cached status code is set to match: 7 for
                                // mode 2 and 3 for mode 1. This is the same 7 that onResume maps
                                // back to mode 2.
                                if (val == 2) {
                                    flyDevice.setCameraStatus(7);
                                } else if (val == 1){
                                    flyDevice.setCameraStatus(3);
                                }
                                setUsbModeState(val);
                            } else {
                                // On failure the switch is shown in the mode opposite to the one
                                // requested, which is its previous position.
                                setUsbModeState(val == 2 ? 1 : 2);
                            }
                        }
                    });
                } else {
                    usbModeSwitch.setChecked(!usbMode);
                    usbModeSwitch.setEnabled(true);
                    usbModeSwitch.setOnCheckedChangeListener(usbModeChangeListener);
                    DialogUtils.showSetupRequiredDialog(activityContext);
                }
            } else {
                // With neither an HTTP connection nor BLE, the switch is set back to the mode that
                // was not requested.
                setUsbModeState(usbMode ? 1 : 2);
            }
        }
    }

    /**
     * Runs only with an HTTP connection. It reads the recording settings to set the chaptering
     * switch (on when the maximum chapter duration is > 0) and reads the settings-retention flag
     * for that switch.
     */
    private void refreshRemoteConfig() {
        if (flyDevice != null && flyDevice.getConnection() != null) {
            DeviceConfigRequest deviceConfigRequest = new DeviceConfigRequest(this);
            HashMap<String, Object> params = new HashMap<>();
            params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + deviceConfigRequest.buildPutRequest());
            deviceConfigRequest.setListener(new ResultCallback<RecordingSettings>() {
                @Override
                public void onResult(RecordingSettings recordingSettings) {
                    if (recordingSettings != null) {
                        Log.d(TAG, "Read camera configuration: " + ProfileJson.toJson(recordingSettings));
                        setChapteringState(recordingSettings.getMaxChapterDuration() > 0);
                    }
                }
            });
            deviceConfigRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

            SettingsRetentionRequest settingsRetentionRequest = new SettingsRetentionRequest(this);
            HashMap<String, Object> settingsRetentionParams = new HashMap<>();
            settingsRetentionParams.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/settings");
            settingsRetentionParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
            settingsRetentionParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());
            settingsRetentionRequest.setListener(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean settingsRetention) {
                    setRetentionState(settingsRetention);
                }
            });

            settingsRetentionRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settingsRetentionParams);
        }
    }

    /**
     * Set without its listener, so showing the camera's value does not send it back as a new
     * change; setRetentionState below does the same.
     */
    private void setChapteringState(boolean state) {
        chapteringSwitch.setOnCheckedChangeListener(null);
        chapteringSwitch.setChecked(state);
        chapteringSwitch.setOnCheckedChangeListener(chapteringChangeListener);
    }

    private void setRetentionState(boolean state) {
        settingsRetentionSwitch.setOnCheckedChangeListener(null);
        settingsRetentionSwitch.setChecked(state);
        settingsRetentionSwitch.setOnCheckedChangeListener(settingsRetentionListener);
    }


    /**
     * Reads the armed trigger over HTTP and stores it on the device, null included.
     * triggerRequestPending stops a second read from starting while one is outstanding and is
     * cleared in the callback. Without an HTTP connection no request is made.
     */
    private void loadTriggerSettings() {
        flyDevice = FlyApplication.getCache(this).getHomeDevice();
        if (flyDevice != null && flyDevice.getConnection() != null && !triggerRequestPending.get()) {
            triggerRequestPending.set(true);
            CameraTriggerRequest triggerRequest = new CameraTriggerRequest(this);
            HashMap<String, Object> params = new HashMap<>();
            // The path comes from buildPutRequest, also for this GET.
            params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + triggerRequest.buildPutRequest());
            params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
            triggerRequest.setListener(new ResultCallback<FlyCameraTrigger>() {
                @Override
                public void onResult(FlyCameraTrigger trigger) {
                    triggerRequestPending.set(false);
                    if (trigger != null) {
                        Log.d(TAG, "Received recording trigger: " + trigger.getType());
                    }
                    // The trigger is stored, but nothing in this callback redraws; the lines
                    // reflect it the next time updateControls runs.
                    flyDevice.setTrigger(trigger);
                }
            });
            triggerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    /**
     * Builds a trigger from the current switches and controls and sends it, or clears the trigger
     * when no switch is checked. HTTP is used when a connection exists, and the response becomes
     * the device trigger. Otherwise BLE writes to the control point, and on success syncTrigger
     * stores the locally built trigger. With neither, the setup dialog is shown.
     */
    private void applyTriggerRecording() {
        Log.d(TAG, "set triggering recording called");
        flyDevice = FlyApplication.getCache(this).getHomeDevice();
        if (flyDevice != null) {
            FlyCameraTrigger.TriggerType selectedType = getSelectedTriggerType();
            FlyCameraTrigger trigger = new FlyCameraTrigger();
            if (selectedType != null) {
                trigger.setType(selectedType.getValue());
                // Example: progress 4, duration position 1 and timeout position 0 give sensitivity
                // 5, duration 60 and delay 5, plus the buffer value from
                // FlyCameraTrigger.defaultSensitivity for the type.
                trigger.setSensitivity(triggerSensitivityBar.getProgress() + 1);
                trigger.setDuration(getSelectedDurationSeconds());
                trigger.setBuffer(FlyCameraTrigger.defaultSensitivity(selectedType));
                trigger.setDelay(getSelectedTimeoutSeconds());            }
            if (flyDevice.getConnection() != null) {
                CameraTriggerRequest triggerRequest = new CameraTriggerRequest(this);
                HashMap<String, Object> params = new HashMap<>();
                params.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + triggerRequest.buildPutRequest());
                if (selectedType != null) {
                    params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
                    String json = new Gson().toJson(trigger, FlyCameraTrigger.class);
                    Log.d(TAG, "Updating trigger: " + json);
                    params.put("HTTP_REQUEST_JSON_KEY", json);
                } else {
                    params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
                    params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
                }
                triggerRequest.setListener(new ResultCallback<FlyCameraTrigger>() {
                    @Override
                    public void onResult(FlyCameraTrigger trigger) {
                        if (trigger != null && trigger.getType() != null) {
                            Log.d(TAG, "Received recording trigger: " + trigger.getType());
                        }
                        flyDevice.setTrigger(trigger);
                    }
                });
                triggerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else if (flyDevice.getBleConnection() != null && flyDevice.getBleConnection().isConnected()) {
                final ByteBuffer buffer;
                if (selectedType != null) {
                    // Twelve bytes hold six little-endian shorts: command 0x1008, type flag,
                    // sensitivity, delay, duration and buffer. The largest duration, 5400, fits in
                    // a short.
                    buffer = ByteBuffer.allocate(12);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putShort((short) 0x1008);
                    buffer.putShort(selectedType.getFlag());
                    buffer.putShort(trigger.getSensitivity().shortValue());
                    buffer.putShort(trigger.getDelay().shortValue());
                    buffer.putShort(trigger.getDuration().shortValue());
                    buffer.putShort(trigger.getBuffer().shortValue());
                } else {
                    // Clearing needs only the 2-byte command 0x1009.
                    buffer = ByteBuffer.allocate(2);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putShort((short) 0x1009);
                }
                flyDevice.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid, buffer.array(), new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            syncTrigger();
                        }
                    }
                });
            } else {
                DialogUtils.showSetupRequiredDialog(activityContext);
            }
        }
    }
    /**
     * Rebuilds the trigger from the UI exactly as applyTriggerRecording does and stores it, or
     * stores null when no switch is checked. hasTrigger then matches what was just written over
     * BLE.
     */
    private void syncTrigger() {
        FlyCameraTrigger.TriggerType selectedType = getSelectedTriggerType();
        FlyCameraTrigger trigger = null;
        if (selectedType != null) {
            trigger = new FlyCameraTrigger();
            trigger.setType(selectedType.getValue());
            trigger.setSensitivity(triggerSensitivityBar.getProgress() + 1);
            trigger.setDuration(getSelectedDurationSeconds());
            trigger.setBuffer(FlyCameraTrigger.defaultSensitivity(selectedType));
            trigger.setDelay(getSelectedTimeoutSeconds());
        }
        flyDevice.setTrigger(trigger);
    }

    /**
     * Position 0..8 maps to 30..5400 seconds through VIDEO_DURATIONS.
     */
    private int getSelectedDurationSeconds() {
        return VIDEO_DURATIONS[triggeredDurationSpinner.getSelectedItemPosition()];
    }

    /**
     * Values under 60 use the seconds string; the rest are shown in whole minutes by integer
     * division. 30 gives 30 seconds, 180 gives 3 minutes, 5400 gives 90 minutes.
     */
    private ArrayList<String> buildDurationLabels() {
        final Resources resources = getResources();
        final ArrayList<String> labels = new ArrayList<>();
        for (int i : VIDEO_DURATIONS) {
            if (i < 60) {
                labels.add(resources.getString(R.string.trigger_duration_seconds, String.valueOf(i)));
            } else {
                labels.add(resources.getString(R.string.trigger_duration_minutes, String.valueOf(i / 60)));
            }
        }
        return labels;
    }
    private int getSelectedTimeoutSeconds() {
        return TIMEOUT_DURATIONS[triggeredTimeoutSpinner.getSelectedItemPosition()];
    }

    /**
     * The cut-off here is <= 60, so 60 is labelled as 60 seconds; every current TIMEOUT_DURATIONS
     * entry takes the seconds branch.
     */
    private ArrayList<String> buildTimeoutLabels() {
        final Resources resources = getResources();
        final ArrayList<String> labels = new ArrayList<>();
        for (int i : TIMEOUT_DURATIONS) {
            if (i <= 60) {
                labels.add(resources.getString(R.string.trigger_duration_seconds, String.valueOf(i)));
            } else {
                labels.add(resources.getString(R.string.trigger_duration_minutes, String.valueOf(i / 60)));
            }
        }
        return labels;
    }

    /**
     * Updates the UI from the current state of the Fly Device
     */
    public void refreshControls() {
        if (flyDevice != null) {
            int powerState = flyDevice.getStatusCode();
            // Only status 0 turns the power switch off; every other code, known or not, shows it
            // on.
            if (powerState == 0) {
                Log.d(TAG, "CS: fly is off");
                setSwitchState(powerSwitch, false);
            } else if (powerState == 4) {
                Log.d(TAG, "CS: fly is recording");
                setSwitchState(powerSwitch, true);
            } else if (powerState == 6) {
                Log.d(TAG, "CS: fly is updating firmware");
                setSwitchState(powerSwitch, true);
            } else if (powerState == 1) {
                Log.d(TAG, "CS: fly is booting");
                setSwitchState(powerSwitch, true);
            } else if (powerState == 2) {
                Log.d(TAG, "CS: fly is sleeping");
                setSwitchState(powerSwitch, true);
            } else if (powerState == 3) {
                Log.d(TAG, "CS: fly is ready");
                setSwitchState(powerSwitch, true);
            } else if (powerState == 5) {
                Log.d(TAG, "CS: fly is USB active");
                // Set the power switch to ON for USB
                setSwitchState(powerSwitch, true);

            } else {
                Log.d(TAG, "CS: fly status unknown");
                setSwitchState(powerSwitch, true);
            }

            if (!flyDevice.isWifiConnected()) {
                setSwitchState(wifiSwitch, false);
            } else {
                setSwitchState(wifiSwitch, true);
            }

            // ON and FIXED both count as on.
            setSwitchState(gpsSwitch, flyDevice.getGpsStatus() != FlyDevice.FlyDeviceGPSStatus.OFF);

            // updateStatusUi and showConnectedLayout then redraw the status and, through
            // updateControls, the enabled lines.
            updateStatusUi();
            showConnectedLayout();
        }
    }

    /**
     * Shown while Bluetooth is turning on and the camera is not yet connected
     */
    private void showConnecting() {
        // The switches stay visible but disabled with their spinners hidden, while the
        // can't-connect layout shows the trying-to-connect message.
        statusText.setText(R.string.trying_to_connect);
        cantConnectLayout.setVisibility(View.VISIBLE);
        wifiProgress.setVisibility(View.GONE);
        wifiSwitch.setVisibility(View.VISIBLE);
        wifiSwitch.setEnabled(false);
        powerProgress.setVisibility(View.GONE);
        powerSwitch.setVisibility(View.VISIBLE);
        powerSwitch.setEnabled(false);
        gpsProgress.setVisibility(View.GONE);
        gpsSwitch.setVisibility(View.VISIBLE);
        gpsSwitch.setEnabled(false);
        hideSettingsLines();
    }

    /**
     * Lines are disabled and dimmed to half alpha, not removed from view.
     */
    private void hideSettingsLines() {
        setViewEnabled(powerLine, false);
        setViewEnabled(wifiLine, false);
        setViewEnabled(nameLine, false);
        setViewEnabled(passwordLine, false);
        setViewEnabled(aboutLine, false);
        setViewEnabled(chapterSettingsLine, false);
        setViewEnabled(updateLine, false);
        setViewEnabled(wifiConfigLine, false);
        setViewEnabled(wifiFreqConfigLine, false);
        setViewEnabled(bluetoothHeadsetConfigLine, false);
        setViewEnabled(usbModeLine, false);
    }

    /**
     * Shown when the Bluetooth connection to the camera is lost
     */
    private void showBluetoothDisconnected() {
        // Same switch handling as showConnecting, then updateControls recomputes the lines. It
        // disables the BLE-only lines when the cached device reports no BLE connection.
        statusText.setText(R.string.cant_catch_fly_over_bt_settings);
        cantConnectLayout.setVisibility(View.VISIBLE);
        wifiProgress.setVisibility(View.GONE);
        wifiSwitch.setVisibility(View.VISIBLE);
        wifiSwitch.setEnabled(false);
        powerProgress.setVisibility(View.GONE);
        powerSwitch.setVisibility(View.VISIBLE);
        powerSwitch.setEnabled(false);
        gpsProgress.setVisibility(View.GONE);
        gpsSwitch.setVisibility(View.VISIBLE);
        gpsSwitch.setEnabled(false);
        this.updateControls();
    }

    /**
     * Shows the settings once the camera is connected
     */
    private void showConnectedLayout() {
        // Shows the settings and hides the can't-connect layout and the power and Wi-Fi spinners.
        // The show-password line is enabled only when a non-empty password is stored under
        // cameraPW_ plus the current name.
        if (flyDevice != null) {
            settingsContent.setVisibility(View.VISIBLE);
            cantConnectLayout.setVisibility(View.GONE);
            wifiProgress.setVisibility(View.GONE);
            powerProgress.setVisibility(View.GONE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String pw = prefs.getString("cameraPW_" + flyDevice.getName(), "");
            if (!pw.isEmpty()) {
                showPasswordLine.setEnabled(true);
                showPasswordLine.setAlpha(1f);
            } else {
                showPasswordLine.setEnabled(false);
                showPasswordLine.setAlpha(0.5f);
            }
            this.updateControls();
        }
    }

    /**
     * Detaches the listener before setChecked, so showing device state does not send a command.
     * The switch is then enabled, its spinner swapped out, and the listener matching power, Wi-Fi
     * or GPS re-attached.
     */
    private void setSwitchState(Switch s, boolean state) {
        s.setOnCheckedChangeListener(null);
        s.setEnabled(true);
        s.setChecked(state);
        if (s.equals(powerSwitch)) {
            this.showPowerSwitch();
            s.setOnCheckedChangeListener(powerChangeListener);
        } else if (s.equals(wifiSwitch)) {
            this.showWifiSwitch();
            s.setOnCheckedChangeListener(wifiChangeListener);
        } else if (s.equals(gpsSwitch)) {
            this.showGpsSwitch();
            s.setOnCheckedChangeListener(gpsChangeListener);
        }
    }

    public void showPowerProgress() {
        powerSwitch.setVisibility(View.GONE);
        powerSwitch.setEnabled(false);
        powerProgress.setVisibility(View.VISIBLE);
    }

    public void showWifiProgress() {
        wifiSwitch.setVisibility(View.GONE);
        wifiSwitch.setEnabled(false);
        wifiProgress.setVisibility(View.VISIBLE);
    }

    public void showGpsProgress() {
        gpsSwitch.setVisibility(View.GONE);
        gpsSwitch.setEnabled(false);
        gpsProgress.setVisibility(View.VISIBLE);
    }

    public void showPowerSwitch() {
        powerProgress.setVisibility(View.GONE);
        powerSwitch.setEnabled(true);
        powerSwitch.setVisibility(View.VISIBLE);
    }

    public void showWifiSwitch() {
        wifiProgress.setVisibility(View.GONE);
        wifiSwitch.setEnabled(true);
        wifiSwitch.setVisibility(View.VISIBLE);
    }

    public void showGpsSwitch() {
        gpsProgress.setVisibility(View.GONE);
        gpsSwitch.setEnabled(true);
        gpsSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the settings-disabled text and leaves every switch, including USB mode, visible but
     * disabled. updateControls then computes the lines from the same device state.
     */
    public void showDisabledState() {
        statusText.setText(R.string.settings_disabled);
        cantConnectLayout.setVisibility(View.VISIBLE);
        wifiProgress.setVisibility(View.GONE);
        wifiSwitch.setVisibility(View.VISIBLE);
        wifiSwitch.setEnabled(false);
        powerProgress.setVisibility(View.GONE);
        powerSwitch.setVisibility(View.VISIBLE);
        powerSwitch.setEnabled(false);
        gpsProgress.setVisibility(View.GONE);
        gpsSwitch.setVisibility(View.VISIBLE);
        gpsSwitch.setEnabled(false);
        usbModeSwitch.setVisibility(View.VISIBLE);
        usbModeSwitch.setEnabled(false);
        updateControls();
    }

    /**
     * Asks for a new name in a dialog whose input is filtered and limited to 18 characters; the
     * rename button is enabled only while the text is non-empty. A confirmed, changed name is
     * written over BLE to the camera-name characteristic. renameDevice applies it locally only
     * after that write succeeds.
     */
    public void showRenameDialog() {
        if (flyDevice != null) {
            // Set up the input
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.CustomFontTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);

            builder.setTitle(getString(R.string.rename) + " " + flyDevice.getName());
            builder.setMessage(getString(R.string.please_enter_new_name) +
                    "\n" + getString(R.string.name_rules_for_fly));

            final EditText input = new EditText(this);

            input.setTextColor(this.getResources().getColor(R.color.fly_color_black));

            final InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            // Only allow permitted name characters
            InputFilter nameFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // Returning "" drops the whole inserted range if any one of its characters is
                    // in ViewUtils.INVALID_NAME_CHARS, so a paste with one bad character inserts
                    // nothing. Returning null accepts the input unchanged. Deletions (end ==
                    // start) are always accepted.
                    if (end > start) {
                        for (int i = start; i < end; i++) {
                            if (new String(ViewUtils.INVALID_NAME_CHARS).contains(String.valueOf(source.charAt(i)))) {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };

            // Filters run in array order: the character filter first, then the 18-character length
            // limit.
            InputFilter[] nameFilters = new InputFilter[2];
            nameFilters[0] = nameFilter;

            // Set the size
            nameFilters[1] = new InputFilter.LengthFilter(18);

            input.setFilters(nameFilters);

            builder.setView(input);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) {
                        iMM.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                }
            });

            // Set up the buttons
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the name is the same, do nothing
                    dialog.cancel();
                    final String name = input.getText().toString();
                    // compareTo is case-sensitive, so a change of letter case alone still goes
                    // ahead as a rename.
                    if (flyDevice.getName().compareTo(name) == 0) {
                        return;
                    }

                    BleDevice.WriteBuilder camNameReq = new BleDevice.WriteBuilder(true, GattUuids.cameraNameUuid);
                    try {
                        camNameReq.setBytes(name.getBytes("UTF-8"));
                        flyDevice.getBleConnection().getBleDevice().write(camNameReq, new BleDevice.ReadWriteListener() {
                            @Override
                            public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                                Log.d(TAG, "writeName callback, e=" + e);
                                if (e.wasSuccess()) {
                                    Log.d(TAG, "Update of device name successful");
                                    renameDevice(name);
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, "Error encoding name, " + ex);
                    }
                }
            });

            final android.app.AlertDialog dialog = builder.show();
            // AlertDialog buttons exist only after show(), which is why the positive button is
            // disabled here and not on the builder.
            Button pos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pos.setEnabled(false);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence c, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence c, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        Button pos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        pos.setEnabled(true);
                    } else {
                        Button pos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        pos.setEnabled(false);
                    }
                }
            });
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Keeps the soft keyboard showing while the input has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Moves the stored password from the old name's key to the new one, with the literal default
     * when none was stored. The old name is read before setName replaces it. Cached addresses and
     * the old Wi-Fi network are then dropped, and EstablishConnectionTask starts with the new
     * name.
     */
    private void renameDevice(String newName) {
        if (flyDevice != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String oldName = flyDevice.getName();
            String oldPassword = prefs.getString("cameraPW_" + oldName, "00000000");
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cameraPW_" + oldName);
            editor.putString("cameraPW_" + newName, oldPassword);
            editor.apply();
            flyDevice.setName(newName);
            FlyApplication.getCache(this).clearDeviceAddresses();
            FlyConnectionUtils.removeWifiNetwork(this, oldName);
            new EstablishConnectionTask(appContext)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newName);
            updateStatusUi();
        }
    }

    /**
     * Reloads the device from the cache and derives four flags. A set trigger disables nearly
     * every line, since the power, Wi-Fi, GPS, USB, chapter, name, password, about, update and
     * config lines all require !hasTrigger.
     */
    private void updateControls() {
        flyDevice = FlyApplication.getCache(this).getHomeDevice();
        if (flyDevice != null) {
            boolean isBleConnected = isBluetoothConnected(flyDevice);
            boolean isHttpConnected = isHttpConnected(flyDevice);
            boolean hasTrigger = hasTrigger(flyDevice);
            boolean isDeviceAvailable = isDeviceAvailable(flyDevice);

            // Power and Wi-Fi need BLE. Each switch copies its line's enabled state, because
            // enabling a line does not enable its children.
            setViewEnabled(powerLine, isBleConnected && !hasTrigger);
            powerSwitch.setEnabled(powerLine.isEnabled());
            setViewEnabled(wifiLine, isBleConnected && !hasTrigger);
            wifiSwitch.setEnabled(wifiLine.isEnabled());

            if (isDeviceAvailable) {
                advancedSettings.setVisibility(View.VISIBLE);

                // GPS is enabled with HTTP on an MR3SETTINGS camera, or with BLE on any camera.
                setViewEnabled(gpsLine, ((isHttpConnected && flyDevice.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS)) ||
                        isBleConnected) && !hasTrigger);
                showGpsSwitch();
                // showGpsSwitch has just enabled the switch, so this leaves it equal to
                // gpsLine.isEnabled().
                gpsSwitch.setEnabled(gpsSwitch.isEnabled() && gpsLine.isEnabled());
                gpsContainer.setVisibility(View.VISIBLE);

                usbModeContainer.setVisibility(flyDevice.isFeatureSupported(FlyDevice.FlyFeature.USB_MODE) ? View.VISIBLE : View.GONE);
                setViewEnabled(usbModeLine, (isHttpConnected || isBleConnected) && !hasTrigger);
                usbModeSwitch.setEnabled(usbModeLine.isEnabled());

                // Below API level 21 chapter settings require the HTTP connection
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    setViewEnabled(chapterSettingsLine, isHttpConnected && !hasTrigger);
                } else {
                    setViewEnabled(chapterSettingsLine, (isHttpConnected  || isBleConnected) && !hasTrigger);
                }

                if (flyDevice.isFeatureSupported(FlyDevice.FlyFeature.CHAPTER_RECORD)) {
                    chapterSettingsContainer.setVisibility(View.VISIBLE);
                    if (flyDevice != null) {
                        setChapteringState(flyDevice.getZoomLevel() > 0);
                    }
                    // Runs on every updateControls for a CHAPTER_RECORD camera and sends the two
                    // HTTP reads each time a connection exists.
                    refreshRemoteConfig();
                } else {
                    chapterSettingsContainer.setVisibility(View.GONE);
                }

                if (flyDevice.isFeatureSupported(FlyDevice.FlyFeature.TRIGGERED_RECORD)) {
                    // Triggered recording needs only a transport: an HTTP connection object or a
                    // connected BLE link. It is not gated by the status-code test used for the
                    // other lines.
                    boolean triggerAvailable = flyDevice.getConnection() != null ||
                            (flyDevice.getBleConnection() != null && flyDevice.getBleConnection().isConnected());
                    setViewEnabled(triggeredRecordLayout, triggerAvailable);
                    setViewEnabled(triggeredRecordAudioLine, triggerAvailable);
                    setViewEnabled(triggeredRecordMotionLine, triggerAvailable);
                    setViewEnabled(triggeredRecordAccelLine, triggerAvailable);
                    if (triggerAvailable) {
                        // With no trigger, all three switches are cleared with their listeners
                        // detached around setChecked. They are then re-enabled with their
                        // listeners, and the parameter controls are unlocked.
                        if (!hasTrigger) {
                            triggeredAudioSwitch.setEnabled(true);
                            triggeredAudioSwitch.setOnCheckedChangeListener(null);
                            triggeredAudioSwitch.setChecked(false);
                            triggeredAudioSwitch.setOnCheckedChangeListener(audioTriggerListener);
                            triggeredMotionSwitch.setEnabled(true);
                            triggeredMotionSwitch.setOnCheckedChangeListener(null);
                            triggeredMotionSwitch.setChecked(false);
                            triggeredMotionSwitch.setOnCheckedChangeListener(motionTriggerListener);
                            triggeredAccelSwitch.setEnabled(true);
                            triggeredAccelSwitch.setOnCheckedChangeListener(null);
                            triggeredAccelSwitch.setChecked(false);
                            triggeredAccelSwitch.setOnCheckedChangeListener(accelTriggerListener);
                            enableTriggerControls();
                        } else {
                            // With a trigger, its type string picks the switch shown checked; the
                            // others are disabled and the parameters locked while recording is
                            // armed. A type string matching none of the cases checks no switch but
                            // still locks the parameters.
                            switch (flyDevice.getTrigger().getType()) {
                                case "audio":
                                    triggeredAudioSwitch.setEnabled(true);
                                    triggeredAudioSwitch.setOnCheckedChangeListener(null);
                                    triggeredAudioSwitch.setChecked(true);
                                    triggeredAudioSwitch.setOnCheckedChangeListener(audioTriggerListener);
                                    setViewEnabled(triggeredRecordMotionLine, false);
                                    triggeredMotionSwitch.setEnabled(false);
                                    setViewEnabled(triggeredRecordAccelLine, false);
                                    triggeredAccelSwitch.setEnabled(false);
                                    break;
                                case "motion":
                                    triggeredMotionSwitch.setEnabled(true);
                                    triggeredMotionSwitch.setOnCheckedChangeListener(null);
                                    triggeredMotionSwitch.setChecked(true);
                                    triggeredMotionSwitch.setOnCheckedChangeListener(motionTriggerListener);
                                    setViewEnabled(triggeredRecordAudioLine, false);
                                    triggeredAudioSwitch.setEnabled(false);
                                    setViewEnabled(triggeredRecordAccelLine, false);
                                    triggeredAccelSwitch.setEnabled(false);
                                    break;
                                case "accel":
                                    triggeredAccelSwitch.setEnabled(true);
                                    triggeredAccelSwitch.setOnCheckedChangeListener(null);
                                    triggeredAccelSwitch.setChecked(true);
                                    triggeredAccelSwitch.setOnCheckedChangeListener(accelTriggerListener);
                                    setViewEnabled(triggeredRecordAudioLine, false);
                                    triggeredAudioSwitch.setEnabled(false);
                                    setViewEnabled(triggeredRecordMotionLine, false);
                                    triggeredMotionSwitch.setEnabled(false);
                                    break;
                                default:
                                    break;
                            }
                            disableTriggerControls();
                        }
                    } else {
                        // With no transport, the switches are cleared, disabled and left without
                        // listeners.
                        triggeredAudioSwitch.setEnabled(false);
                        triggeredAudioSwitch.setOnCheckedChangeListener(null);
                        triggeredAudioSwitch.setChecked(false);
                        triggeredMotionSwitch.setEnabled(false);
                        triggeredMotionSwitch.setOnCheckedChangeListener(null);
                        triggeredMotionSwitch.setChecked(false);
                        triggeredAccelSwitch.setEnabled(false);
                        triggeredAccelSwitch.setOnCheckedChangeListener(null);
                        triggeredAccelSwitch.setChecked(false);
                        enableTriggerControls();
                    }
                    triggeredRecordLayout.setVisibility(View.VISIBLE);
                } else {
                    triggeredRecordLayout.setVisibility(View.GONE);
                }
            } else {
                advancedSettings.setVisibility(View.GONE);
                gpsContainer.setVisibility(View.GONE);
                wifiFreqContainer.setVisibility(View.GONE);
                triggeredRecordLayout.setVisibility(View.GONE);
            }

            // On MR3SETTINGS cameras the reset line needs BLE and settings retention needs HTTP.
            if (flyDevice.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS)) {
                resetConnectionLine.setVisibility(View.VISIBLE);
                setViewEnabled(resetConnectionLine, isBleConnected);
                settingsRetentionContainer.setVisibility(View.VISIBLE);
                setViewEnabled(settingsRetentionContainer, isHttpConnected);
            } else {
                resetConnectionLine.setVisibility(View.GONE);
                settingsRetentionContainer.setVisibility(View.GONE);
            }

            // Name and password need both transports. The update line follows canCheckUpdates, and
            // the headset line needs HTTP.
            setViewEnabled(nameLine, isBleConnected && isHttpConnected  && !hasTrigger);
            setViewEnabled(passwordLine, isBleConnected && isHttpConnected  && !hasTrigger);
            setViewEnabled(aboutLine, isBleConnected && !hasTrigger);
            setViewEnabled(updateLine, canCheckUpdates(flyDevice) && !hasTrigger);
            setViewEnabled(wifiConfigLine, isBleConnected && !hasTrigger);
            setViewEnabled(wifiFreqConfigLine, isBleConnected && !hasTrigger);
            setViewEnabled(bluetoothHeadsetConfigLine, isHttpConnected  && !hasTrigger);

            if (flyDevice.getStatusCode() != 5) {
                cameraStatusBar.setVisibility(View.VISIBLE);
            } else {
                cameraStatusBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a missing device and for status codes 4, 5 and 6; every other code,
     * including unknown ones, counts as controllable.
     */
    private boolean isCameraControllable(FlyDevice flyDevice) {
        if (flyDevice != null) {
            if (flyDevice.getStatusCode() != 6
                    && flyDevice.getStatusCode() != 4 &&
                    flyDevice.getStatusCode() != 5) {
                return true;
            } else {
                Log.d(TAG, "Disabling camera control option, camera is recording, updating or in USB");
            }
        }
        return false;
    }

    /**
     * Needs a controllable camera and a BLE connection. Because && short-circuits, the device is
     * dereferenced only after isCameraControllable has ruled out null.
     */
    private boolean isBluetoothConnected(FlyDevice flyDevice) {
        if (isCameraControllable(flyDevice) && flyDevice.getBleConnection().isConnected()) {
            return true;
        } else {
            Log.d(TAG, "Disabling camera control option, camera is not connected to bluetooth");
            return false;
        }
    }

    /**
     * Uses FlyConnectionUtils.getFlyNetwork() rather than the device's own connection object.
     */
    private boolean isHttpConnected(FlyDevice flyDevice) {
        if (isCameraControllable(flyDevice) && FlyConnectionUtils.getFlyNetwork() != null) {
            return true;
        } else {
            Log.d(TAG, "Disabling camera control option, camera is not connected to http");
            return false;
        }
    }

    /**
     * The same status and BLE test as isBluetoothConnected, with its own log messages.
     */
    private boolean canCheckUpdates(FlyDevice flyDevice) {
        if (flyDevice != null) {
            if (flyDevice.getStatusCode() != 4
                    && flyDevice.getStatusCode() != 6 &&
                    flyDevice.getStatusCode() != 5) {
                if (flyDevice.getBleConnection().isConnected()) {
                    return true;
                } else {
                    Log.d(TAG, "Disabling check for updates, camera is not connected to bluetooth");
                }
            } else {
                Log.d(TAG, "Disabling check for updates, camera is recording or updating");
            }
        }
        return false;
    }

    private boolean isDeviceAvailable(FlyDevice flyDevice) {
        return flyDevice != null && flyDevice.isNonCModel();
    }

    /**
     * Half alpha marks a disabled line. Only v itself changes; its children keep their own enabled
     * state.
     */
    private void setViewEnabled(View v, boolean isEnabled) {
        if (isEnabled) {
            v.setEnabled(true);
            v.setAlpha(1f);
        } else {
            v.setEnabled(false);
            v.setAlpha(0.5f);
        }
    }

    /**
     * When several are checked, accelerometer wins, then motion, then audio; returns null when
     * none is checked.
     */
    private FlyCameraTrigger.TriggerType getSelectedTriggerType() {
        FlyCameraTrigger.TriggerType selectedType = null;
        if (triggeredAccelSwitch.isChecked()) {
            selectedType = FlyCameraTrigger.TriggerType.Accelerometer;
        } else if (triggeredMotionSwitch.isChecked()) {
            selectedType = FlyCameraTrigger.TriggerType.Motion;
        } else if (triggeredAudioSwitch.isChecked()) {
            selectedType = FlyCameraTrigger.TriggerType.Audio;
        }
        return selectedType;
    }

    /**
     * Synchronized like the status receiver's onReceive; after the base refresh the lines are
     * recomputed.
     */
    @Override
    public synchronized void refreshStatus() {
        super.refreshStatus();
        this.updateControls();
    }

    /**
     * Delivered on the main thread. Events for devices whose isStationMode() is false are ignored;
     * otherwise the event's device replaces flyDevice before the type is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent event) {
        Log.d(TAG, "EventBus, onFlyDeviceEvent, e=" + event);
        if (event.getDevice().isStationMode()) {
            flyDevice = event.getDevice();
            switch (event.getType()) {
                case CAMERA_WIFI_STATUS:
                    cantConnectLayout.setVisibility(View.GONE);
                    if (flyDevice != null) {
                        if (!flyDevice.isWifiConnected()) {
                            setSwitchState(wifiSwitch, false);
                        } else {
                            setSwitchState(wifiSwitch, true);
                        }
                    }
                    break;
                case CAMERA_BATTERY_STATUS:
                case CAMERA_STORAGE_STATUS:
                    updateStatusUi();
                    break;
                // Status codes 4, 5 and 6, the ones isCameraControllable rejects, also switch to
                // the disabled layout. Every other code only sets the power switch, which is off
                // only for 0.
                case CAMERA_STATUS:
                    cantConnectLayout.setVisibility(View.GONE);
                    updateStatusUi();
                    int powerState = flyDevice.getStatusCode();
                    if (powerState == 0) {
                        setSwitchState(powerSwitch, false);
                    } else if (powerState == 4) {
                        setSwitchState(powerSwitch, true);
                        showDisabledState();
                    } else if (powerState == 6) {
                        setSwitchState(powerSwitch, true);
                        showDisabledState();
                    } else if (powerState == 1) {
                        setSwitchState(powerSwitch, true);
                    } else if (powerState == 2) {
                        setSwitchState(powerSwitch, true);
                    } else if (powerState == 3) {
                        setSwitchState(powerSwitch, true);
                    } else if (powerState == 5) {
                        setSwitchState(powerSwitch, true);
                        showDisabledState();
                    } else {
                        Log.d(TAG, "fly status unknown");
                        setSwitchState(powerSwitch, true);
                    }
                    break;
                // With BLE down, the disconnected layout and status are drawn first;
                // updateControls runs in both cases.
                case TRIGGERED_RECORDING:
                    if (!event.getDevice().getBleConnection().isConnected()) {
                        this.showBluetoothDisconnected();
                        updateStatusUi();
                    }
                    this.updateControls();
                    break;
                case BLE_CONNECTED_AND_INITIALIZED:
                    this.refreshControls();
                    break;
                case BLE_DISCONNECTED:
                    this.showBluetoothDisconnected();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * BLE turning on shows the connecting state; all other BLE event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyBleEvent event) {
        switch (event.getType()) {
            case BLE_TURNING_ON:
                this.showConnecting();
                break;

            default:
                break;
        }
    }

    /**
     * Restores the spinner to the index of the stored value. The item listener is removed during
     * setSelection and attached again afterwards.
     */
    private void selectResolution(int streamingResolution) {
        liveStreamingResolutionSpinner.setOnItemSelectedListener(null);
        liveStreamingResolutionSpinner.setSelection(LiveStreamingUtils.indexOfResolution(streamingResolution), false);
        liveStreamingResolutionSpinner.setOnItemSelectedListener(resolutionListener);
    }

    /**
     * Order must match LiveStreamingUtils.RESOLUTIONS, since resolutionListener indexes that array
     * by position.
     */
    private ArrayList<String> getResolutionLabels() {
        final ArrayList<String> labels = new ArrayList<>();
        Collections.addAll(labels, LiveStreamingUtils.getResolutionLabels());
        return labels;
    }

    private void selectBitrate(int streamingBitrate) {
        liveStreamingBitrateSpinner.setOnItemSelectedListener(null);
        liveStreamingBitrateSpinner.setSelection(LiveStreamingUtils.indexOfBitrate(streamingBitrate), false);
        liveStreamingBitrateSpinner.setOnItemSelectedListener(bitrateListener);
    }

    /**
     * Order must match LiveStreamingUtils.BITRATES, since bitrateListener indexes that array by
     * position.
     */
    private ArrayList<String> getBitrateLabels() {
        final ArrayList<String> labels = new ArrayList<>();
        Collections.addAll(labels, LiveStreamingUtils.getBitrateLabels(activityContext));
        return labels;
    }
    private void selectPrivacy(LiveStreamingUtils.Privacy streamingPrivacy) {
        liveStreamingPrivacySpinner.setOnItemSelectedListener(null);
        liveStreamingPrivacySpinner.setSelection(LiveStreamingUtils.indexOfPrivacy(streamingPrivacy), false);
        liveStreamingPrivacySpinner.setOnItemSelectedListener(privacyListener);
    }
    /**
     * Order must match Privacy.values(), since privacyListener indexes the enum by position.
     */
    private ArrayList<String> getPrivacyLabels() {
        final ArrayList<String> labels = new ArrayList<>();
        Collections.addAll(labels, LiveStreamingUtils.getPrivacyLabels(activityContext));
        return labels;
    }
}
