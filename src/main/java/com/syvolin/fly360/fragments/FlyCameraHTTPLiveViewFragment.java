/*
 * Plays the camera's live RTSP stream inside a panoramic GL surface and drives recording, photo
 * capture, profile, tuning and firmware checks over HTTP or BLE. onCreate resolves the device,
 * onStart registers the local broadcast receivers and the EventBus subscription, and onResume
 * syncs the record UI and calls requestProfile. requestProfile either schedules ipCheckTask
 * directly through selectCurrentMode or fetches the camera profile, whose callback applies it and
 * then schedules the task. ipCheckTask reruns every second on handler3, restarts the stream when
 * the camera IP changes and calls createBlackOverlay to build the player and renderer whenever
 * nothing is running. Record state lives in recordStatus plus two pending flags that refreshStatus
 * and recordReceiver reconcile, and onPause and onStop tear the stream and receivers down again.
 */
package com.syvolin.fly360.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.R;
import com.syvolin.fly360.UpdateInfo;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.http.CameraConfigRequest;
import com.syvolin.fly360.http.CaptureRequest;
import com.syvolin.fly360.http.DeviceConfigRequest;
import com.syvolin.fly360.http.DeviceInfoRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyDeviceRecordRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.ResultCallback;
import com.syvolin.fly360.http.TuningRequest;
import com.syvolin.fly360.http.TuningStatusRequest;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.model.ProfileInfo;
import com.syvolin.fly360.http.model.RecordingSettings;
import com.syvolin.fly360.http.settings.DeviceInfoResponseParser;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.utils.FirmwareManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.GLLinearLayout;
import com.syvolin.library360.render.GLSurface;
import com.syvolin.library360.playback.PlaybackController;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerAnimations.PlayerAnimationListener;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.idevicesinc.sweetblue.BleDevice;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlyCameraHTTPLiveViewFragment extends FlyLiveViewFragment
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        FirmwareManager.FirmwareListener, PlayerAnimationListener {
    private static final String TAG = "FlyHTTPLiveViewFragment";

    /**
     * Rebound by canLivestream or setupLandscapeNav to the portrait or landscape button, with this
     * fragment as its click listener.
     */
    public Button startLiveStreamingButton;
    /**
     * Set when updateControlsEnabled runs before the view exists; onViewCreated consumes it with
     * getAndSet(false) and replays the call.
     */
    private AtomicBoolean pendingStart;
    private FirmwareManager firmwareManager;
    private RelativeLayout navigationBarPortrait;
    private ViewGroup liveStreamingNavBar;
    private Button stopLiveStreamingButton;
    /**
     * Created in onCreate and replaced by dismissUpgradeDialog. A cancelled Timer cannot be
     * scheduled again, so each new streaming session needs a fresh one.
     */
    private Timer elapsedTimer;
    /**
     * Seconds shown in the streaming timer. Only the UI-thread runnable posted by the timer
     * increments it.
     */
    private int elapsedSeconds;
    /**
     * Holds the most recent queued profile save so that scheduleProfileSave can remove it from
     * handler3 before queuing a newer one.
     */
    private Runnable pendingProfileTask;
    /**
     * Set on every updateControlsEnabled call and never cleared in this class, so each
     * onViewCreated after the first request replays updateControlsEnabled.
     */
    private AtomicBoolean updateRequested;
    /**
     * PlaybackController created by initLiveViewRenderer and nulled by stopLiveView. While it is
     * null, the next initLiveViewRenderer picks the projection list again.
     */
    private PlaybackController liveViewCallbacks = null;
    /**
     * Projection list handed to the PanoramaController. It is chosen by profile in
     * initLiveViewRenderer and cleared with the view in stopLiveView.
     */
    private Hashtable<String, Object> playerParams = null;
    /**
     * Record state as the UI shows it: 0 before the first update, 1 after stopRecording and 2
     * after startRecording. refreshStatus compares it with the camera's reported state.
     */
    private int recordStatus = 0;
    /**
     * True from sending a BLE start or stop until refreshStatus sees the camera change state.
     * While it or wifiRecordPending is true, toggleRecording ignores taps.
     */
    private boolean bleRecordPending = false;
    /**
     * True from a successful HTTP start or stop request until recordReceiver or refreshStatus
     * clears it. onEvent skips status refreshes while it is set.
     */
    private boolean wifiRecordPending = false;
    /**
     * Fullscreen state: enterFullscreen sets it, and toggleControls or a nav refresh reads it.
     */
    private boolean actionBarHidden = false;
    private FlyDevice device = null;
    private String deviceId = null;
    private Context appContext = null;
    private RelativeLayout rootLayout = null;
    /**
     * GLSurface created lazily in initLiveViewRenderer and inserted at index 0 of
     * liveViewContainer. stopLiveView removes it, releases its internals and nulls it.
     */
    private GLSurface livePanoView = null;
    private RelativeLayout liveViewContainer = null;
    private RelativeLayout noLiveViewLayout = null;
    private TextView noLiveViewText = null;
    private View liveViewStatus = null;
    private TextView liveViewStatusText = null;
    /**
     * Set when the data source cannot be set or the player reports an error; a successful start
     * clears it.
     */
    private boolean rtspError = false;
    /**
     * Consecutive stream failures. rtspStarted resets it to 0, and above 5 createBlackOverlay
     * shows the failure text instead of opening another stream.
     */
    private int rtspFailCount = 0;
    /**
     * True once createBlackOverlay has started a player and until stopLiveView runs. ipCheckTask
     * uses it to decide whether to restart the stream.
     */
    private boolean liveViewRunning = false;
    /**
     * Device feature flag read in onCreate and again when device info arrives. Without it, live
     * view is never allowed during recording.
     */
    private boolean liveViewWhileRecording = false;
    /**
     * Both flags are derived from the camera profile in applyCameraProfile, and at most one of
     * them is true. A panoramic profile blocks live view while recording.
     */
    private boolean panoramicMode = false;
    private boolean frontFacingMode = false;
    /**
     * Cleared in onStop. onViewCreated and onResume set it again, and updateControlsEnabled reads
     * it.
     */
    private boolean viewCreated = false;
    /**
     * Set by an RTSP authentication error or by setAuthFailed. While it is true,
     * createBlackOverlay shows the failure text and opens no stream.
     */
    private boolean authFailed = false;
    private boolean cameraTuning = false;
    private ImageButton compassButton = null;
    private SeekBar autopilotSeekBar = null;
    /**
     * Raw seek bar progress. The renderer always receives this value plus one.
     */
    protected int autopilotSpeed = 0;
    private long autopilotStartTime = 0L;
    private FlyMediaPlayer mediaPlayer = null;
    /**
     * Lets anonymous Runnables register this fragment as the player's listener, because inside
     * them "this" is the Runnable.
     */
    private FlyCameraHTTPLiveViewFragment selfFragment = null;
    private GLLinearLayout glLayout = null;
    private ImageButton gpsStatusButton = null;
    /**
     * Counts firmware check failures; onFailure retries only while the count is below 3.
     */
    private int progressChangeCount = 0;
    private ImageButton flipButton = null;
    /**
     * Set after the first rendered frame. From then on, rebinding the nav bars resets the
     * livestream buttons.
     */
    private boolean rtspStartedFlag = false;
    /**
     * IP used for the stream URL. ipCheckTask restarts the stream when the connection reports a
     * different one.
     */
    private String currentIp = null;

    /**
     * createBlackOverlay reads this flag; while it is true, no stream is opened and the failure
     * text is shown.
     */
    public void setAuthFailed(boolean val) {
        authFailed = val;
    }

    /**
     * Resolves the device from the "device_id" argument, falling back to the cached home device.
     * When serial or BLE version is missing, it requests device info and resets feature support so
     * the flags are re-read when infoRequestDoneReceiver fires.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        selfFragment = this;
        pendingStart = new AtomicBoolean();
        updateRequested = new AtomicBoolean(false);
        // Parameters
        Bundle args = getArguments();
        deviceId = args.getString("device_id");

        getFlyDevice();

        firmwareManager = new FirmwareManager(appContext);
        firmwareManager.setListener(this);

        GoogleAnalyticsUtils.sendScreenView(this.getActivity(), "Live View");

        if (device != null) {
            String bleVersion = device.getBleFirmwareVersion();
            String serialNumber = device.getSerialNumber().trim();
            // "N.A." or an empty value means the identity was not read yet. In that case a fresh
            // info request lets the feature flags below be corrected later.
            if (serialNumber.isEmpty() || serialNumber.equalsIgnoreCase("N.A.") || bleVersion.isEmpty()
                    || bleVersion.equals("N.A.")) {
                requestDeviceInfo();
                device.resetFeatureSupport();
            }
            liveViewWhileRecording = device.isFeatureSupported(FlyDevice.FlyFeature.LIVE_VIEW_WHILE_RECORDING);
            cameraTuning = device.isFeatureSupported(FlyDevice.FlyFeature.CAMERA_TUNING);
            // May run before the view exists, in which case updateControlsEnabled defers the work
            // to onViewCreated.
            updateControlsEnabled();

            this.syncGpsStatus();
        } else {
            Log.e(TAG, "Unable to find FlyDevice");
        }

        // Created here so that restoreButtonStates can cancel it even if no streaming timer was
        // ever started.
        this.elapsedTimer = new Timer();
    }

    /**
     * Defers the superclass update only when the view was not created and the fragment is not
     * added. pendingStart then makes onViewCreated replay it.
     */
    @Override
    protected void updateControlsEnabled() {
        updateRequested.set(true);
        if (!viewCreated && !isAdded()) {
            pendingStart.set(true);
            return;
        }

        super.updateControlsEnabled();
    }

    /**
     * Replays any deferred control update, then binds the nav bar matching the current
     * orientation: landscape uses setupLandscapeNav and portrait uses canLivestream.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        if (pendingStart.getAndSet(false) || updateRequested.get()) {
            updateControlsEnabled();
        }

        if (computeInnerRadius()) {
            setupLandscapeNav();
        } else {
            canLivestream();
        }
    }

    /**
     * Inflates the layout and lets the superclass createView bind shared views. It then picks the
     * land_ or portrait variants of compass, autopilot bar and GPS button by orientation, and
     * wires the autopilot and flip listeners.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_fly_live_view, container, false);

        createView(rootLayout, savedInstanceState);

        ViewGroup vg = (ViewGroup) rootLayout.findViewById(R.id.root_layout);
        noLiveViewLayout = (RelativeLayout) rootLayout.findViewById(R.id.no_live_view_layout);
        noLiveViewText = (TextView) rootLayout.findViewById(R.id.no_live_view_text);
        ViewUtils.applyTypeface(vg, FlyApplication.getTypeface(getActivity().getApplicationContext()));

        // Find views that are specific to live view
        findLiveViewViews();

        // The same fields are reassigned later by the bind methods when the orientation changes,
        // so every caller goes through the getters.
        if (this.computeInnerRadius()) {
            setCompassButton((ImageButton) this.rootLayout.findViewById(R.id.land_compass));
            setAutopilotSeekBar((SeekBar) this.rootLayout.findViewById(R.id.land_autopilot_seekbar));
            setGpsStatusButton((ImageButton) this.rootLayout.findViewById(R.id.land_gpsstatus));
        } else {
            setCompassButton((ImageButton) this.rootLayout.findViewById(R.id.compass));
            setAutopilotSeekBar((SeekBar) this.rootLayout.findViewById(R.id.autopilot_seekbar));
            setGpsStatusButton((ImageButton) this.rootLayout.findViewById(R.id.gpsstatus));
        }

        if (this.updateModeSettingsIcon() != null) {
            this.updateModeSettingsIcon().setVisibility(View.VISIBLE);
        }

        // Restores the seek bar position from autopilotSpeed, which survives rebinding of the
        // controls.
        if (this.dismissTuningDialog() != null) {
            this.dismissTuningDialog().setProgress(this.autopilotSpeed);
        }

        if (this.updateModeSettingsIcon() != null) {
            this.updateModeSettingsIcon().setOnClickListener(this.autopilotToggleListener);
            // The button stays disabled if no listener is set, so a tap can never do nothing
            // silently.
            this.updateModeSettingsIcon().setEnabled(this.autopilotToggleListener != null);
        }

        Activity act = this.getActivity();
        // The GPS button becomes the activity's overlay button; updateOverlayButton then refreshes
        // it.
        if (act != null && act instanceof FlyCameraActivity) {
            ((FlyCameraActivity) this.getActivity()).setOverlayButton(this.showSettingsDialog());

            ((FlyCameraActivity) this.getActivity()).updateOverlayButton();
        }

        setFlipButton((ImageButton) this.rootLayout.findViewById(R.id.flip_vertical));

        if (this.dismissSettingsDialog() != null) {
            dismissSettingsDialog().setOnClickListener(flipClickListener);
            dismissSettingsDialog().setEnabled(flipClickListener != null);
        }

        return rootLayout;
    }

    /**
     * Returns true when the current configuration is landscape. onViewCreated, onCreateView and
     * applyCameraProfile branch on it.
     */
    private boolean computeInnerRadius() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Registers every receiver on LocalBroadcastManager. statusReceiver is registered only if BLE
     * is connected at this moment. onStop can still unregister it unconditionally, because
     * LocalBroadcastManager ignores receivers it does not hold.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        mLocalBroadcastManager.registerReceiver(infoRequestDoneReceiver,
                new IntentFilter("BROADCAST_INFO_REQUEST_FINISHED_ACTION"));
        if (this.device != null && this.device.getBleConnection().isConnected()) {
            mLocalBroadcastManager.registerReceiver(statusReceiver, new IntentFilter("BROADCAST_STATUS_FINISHED_ACTION"));
        }
        mLocalBroadcastManager.registerReceiver(recordReceiver, new IntentFilter("BROADCAST_RECORD_REQUEST_FINISHED_ACTION"));
        mLocalBroadcastManager.registerReceiver(httpStatusReceiver, new IntentFilter("FLY_HTTP_STATUS_CHANGED_ACTION"));
        mLocalBroadcastManager.registerReceiver(infoFinishedReceiver, new IntentFilter("INFO_REQUEST_FINISHED_ACTION"));
        mLocalBroadcastManager.registerReceiver(tuningReceiver, new IntentFilter("BROADCAST_TUNING_REQUEST_FINISHED_ACTION"));
        mLocalBroadcastManager.registerReceiver(tuningStatusReceiver,
                new IntentFilter("BROADCAST_TUNING_STATUS_REQUEST_FINISHED_ACTION"));
        mLocalBroadcastManager.registerReceiver(authErrorReceiver, new IntentFilter("FLY_AUTHENTICATION_ERROR_ACTION"));
        mLocalBroadcastManager.registerReceiver(credentialsReceiver,
                new IntentFilter("FLY_CREDENTIALS_UPDATE_ACTION"));
    }

    /**
     * Status code 4 is treated as recording here, matching refreshStatus. requestProfile then
     * starts the chain that opens the stream. Without a device, the activity is told the camera is
     * unavailable.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.viewCreated = true;
        updateNavVisibility(actionBarHidden);
        if (this.device != null) {
            showRecordControls();
            if (this.device.getStatusCode() == 4) {
                startRecording();
            } else {
                stopRecording();
            }
            requestProfile();
        } else {
            Activity act = this.getActivity();
            if (act != null && act instanceof FlyCameraActivity) {
                ((FlyCameraActivity) this.getActivity()).finishOnCameraUnavailable();
            }
        }
        // A front-facing profile plays 16:9 video, so the screen is locked to landscape. onPause
        // releases the lock.
        if (this.frontFacingMode) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Refreshes the GPS icon from the home device's GPS status.
        isLandscape();
    }

    /**
     * removeCallbacksAndMessages(null) drops every task posted on handler3 (the ipCheckTask loop,
     * infoPollTask and any pending profile save), so nothing restarts the stream after pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.handler3 != null) {
            this.handler3.removeCallbacksAndMessages(null);
        }
        stopLiveView(false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Unregisters everything onStart registered and releases the player. viewCreated is cleared
     * first so that updateControlsEnabled defers from now on.
     */
    @Override
    public void onStop() {
        viewCreated = false;
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        mLocalBroadcastManager.unregisterReceiver(infoRequestDoneReceiver);
        if (statusReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(statusReceiver);
        }
        if (recordReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(recordReceiver);
        }
        mLocalBroadcastManager.unregisterReceiver(httpStatusReceiver);
        mLocalBroadcastManager.unregisterReceiver(infoFinishedReceiver);
        mLocalBroadcastManager.unregisterReceiver(tuningReceiver);
        mLocalBroadcastManager.unregisterReceiver(tuningStatusReceiver);
        // Cancels a firmware check queued by infoRequestDoneReceiver that has not run yet.
        handler3.removeCallbacks(infoPollTask);
        if (authErrorReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(authErrorReceiver);
        }
        if (credentialsReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(credentialsReceiver);
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = null;
        super.onStop();
    }

    /**
     * Stops the IP polling loop and releases a player that onStop may not have reached.
     */
    @Override
    public void onDestroy() {
        if (this.handler3 != null) {
            this.handler3.removeCallbacks(ipCheckTask);
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = null;
        super.onDestroy();
    }

    /**
     * Rebinds the nav bar for the new orientation and animates the compass and GPS buttons from
     * getRotationAngle() back to 0 over 500 ms after a 500 ms delay. It then re-applies the record
     * UI and, when fullscreen, hides the bars again.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeNav();
        } else {
            canLivestream();
        }

        this.resetCompassRotation();
        this.resetGpsRotation();
        if (isRecording()) {
            startRecording();
        } else {
            stopRecording();
        }

        if (actionBarHidden) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The show/hide animation switch is looked up by reflection on the action bar's
                // concrete class. getDeclaredMethod sees only methods declared there, and any
                // failure is just logged.
                try {
                    (actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", Boolean.TYPE)).invoke(
                            actionBar, false);
                } catch (Exception e1) {
                    Log.e(TAG, "Animation disable failed");
                }
            }
            enterFullscreen(actionBar);
        }
    }

    /**
     * Portrait counterpart of setupLandscapeNav. It hides the previously bound nav bar, then shows
     * the portrait bar with rebound compass, autopilot and GPS controls, or the streaming bar when
     * stream controls are hidden.
     */
    private void canLivestream() {
        startLiveStreamingButton = getActivity().findViewById(
                R.id.fly_livestreaming_button);
        if (startLiveStreamingButton != null) {
            startLiveStreamingButton.setOnClickListener(this);
        }

        stopLiveStreamingButton = getActivity().findViewById(
                R.id.fly_stop_livestreaming_button);
        if (stopLiveStreamingButton != null) {
            stopLiveStreamingButton.setOnClickListener(this);
        }

        liveStreamingNavBar = getActivity().findViewById(
                R.id.fly_live_streaming_navigation_bar);

        // navigationBarPortrait may still point at the landscape bar from the last orientation, so
        // it is hidden before the field is reassigned.
        if (navigationBarPortrait != null) {
            navigationBarPortrait.setVisibility(View.GONE);
        }

        navigationBarPortrait = getActivity().findViewById(R.id.fly_navigation_bar_portrait);

        if (!isStreamControlsHidden()) {
            navigationBarPortrait.setVisibility(View.VISIBLE);

            // The compass must be bound before the seek bar, because bindAutopilotSeekBar reads
            // the new compass's selected state.
            this.bindCompassButton(R.id.compass);

            this.bindAutopilotSeekBar(R.id.autopilot_seekbar);

            this.bindGpsButton(R.id.gpsstatus);
        } else {
            Log.d(TAG, "Showing potrait while live streaming");
            compassButton.setVisibility(View.GONE);
            liveStreamingNavBar.setVisibility(View.VISIBLE);

            this.setStreamingStatusVisibility(View.VISIBLE);
        }

        // After the stream has shown a frame, returning to normal controls also restores the
        // livestream buttons.
        if (!isStreamControlsHidden() && rtspStartedFlag) {
            resetLivestreamUi();
        }
    }

    /**
     * Binds the landscape buttons and nav bar, like canLivestream does for portrait. Front-facing
     * mode also hides the compass, because autopilot does not apply to the flat view.
     */
    private void setupLandscapeNav() {
        startLiveStreamingButton = getActivity().findViewById(
                R.id.land_fly_livestreaming_button);
        if (startLiveStreamingButton != null) {
            startLiveStreamingButton.setOnClickListener(this);
        }

        stopLiveStreamingButton = getActivity().findViewById(
                R.id.land_fly_stop_livestreaming_button);
        if (stopLiveStreamingButton != null) {
            stopLiveStreamingButton.setOnClickListener(this);
        }

        liveStreamingNavBar = getActivity().findViewById(
                R.id.land_fly_live_streaming_navigation_bar);

        if (navigationBarPortrait != null) {
            navigationBarPortrait.setVisibility(View.GONE);
        }

        navigationBarPortrait = getActivity().findViewById(R.id.fly_navigation_bar_landscape);

        if (!isStreamControlsHidden()) {
            navigationBarPortrait.setVisibility(View.VISIBLE);

            this.bindCompassButton(R.id.land_compass);

            this.bindAutopilotSeekBar(R.id.land_autopilot_seekbar);

            this.bindGpsButton(R.id.land_gpsstatus);
        } else {
            Log.d(TAG, "Showing landscape while live streaming");
            compassButton.setVisibility(View.GONE);
            liveStreamingNavBar.setVisibility(View.VISIBLE);

            this.setStreamingStatusVisibility(View.VISIBLE);
        }

        if (this.frontFacingMode) {
            compassButton.setVisibility(View.GONE);
        }

        if (!isStreamControlsHidden() && rtspStartedFlag) {
            resetLivestreamUi();
        }
    }

    /**
     * Swaps to the seek bar with barId. Before the swap it hides the old bar, and afterwards it
     * restores the speed and background on the new one. The bar is shown only while the compass
     * (autopilot toggle) is selected.
     */
    private void bindAutopilotSeekBar(int barId) {
        if (this.dismissTuningDialog() != null) {
            this.dismissTuningDialog().setVisibility(View.GONE);
        }
        setAutopilotSeekBar((SeekBar) this.rootLayout.findViewById(barId));
        this.dismissTuningDialog().setProgress(this.autopilotSpeed);
        this.dismissTuningDialog().setBackground(this.getContext().getResources().getDrawable(R.drawable.speed_slider));

        if (this.updateModeSettingsIcon().isSelected())
            this.dismissTuningDialog().setVisibility(View.VISIBLE);
    }

    /**
     * Moves the compass role to the button with iswRes. The selected state is carried from the old
     * button to the new one so an active autopilot stays active across rotation.
     */
    private void bindCompassButton(int iswRes) {
        boolean isSelected = false;
        if (this.updateModeSettingsIcon() != null) {
            this.updateModeSettingsIcon().setVisibility(View.GONE);
            if (this.updateModeSettingsIcon().isSelected()) {
                isSelected = true;
            }
        }

        this.setCompassButton((ImageButton) this.rootLayout.findViewById(iswRes));
        this.updateModeSettingsIcon().setVisibility(View.VISIBLE);

        if (isSelected)
            this.updateModeSettingsIcon().setSelected(true);
        else
            this.updateModeSettingsIcon().setSelected(false);

        this.updateModeSettingsIcon().setOnClickListener(this.autopilotToggleListener);

        this.updateModeSettingsIcon().setEnabled(this.autopilotToggleListener != null);
    }

    /**
     * Starts the compass at the orientation-dependent angle and animates it back to upright.
     */
    private void resetCompassRotation() {
        if (this.updateModeSettingsIcon() != null) {
            this.updateModeSettingsIcon().setRotation(getRotationAngle());

            this.updateModeSettingsIcon().animate().rotation(0f).setDuration(500L).setStartDelay(500L);
        }
    }

    private void resetGpsRotation() {
        if (this.showSettingsDialog() != null) {
            this.showSettingsDialog().setRotation(getRotationAngle());

            this.showSettingsDialog().animate().rotation(0f).setDuration(500L).setStartDelay(500L);
        }
    }

    /**
     * Hides the old GPS button, binds the one with iswRes and lets isLandscape set its visibility
     * and state.
     */
    private void bindGpsButton(int iswRes) {
        if (this.showSettingsDialog() != null)
            this.showSettingsDialog().setVisibility(View.GONE);
        this.setGpsStatusButton((ImageButton) this.rootLayout.findViewById(iswRes));
        this.isLandscape();
    }

    /**
     * Reads the home device's GPS status from the cache, not this fragment's device. OFF makes the
     * GPS button invisible, ON shows it unselected and FIXED shows it selected.
     */
    public void isLandscape() {
        if (this.showSettingsDialog() == null || getContext() == null)
            return;

        FlyDevice aDevice = FlyApplication.getCache(getContext()).getHomeDevice();

        if (aDevice != null) {
            switch (aDevice.getGpsStatus()) {
                case OFF:
                    this.showSettingsDialog().setVisibility(View.INVISIBLE);
                    break;
                case ON:
                    this.showSettingsDialog().setVisibility(View.VISIBLE);
                    this.showSettingsDialog().setSelected(false);
                    break;
                case FIXED:
                    this.showSettingsDialog().setVisibility(View.VISIBLE);
                    this.showSettingsDialog().setSelected(true);
                    break;
            }
        }
    }

    /**
     * Picks the projection list only when no callbacks exist: planar for front-facing,
     * equirectangular for the EquiRect profile, otherwise the defaults. It then creates fresh
     * callbacks, and a GLSurface only if none exists, and mirrors the renderer's blind spot.
     */
    private synchronized void initLiveViewRenderer() {
        if (liveViewCallbacks == null) {
            if (frontFacingMode) {
                setupModeMenu();
            } else if (currentProfile != null && currentProfile.equals(FlyCameraProfile.EquiRect)) {
                bindControls();
            } else {
                rebuildMenu();
            }
        }
        // The constructor sets the video size for the current mode and pushes the autopilot state,
        // so it must run after frontFacingMode is final.
        liveViewCallbacks = new LiveViewCallbacks();
        if (livePanoView == null) {
            liveViewCallbacks.setCurrentSourceUrl(null);
            // playerParams must already be chosen above, because the controller is built with
            // whatever list it holds at this moment.
            PanoramaController inputController = new PanoramaController(appContext, this.playerParams,
                    liveViewCallbacks, 0, "layoutStylePerspective", "VideoPlayback", null,
                    null);
            livePanoView = new GLSurface(appContext, inputController, "VideoPlayback");
        }
        if (livePanoView.getSourceRenderer() != null && livePanoView.getSourceRenderer().getActiveRenderer() != null) {
            livePanoView.getSourceRenderer().getActiveRenderer().setBlindSpotMode(BlindSpotRenderer.Mode.MIRROR);
        }
    }

    private synchronized void findLiveViewViews() {
        liveViewContainer = (RelativeLayout) rootLayout.findViewById(R.id.live_view_container);
        liveViewStatus = rootLayout.findViewById(R.id.live_view_status);
        liveViewStatusText = (TextView) rootLayout.findViewById(R.id.live_view_status_text);
    }

    /**
     * Flashes the screen and POSTs a photo request to the camera. In BURST sub mode the body
     * carries the selected value of mode setting 2; otherwise it carries 0. Errors are only
     * printed.
     */
    private synchronized void takePhoto() {
        this.flashOverlay();
        Log.d(TAG, "Capture button tapped, current record status: " + recordStatus);
        bindProcessToWifi();

        CaptureRequest aRequest = new CaptureRequest(appContext.getApplicationContext());
        HashMap<String, Object> aParams = new HashMap<String, Object>();
        aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress() + "/360fly/camera/photo");
        aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.POST);
        aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);

        SubMode subMode = this.getSubMode();

        try {
            FlyModeSetting mode = device.getModeSetting(getActivity(), 2);
            if (mode != null) {
                Object modeJson = mode.toJson((subMode == SubMode.BURST) ? mode.getSelectedValue() : Integer.valueOf(0));
                aParams.put("HTTP_REQUEST_JSON_KEY", modeJson);
            }
            HttpManager.execute(device, aRequest, aParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a stop when recordStatus is 2 and a start otherwise. In USB mode it uses HTTP with a
     * 2000 ms timeout; otherwise it uses BLE if connected. The matching pending flag stays set
     * until recordReceiver or refreshStatus confirms the change.
     */
    private synchronized void toggleRecording() {
        Log.d(TAG, "Record button tapped, current record status: " + recordStatus);

        if (bleRecordPending || wifiRecordPending) {
            Log.d(TAG, "request in progress, bailing");
            return;
        }

        bindProcessToWifi();
        if (recordStatus == 2) {
            if (device.isUsbMode()) {
                Log.d(TAG, "stop recording over wifi");
                FlyDeviceRecordRequest aRequest = new FlyDeviceRecordRequest(appContext.getApplicationContext());
                HashMap<String, Object> aParams = new HashMap<String, Object>();
                aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress()
                        + "/360fly/camera/recording");
                aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
                aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
                aParams.put("HTTP_REQUEST_TIME_OUT_KEY", 2000);

                try {
                    HttpManager.execute(device, aRequest, aParams);
                    // Set only after execute returns without throwing, so a failed request leaves
                    // toggling possible.
                    wifiRecordPending = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (device.getBleConnection().isConnected()) {
                Log.d(TAG, "stop recording over BLE");
                device.getBleConnection().stopRecording();
                bleRecordPending = true;
            }
            ((FlyCameraActivity) getActivity()).onLiveViewReady();
            ((FlyCameraActivity) getActivity()).resetBatteryWarning();
        } else {
            // Starting a recording that disallows live view tears the stream down right away and
            // shows the reason.
            if (!isLiveViewAllowed()) {
                showLiveViewUnavailable(true);
            }
            // A nearly full card blocks the start entirely; only the memory message is shown.
            if (isStorageNearlyFull()) {
                showMemoryFull(true);
            } else {
                if (device.isUsbMode()) {
                    Log.d(TAG, "start recording over wifi");
                    FlyDeviceRecordRequest aRequest = new FlyDeviceRecordRequest(appContext.getApplicationContext());
                    HashMap<String, Object> aParams = new HashMap<String, Object>();
                    aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress()
                            + "/360fly/camera/recording");
                    aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.POST);
                    aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
                    aParams.put("HTTP_REQUEST_TIME_OUT_KEY", 2000);

                    try {
                        HttpManager.execute(device, aRequest, aParams);
                        wifiRecordPending = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (device.getBleConnection().isConnected()) {
                    Log.d(TAG, "start recording over BLE");
                    device.getBleConnection().startRecording();
                    bleRecordPending = true;
                }
                ((FlyCameraActivity) getActivity()).onLiveViewHidden();
            }
        }
    }

    /**
     * Sends an HTTP OPTIONS to the tuning path, identified by MAC address. It runs after each
     * stream start and on credential updates; tuningReceiver reacts to the finished broadcast.
     */
    @Override
    protected synchronized void enableTuningFeature() {
        if (device == null || device.getConnection() == null
                || getActivity() == null) {
            return;
        }

        bindProcessToWifi();
        TuningRequest tuningRequest = new TuningRequest(getActivity().getApplicationContext());
        HashMap<String, Object> aParams = new HashMap<String, Object>();
        aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress()
                + "/360fly/camera/tuning");
        aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.OPTIONS);
        aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", this.device.getMacAddress());

        HttpManager.execute(device, tuningRequest, aParams);
    }

    /**
     * Projection list used when the profile is EquiRect.
     */
    protected synchronized void bindControls() {
        this.playerParams = CameraProfileLoader.getEquirectangularProjectionList(appContext);
    }

    /**
     * Projection list used for any profile that is neither front-facing nor EquiRect.
     */
    protected synchronized void rebuildMenu() {
        this.playerParams = CameraProfileLoader.loadDefaultProjections(appContext);
    }

    /**
     * Planar projection list used in front-facing mode.
     */
    public synchronized void setupModeMenu() {
        this.playerParams = CameraProfileLoader.getPlanarProjectionList();
    }

    /**
     * Runs when the first video frame renders. It resets the failure count and fades the status
     * overlay out over 400 ms before hiding it. The UI work goes through runOnUiThread so the call
     * works from any thread.
     */
    public synchronized void rtspStarted() {
        rtspFailCount = 0;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (liveViewStatus != null) {
                        liveViewStatus.clearAnimation();
                        liveViewStatus.animate().alpha(0f).setDuration(400L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        liveViewStatus.setVisibility(View.GONE);
                                    }
                                });
                    }

                    if (!isStreamingActive()) {
                        resetLivestreamUi();
                    }
                }
            });
        }

        this.rtspStartedFlag = true;
    }

    /**
     * Stops the stream and counts the failure. requestProfile then reschedules ipCheckTask, so
     * createBlackOverlay retries until rtspFailCount exceeds 5.
     */
    public synchronized void rtspFailed() {
        stopLiveView(false);
        rtspError = true;
        rtspFailCount++;
        requestProfile();
    }

    /**
     * Releases the player synchronously, while view teardown is posted to the UI thread. Nulling
     * the callbacks and params makes the next initLiveViewRenderer choose projections again. The
     * flag isBackgroundTask is passed through to releaseInternal.
     */
    public synchronized void stopLiveView(boolean isBackgroundTask) {
        // ipCheckTask is removed only while a stream runs, so an idle loop keeps polling and can
        // start the stream later.
        if (this.handler3 != null && liveViewRunning) {
            this.handler3.removeCallbacks(ipCheckTask);
        }
        if (mediaPlayer != null) {
            mediaPlayer.releaseInternal(isBackgroundTask);
        }
        mediaPlayer = null;
        liveViewRunning = false;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "stopping LiveView");
                    liveViewStatusText.setAlpha(0f);
                    liveViewContainer.removeView(livePanoView);
                    if (livePanoView != null && livePanoView.getPanoInternals() != null)
                        livePanoView.getPanoInternals().release();
                    livePanoView = null;
                    liveViewCallbacks = null;
                    playerParams = null;
                }
            });
        }
    }

    /**
     * Removes any queued ipCheckTask before posting it after 100 ms, so only one polling loop runs
     * however often this is called.
     */
    public void selectCurrentMode() {
        Log.e(TAG, "startLiveView()");
        this.handler3.removeCallbacks(ipCheckTask);
        this.handler3.postDelayed(ipCheckTask, 100);
    }

    /*
     * Called periodically to check to see if our camera IP has changed or if no playback is started
     */
    private final Runnable ipCheckTask = new Runnable() {
        @Override
        public void run() {
            // On an IP change the stream is stopped. Because stopLiveView clears liveViewRunning
            // synchronously, the check below then reopens it with the new IP in this same run.
            if (device != null && device.getConnection() != null && liveViewRunning) {
                if (currentIp != null && !currentIp.equalsIgnoreCase(device.getConnection().getIpAddress())) {
                    Log.e(TAG, "Restarting live view because of IP change!");
                    stopLiveView(false);
                }
            }
            // Whenever nothing is running (first start, after a failure or after an IP change),
            // this tick tries to start the stream.
            if (!liveViewRunning) {
                createBlackOverlay();
            }
            // Reposts every 1000 ms until onPause, onStop or onDestroy removes it.
            handler3.postDelayed(ipCheckTask, 1000);
        }
    };

    /**
     * Opens the live stream when conditions allow. On API 23 and above it needs an activity plus
     * either a bound network or STA wifi, because && binds tighter than ||. A trigger recording
     * shows the unavailable message, and recording with live view disallowed does nothing.
     */
    public synchronized void createBlackOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() == null || ((FlyCameraActivity) getActivity()).getBoundNetwork() == null
                    && device.getWifiType() != WifiConfig.Type.STA) {
                return;
            }
        }

        if (liveViewRunning) {
            ((FlyCameraActivity) getActivity()).updateSettingsIcon();
        } else if (liveViewStatus != null) {
            if (isCameraBusy()) {
                Log.i(TAG, "Not starting live view because triggered recording is on!");
                if (noLiveViewLayout.getVisibility() != View.VISIBLE) {
                    showLiveViewUnavailable(false);
                }
            } else if (isRecording() && !isLiveViewAllowed()) {
                Log.i(TAG, "Not starting live view because we are recording with 30fps!");
            } else {
                bindProcessToWifi();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (liveViewStatus != null) {
                                liveViewStatus.clearAnimation();
                                liveViewStatus.setAlpha(1f);
                                liveViewStatus.setVisibility(View.VISIBLE);
                            }
                            // Example: after six failed attempts rtspFailCount is 6, and 6 > 5
                            // shows the failure text and opens nothing. Only rtspStarted brings
                            // the count back to 0.
                            if (rtspFailCount > 5 || authFailed) {
                                liveViewStatusText.setAlpha(1f);
                                liveViewStatusText.setText(R.string.live_view_failed);
                            } else {
                                liveViewStatusText.setText(R.string.starting_live_view);
                                liveViewStatusText.animate().alpha(1f).setDuration(400L)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                liveViewStatusText.setAlpha(1f);
                                            }
                                        });

                                // A leftover player is released before a new one is created so two
                                // RTSP sessions never share the surface.
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                }

                                if (device != null && device.getConnection() != null) {
                                    currentIp = device.getConnection().getIpAddress();
                                    // The stream path is fixed; only the host comes from the
                                    // current connection and is remembered in currentIp for
                                    // ipCheckTask.
                                    String sourceUrl = "rtsp://" + currentIp + "/live1.sdp";
                                    mediaPlayer = new FlyMediaPlayer(FlyMediaPlayer.Mode.Live555);
                                    try {
                                        mediaPlayer.setDataSource(appContext, Uri.parse(sourceUrl));
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception", e);
                                        rtspError = true;
                                        return;
                                    }
                                    // When isNonCModel() is true, RTSP credentials are sent, with
                                    // the password read from default preferences under "cameraPW_"
                                    // plus the device name.
                                    if (device != null && device.isNonCModel()) {
                                        final SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(getActivity()
                                                        .getApplicationContext());
                                        String password = prefs.getString(
                                                "cameraPW_" + device.getName(),
                                                "00000000");
                                        mediaPlayer.setRtspCredentials("admin", password);
                                    }
                                    mediaPlayer.prepareAsync();
                                    mediaPlayer.setOnErrorListener(selfFragment);
                                    mediaPlayer.setOnInfoListener(selfFragment);
                                    mediaPlayer.setOnCompletionListener(selfFragment);
                                    mediaPlayer.start();

                                    // The renderer is created after the player so that
                                    // setSurface finds mediaPlayer and can attach the surface
                                    // to it.
                                    initLiveViewRenderer();
                                    // Index 0 keeps the GL surface behind the status and
                                    // unavailable overlays in the same container.
                                    if (livePanoView.getParent() == null)
                                        liveViewContainer.addView(livePanoView, 0);
                                    if (rtspError) {
                                        rtspError = false;
                                    }
                                    // Set only after the player and renderer exist, so ipCheckTask
                                    // will not start a second stream on the next tick.
                                    liveViewRunning = true;

                                    ((FlyCameraActivity) getActivity()).updateSettingsIcon();

                                    // Each successful stream start also asks the camera for tuning
                                    // options.
                                    enableTuningFeature();
                                } else {
                                    Log.e(TAG, "No FlyDevice or no HTTPChannel!?");
                                    rtspError = true;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs only when isMenuClosed() is true. It hides the action, status and control bars,
     * switches the activity to fullscreen and hides the device list if shown, then records the
     * hidden state for toggleControls and nav updates.
     */
    private void enterFullscreen(ActionBar actionBar) {
        if (isMenuClosed()) {
            if (actionBar != null) {
                actionBar.hide();
            }
            ((FlyCameraActivity) getActivity()).getStatusBar().setVisibility(View.GONE);
            if (((FlyCameraActivity) this.getActivity()).getControlBar() != null) {
                ((FlyCameraActivity) this.getActivity()).getControlBar().setVisibility(View.GONE);
            }
            ((FlyCameraActivity) getActivity()).setFullscreen(true);
            if (FlyCameraActivity.isCameraListVisible()) {
                ((FlyCameraActivity) getActivity()).hideDeviceList();
            }
            onFullscreenEntered();
            actionBarHidden = true;
        }
    }

    /**
     * Every error stops the stream and reschedules a retry through rtspFailed. An extra of -110
     * (logged as timeout) closes the camera view. An extra of -1004 (logged as authentication
     * failure) sets authFailed to stop retries and shows the password dialog.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError() what:" + what + " extra:" + extra);
        rtspFailed();
        if (extra == -110) {
            Log.i(TAG, "RTSP timeout detected");
            Activity act = this.getActivity();
            if (act != null && act instanceof FlyCameraActivity) {
                ((FlyCameraActivity) this.getActivity()).finishOnCameraUnavailable();
            }
        } else if (extra == -1004) {
            Log.w(TAG, "RTSP authentication failed");
            showLiveViewUnavailable(false);
            authFailed = true;
            Activity act = this.getActivity();
            if (act != null && act instanceof FlyCameraActivity) {
                ((FlyCameraActivity) this.getActivity()).showPasswordDialog();
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The first rendered frame confirms the stream works.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            rtspStarted();
        }
        return true;
    }

    /**
     * Restarts playback on completion so the live stream continues.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void toggleVideoRecording() {
        toggleRecording();
    }

    @Override
    public void capturePhoto() {
        takePhoto();
    }

    /**
     * Photos need all three of a device, USB mode and isNonCModel().
     */
    @Override
    public boolean canCapture() {
        return (device != null && device.isUsbMode() && device.isNonCModel());
    }

    /**
     * Any resolved device enables tuning.
     */
    @Override
    public boolean isTuningAvailable() {
        return (device != null);
    }

    @Override
    public boolean isModeMenuAvailable() {
        return (device != null && device.isNonCModel());
    }

    /**
     * Settings availability follows the mode menu, so both need isNonCModel().
     */
    @Override
    public boolean isSettingsAvailable() {
        return isModeMenuAvailable();
    }

    /**
     * recordStatus is set before the superclass updates the UI. The unavailable message, which
     * startRecording showed when live view was disallowed, is hidden under the same condition.
     */
    @Override
    protected void stopRecording() {
        recordStatus = 1;
        super.stopRecording();
        if (!isLiveViewAllowed()) {
            hideUnavailableMessage();
        }
    }

    /**
     * A configured trigger means the camera is busy with triggered recording, which blocks live
     * view.
     */
    @Override
    protected boolean isCameraBusy() {
        return (device.getTrigger() != null);
    }

    /**
     * recordStatus is set before the superclass updates the UI. If live view is disallowed while
     * recording, the stream is stopped and the reason shown.
     */
    @Override
    protected void startRecording() {
        recordStatus = 2;
        super.startRecording();
        if (isRecording() && !isLiveViewAllowed()) {
            showLiveViewUnavailable(false);
        }
    }

    /**
     * Chooses the reason text: without the live-view-while-recording feature it asks for a
     * firmware update. Otherwise a busy camera shows the trigger text, and every remaining case
     * (30 fps or a panoramic profile) shows the 30 fps text. The layout is then raised and the
     * stream stopped.
     */
    private synchronized void showLiveViewUnavailable(boolean isBackgroundTask) {
        noLiveViewLayout.setVisibility(View.VISIBLE);
        if (!liveViewWhileRecording) {
            noLiveViewText.setText(R.string.update_firmware_to_see_live_view);
        } else {
            if (isCameraBusy()) {
                noLiveViewText.setText(R.string.live_view_unavailable_while_trigger_rec_mode);
            } else {
                noLiveViewText.setText(R.string.live_view_unavailable_at_30FPS);
            }
        }
        noLiveViewLayout.bringToFront();
        stopLiveView(isBackgroundTask);
    }

    /**
     * Same layout as the unavailable message, with the memory text, and it also stops the stream.
     */
    private synchronized void showMemoryFull(boolean isBackgroundTask) {
        noLiveViewLayout.setVisibility(View.VISIBLE);
        noLiveViewText.setText(R.string.camera_disabled_recording_memory);
        noLiveViewLayout.bringToFront();
        stopLiveView(isBackgroundTask);
    }

    private synchronized void hideUnavailableMessage() {
        noLiveViewLayout.setVisibility(View.GONE);
    }

    /**
     * Example: with the feature supported, no trigger and a ProMode profile, panoramicMode is
     * true, so the result is false.
     */
    private synchronized boolean isLiveViewAllowed() {
        return (liveViewWhileRecording && !panoramicMode && !isCameraBusy());
    }

    /**
     * GETs the info path, identified by MAC address. The receiver for
     * BROADCAST_INFO_REQUEST_FINISHED_ACTION then re-reads the feature flags.
     */
    private synchronized void requestDeviceInfo() {
        if (device == null || device.getConnection() == null) {
            return;
        }
        Log.d(TAG, "Making http flyInfo request");
        bindProcessToWifi();
        DeviceInfoRequest aRequest = new DeviceInfoRequest(getContext().getApplicationContext());
        HashMap<String, Object> aParams = new HashMap<String, Object>();
        aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress() + "/360fly/info");
        aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
        HttpManager.execute(device, aRequest, aParams);
    }

    /**
     * GETs the recording path with a 2000 ms timeout and reads a profile from the string result.
     * Parse or cast failures are only logged, so a bad reply leaves the current profile in place.
     */
    private synchronized void checkRecordingStatus() {
        if (device == null || device.getConnection() == null) {
            return;
        }

        bindProcessToWifi();

        FlyDeviceRecordRequest aRequest = new FlyDeviceRecordRequest(appContext.getApplicationContext());
        HashMap<String, Object> aParams = new HashMap<String, Object>();
        aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress()
                + "/360fly/camera/recording");
        aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
        aParams.put("HTTP_REQUEST_TIME_OUT_KEY", 2000);

        aRequest.setListener(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                try {
                    if (device != null && device.isNonCModel()) {
                        String json = (String) result;
                        ProfileInfo profileInfo = DeviceInfoResponseParser.parse(json);
                        FlyCameraProfile profile = profileInfo.getProfile();
                        applyCameraProfile(profile);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to read profile from recording status", e);
                }
            }
        });

        try {
            HttpManager.execute(device, aRequest, aParams);
        } catch (Exception e) {
            Log.w(TAG, "Unable to request recording status", e);
        }
    }

    /**
     * Reconciles the UI with the camera. Status code 4 counts as recording: if the UI is not in
     * state 2, it checks the profile and starts the record UI. If the camera is not recording and
     * the UI is not in state 1, it stops the record UI and requests the profile, which restarts
     * the stream.
     */
    private synchronized void refreshStatus() {
        boolean recording = false;
        updateNavVisibility(actionBarHidden);
        if (device != null) {
            if (device.getStatusCode() == 4) {
                recording = true;
            }
            // While a BLE record request is pending, wait until the camera reports the changed state
            if (!bleRecordPending || !device.getBleConnection().isConnected()
                    || (recordStatus == 2 || recording) && (recordStatus == 1 || !recording)) {
                // Example: recordStatus 2 with recording false makes both halves true, so a
                // pending stop is confirmed. recordStatus 2 with recording true gives true &&
                // false, so the flag stays pending until the camera stops.
                bleRecordPending = false;
                wifiRecordPending = false;
                // recordStatus 0 also takes this branch or the next, so the first refresh always
                // sets a definite state.
                if (recording && recordStatus != 2) {
                    if (device != null && device.isNonCModel()) {
                        checkRecordingStatus();
                    }
                    if (!isCameraBusy() && isLiveViewAllowed()) {
                        hideUnavailableMessage();
                    } else {
                        showLiveViewUnavailable(false);
                    }
                    startRecording();
                } else if (!recording && recordStatus != 1) {
                    stopRecording();
                    if (!isLiveViewAllowed()) {
                        hideUnavailableMessage();
                    }
                    requestProfile();
                }
            }
        }
    }

    /**
     * When device info arrives, it re-reads the feature flags, updates controls only if tuning is
     * supported, and requests the profile. It also queues a firmware version check 3 seconds
     * later.
     */
    final BroadcastReceiver infoRequestDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mFlyInfoRequestDoneReceiver");
            liveViewWhileRecording = device.isFeatureSupported(FlyDevice.FlyFeature.LIVE_VIEW_WHILE_RECORDING);
            cameraTuning = device.isFeatureSupported(FlyDevice.FlyFeature.CAMERA_TUNING);
            if (cameraTuning) {
                updateControlsEnabled();
            }
            requestProfile();

            handler3.postDelayed(infoPollTask, 3000);
        }
    };
    /**
     * One-shot firmware check. removeCallbacks drops any further copies queued by repeated info
     * broadcasts.
     */
    private final Runnable infoPollTask = new Runnable() {
        @Override
        public void run() {
            firmwareManager.checkVersion(device);
            handler3.removeCallbacks(infoPollTask);
        }
    };
    /**
     * Registered while started and takes no action on receipt.
     */
    private final BroadcastReceiver infoFinishedReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Registered only when BLE was connected at onStart, and it refreshes only while that is still
     * true.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (device.getBleConnection().isConnected()) {
                refreshStatus();
            }
        }
    };

    /**
     * Acts only on HTTP record requests. recordStatus still holds the state from before the
     * toggle: 1 means a start was sent and 2 a stop. onResume always sets one of the two. After a
     * confirmed start, the stream is restarted through requestProfile when it is allowed and not
     * running.
     */
    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (wifiRecordPending) {
                bleRecordPending = false;
                wifiRecordPending = false;
                if (recordStatus == 1) {
                    startRecording();
                    if (!isLiveViewAllowed()) {
                        showLiveViewUnavailable(false);
                    } else if (!liveViewRunning) {
                        requestProfile();
                    }
                } else {
                    showLivestreamButtons();
                    stopRecording();
                    if (!isLiveViewAllowed()) {
                        hideUnavailableMessage();
                    }
                    requestProfile();
                }
            }
        }
    };
    /**
     * Any HTTP status change triggers the same reconciliation as a BLE status update.
     */
    private final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            refreshStatus();
        }
    };
    /**
     * Follows the tuning OPTIONS request. It sets two settings defaults when isCModelConnected()
     * is true, GETs the tuning status, stops the Live555 session and lets the superclass enter
     * tuning.
     */
    private final BroadcastReceiver tuningReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (device == null || device.getConnection() == null) {
                return;
            }
            bindProcessToWifi();
            if (device.isCModelConnected()) {
                device.setSettingDefault(1, 15000);
                device.setSettingDefault(3, 150);
            }

            if (context != null) {
                TuningStatusRequest aRequest = new TuningStatusRequest(context.getApplicationContext());
                HashMap<String, Object> aParams = new HashMap<String, Object>();
                aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress()
                        + "/360fly/camera/tuning");
                aParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                aParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
                HttpManager.execute(device, aRequest, aParams);
            }

            if (mediaPlayer != null) {
                mediaPlayer.stopLive555();
            }

            onTuningEnabled();
        }
    };
    /**
     * Registered while started and takes no action on receipt.
     */
    private final BroadcastReceiver tuningStatusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * New credentials re-run the tuning request so it is sent with them.
     */
    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            enableTuningFeature();
        }
    };
    /**
     * Registered while started and takes no action on receipt.
     */
    private BroadcastReceiver authErrorReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Makes the fall-back to the default profile happen at most once per fragment, because nothing
     * resets it.
     */
    private AtomicBoolean profileFailed = new AtomicBoolean(false);

    /**
     * Does nothing without a connection. When isNonCModel() is false, it schedules the stream
     * directly unless the status code is 0, 1, 5 or 6. Otherwise it fetches the camera config on
     * the thread pool, and profileCallback then applies the profile and schedules the stream.
     */
    private synchronized void requestProfile() {
        if (device.getConnection() != null) {
            if (!device.isNonCModel()) {
                if (device.getStatusCode() != 0 && device.getStatusCode() != 1 && device.getStatusCode() != 6
                        && device.getStatusCode() != 5) {
                    selectCurrentMode();
                }
            } else {
                DeviceConfigRequest aRequest = new DeviceConfigRequest(appContext);
                HashMap<String, Object> aParams = new HashMap<String, Object>();
                aParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getIpAddress() + aRequest.buildPutRequest());
                aRequest.setListener(profileCallback);
                aRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{aParams});
            }
        }
    }

    /**
     * Shared by the config fetch and the profile save, so both the current and the newly saved
     * profile go through applyCameraProfile.
     */
    private ResultCallback profileCallback = new ResultCallback<RecordingSettings>() {

        @Override
        public void onResult(RecordingSettings settings) {
            FlyCameraProfile profile = settings.getProfile();
            applyCameraProfile(profile);
        }
    };
    /**
     * Handler bound to the looper of the thread that creates the fragment. It runs ipCheckTask,
     * infoPollTask and the debounced profile saves, so onPause can clear all of them at once.
     */
    private Handler handler3 = new Handler();

    /**
     * Parses device.getStorageStatus() as in-use and device.getModel() as capacity with the
     * locale's NumberFormat; "?", null or unparseable text leaves -1. Example: 32 and 31.95 give
     * 0.05 <= 0.1, which is full. Both unknown give -1 - (-1) = 0, also full. Unknown in-use with
     * capacity 32 gives 33, not full.
     */
    private synchronized boolean isStorageNearlyFull() {
        String storageInUse = null;
        String storageCapacity = null;
        double sizeInUse = -1d;
        double sizeCapacity = -1d;
        NumberFormat format = NumberFormat.getInstance();

        storageInUse = device.getStorageStatus();
        if (storageInUse != null && !storageInUse.equals("?")) {
            try {
                sizeInUse = format.parse(storageInUse).doubleValue();
            } catch (ParseException e) {
                Log.w(TAG, "Unable to parse storage in use", e);
            }
        }

        storageCapacity = device.getModel();
        if (storageCapacity != null && !storageCapacity.equals("?")) {
            try {
                sizeCapacity = format.parse(storageCapacity).doubleValue();
            } catch (ParseException e) {
                Log.w(TAG, "Unable to parse storage capacity", e);
            }
        }

        return (sizeCapacity - sizeInUse <= 0.1d);
    }


    /**
     * Looks the device up once by deviceId and falls back to the cache's home device. Later calls
     * return the stored instance.
     */
    @Override
    public FlyDevice getFlyDevice() {
        if (device == null) {
            Log.d(TAG, "Trying to get FlyDevice for ID: " + deviceId);
            device = FlyApplication.getCache(getContext()).getDevice(deviceId);
            if (device == null)
                device = FlyApplication.getCache(getContext()).getHomeDevice();
        }
        return device;
    }

    @Override
    public void showCancelNav() {
    }

    @Override
    public void refreshNavButtons() {
    }

    /**
     * Maps ProMode and EquiRect to panoramic and front-facing profiles to front-facing; everything
     * else clears both flags. A changed profile is stored, passed to applyProfile and the device,
     * and the stream is stopped so it restarts with the matching projection. Finally
     * selectCurrentMode restarts the polling loop unless live view is blocked.
     */
    private void applyCameraProfile(FlyCameraProfile profile) {
        boolean wasFrontFacing = frontFacingMode;
        Log.d(TAG, "evaluateCameraProfile: " + ((profile != null) ? profile.getValue() : "unknown"));
        if (profile != null) {
            switch (profile) {
                case ProMode:
                case EquiRect:
                    panoramicMode = true;
                    frontFacingMode = false;
                    break;
                case FrontFacing1584p:
                case FrontFacing1440p:
                    panoramicMode = false;
                    frontFacingMode = true;
                    break;
                default:
                    panoramicMode = false;
                    frontFacingMode = false;
                    break;
            }
            if (!profile.equals(currentProfile)) {
                currentProfile = profile;
                applyProfile(profile);
                device.setProfile(currentProfile);
                stopLiveView(false);
            }
        } else if (!profileFailed.getAndSet(true)) {
            switchProfile(FlyCameraProfile.DEFAULT_PROFILE);
        }

        // Example: going from EquiRect to FrontFacing1440p while in portrait stops the stream and
        // locks landscape. Going back to a non-front profile releases the lock to the sensor.
        if (wasFrontFacing != frontFacingMode) {
            stopLiveView(false);
            if (frontFacingMode) {
                if (!computeInnerRadius()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        if (isRecording() && !isLiveViewAllowed()) {
            showLiveViewUnavailable(false);
        } else {
            hideUnavailableMessage();
            selectCurrentMode();
        }
    }

    /**
     * Wraps the profile in RecordingSettings and saves it through the debounced task.
     */
    @Override
    protected void switchProfile(FlyCameraProfile profile) {
        RecordingSettings settings = new RecordingSettings();
        settings.setProfile(profile);
        scheduleProfileSave(settings);
    }

    /**
     * Debounces saves by 200 ms. Two switches 50 ms apart send only the second one.
     */
    private void scheduleProfileSave(RecordingSettings recSettings) {
        if (this.pendingProfileTask != null) {
            this.handler3.removeCallbacks(this.pendingProfileTask);
        }
        this.pendingProfileTask = createProfileSaveTask(recSettings);
        this.handler3.postDelayed(this.pendingProfileTask, 200);
    }

    /**
     * Uses the connection's IP, or FlyConnectionUtils.getCameraHost() when there is none. The
     * reply goes to profileCallback, and the Live555 session of any current player is stopped.
     */
    private Runnable createProfileSaveTask(final RecordingSettings recSettings) {
        return new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Saving profile to camera: " + recSettings);
                CameraConfigRequest aRequest = new CameraConfigRequest(appContext, recSettings);
                HashMap<String, Object> aParams = new HashMap<String, Object>();
                String ip = null;
                if (device != null && device.getConnection() != null) {
                    ip = device.getConnection().getIpAddress();
                }
                if (ip == null) {
                    ip = FlyConnectionUtils.getCameraHost();
                }
                aParams.put("HTTP_REQUEST_PATH_KEY", ip + aRequest.buildPutRequest());
                aRequest.setListener(profileCallback);
                aRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{aParams});

                if (mediaPlayer != null)
                    mediaPlayer.stopLive555();
            }
        };
    }

    /**
     * Returns the compass button. Autopilot selection state is kept on this button.
     */
    public ImageButton updateModeSettingsIcon() {
        return compassButton;
    }

    public void setCompassButton(ImageButton compassButton) {
        this.compassButton = compassButton;
    }

    /**
     * Connects the GL renderer to the player. The constructor sets the video size: 1920x1080
     * front-facing or 1440x1440 otherwise, with autopilot forced off in front-facing mode.
     * setSurface attaches the renderer surface to the current player, and a tap toggles
     * fullscreen.
     */
    private class LiveViewCallbacks extends PlaybackController {

        public LiveViewCallbacks() {
            if (frontFacingMode) {
                setVideoWidth(1920);
                setVideoHeight(1080);
                // Deselecting before updateAutopilotUi disables autopilot in the renderer and
                // hides its seek bar.
                FlyCameraHTTPLiveViewFragment.this.compassButton.setSelected(false);
                updateModeSettingsIcon().setVisibility(View.GONE);
            } else {
                setVideoWidth(1440);
                setVideoHeight(1440);
                updateModeSettingsIcon().setVisibility(View.VISIBLE);
            }

            updateAutopilotUi();
            if (device != null) {
                // The on-screen controller is shown only when isNonCModel() is true.
                setControllerVisible(device.isNonCModel());
            }
        }

        /**
         * Depends on mediaPlayer existing when the renderer asks for a surface. If it is null, the
         * surface is not attached.
         */
        @Override
        public void setSurface(final Surface surface, final SurfaceTexture surfaceTexture,
                      final int playerIndex) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
            updateRendererState();
        }

        /**
         * Disables the action bar animation, then toggles between fullscreen and normal bars
         * unless streaming is active. In streaming mode, rotateControls handles the bars instead.
         */
        @Override
        public void toggleControls() {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                try {
                    actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", Boolean.TYPE)
                            .invoke(actionBar, false);
                } catch (final Exception e) {
                    Log.e("VideoSource", "Animation disable failed");
                }
            }
            if (!isStreamingActive()) {
                if (!actionBarHidden) {
                    enterFullscreen(actionBar);
                } else {
                    if (actionBar != null) {
                        actionBar.show();
                    }
                    ((FlyCameraActivity) getActivity()).getStatusBar().setVisibility(View.VISIBLE);
                    ((FlyCameraActivity) getActivity()).getDownArrow().setVisibility(View.VISIBLE);
                    ((FlyCameraActivity) getActivity()).getUpArrow().setVisibility(View.GONE);
                    ((FlyCameraActivity) getActivity()).setFullscreen(false);
                    ((FlyCameraActivity) getActivity()).refreshStatus();
                    exitFullscreen();
                    actionBarHidden = false;
                }
                updateNavVisibility(actionBarHidden);
            }
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        /**
         * The camera's live stream cannot be paused.
         */
        @Override
        public void pause2() {
        }
    }

    /**
     * The compass selection enables autopilot, and the speed is the progress plus one, so progress
     * 0 drives speed 1.
     */
    private void updateRendererState() {
        if (livePanoView != null && livePanoView.getSourceRenderer() != null
                && livePanoView.getSourceRenderer().getActiveRenderer() != null) {
            livePanoView.getSourceRenderer().getActiveRenderer()
                    .setAutopilotEnabled(this.compassButton.isSelected());
            livePanoView.getSourceRenderer().getActiveRenderer()
                    .setAutopilotSpeed(this.autopilotSpeed + 1);
        }
    }

    /**
     * Pushes the autopilot state to the renderer and shows the speed bar only while autopilot is
     * on, re-attaching its listener and position.
     */
    private void updateAutopilotUi() {
        updateRendererState();
        if (this.dismissTuningDialog() != null) {
            if (this.compassButton.isSelected()) {
                this.dismissTuningDialog().setVisibility(View.VISIBLE);
                this.dismissTuningDialog().requestFocus();
                this.dismissTuningDialog().setBackground(this.getContext().getResources().getDrawable(R.drawable.speed_slider));
                this.dismissTuningDialog().setOnSeekBarChangeListener(speedChangeListener);
                this.dismissTuningDialog().setProgress(autopilotSpeed);
            } else {
                this.dismissTuningDialog().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles autopilot. When it turns on, the start time goes to the activity; when it turns off,
     * onAutopilotStopped reports the duration.
     */
    private Button.OnClickListener autopilotToggleListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            updateAutopilotUi();
            if (v.isSelected()) {
                autopilotStartTime = System.currentTimeMillis();
                if (getActivity() instanceof FlyCameraActivity) {
                    FlyCameraActivity act = (FlyCameraActivity) getActivity();
                    if (act != null) {
                        act.setAutopilotActive(true);
                        act.setAutopilotStartTime(autopilotStartTime);
                    }
                }
            } else {
                onAutopilotStopped();
            }
        }
    };

    /**
     * Duration is now minus the stored start: for example, a start at 10,000 ms and a stop at
     * 25,000 ms report 15,000 ms.
     */
    private void onAutopilotStopped() {
        long endTime = System.currentTimeMillis();
        long diff = endTime - autopilotStartTime;
        GoogleAnalyticsUtils
                .sendTiming(getContext(), "Autopilot", diff, "Autopilot duration", "Toggled in LiveView");
        if (getActivity() instanceof FlyCameraActivity) {
            FlyCameraActivity act = (FlyCameraActivity) getActivity();
            if (act != null) {
                act.setAutopilotActive(false);
                act.setAutopilotStartTime(0L);
            }
        }
    }

    /**
     * Returns the autopilot speed seek bar.
     */
    public SeekBar dismissTuningDialog() {
        return autopilotSeekBar;
    }

    public void setAutopilotSeekBar(SeekBar autopilotSeekBar) {
        this.autopilotSeekBar = autopilotSeekBar;
    }

    /**
     * Applies the speed only when the user releases the bar, not on every change.
     */
    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Log.d(TAG, "Autopilot speed: " + progress);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Example: releasing at progress 4 sends speed 5. autopilotSpeed stores 4, so
            // updateRendererState's +1 sends the same value later.
            int speed = seekBar.getProgress() + 1;
            autopilotSpeed = seekBar.getProgress();
            if (livePanoView != null && livePanoView.getSourceRenderer() != null
                    && livePanoView.getSourceRenderer().getActiveRenderer() != null) {
                livePanoView.getSourceRenderer().getActiveRenderer().setAutopilotSpeed(speed);
            }
        }
    };

    /**
     * Hides the settings button in fullscreen or while the streaming bar is visible; otherwise
     * shows it. Both inner branches show it, so isSettingsEnabled() does not change the result.
     */
    protected void updateNavVisibility(boolean navHidden) {
        if (this.getSettingsButton() != null) {
            if (navHidden
                    || liveStreamingNavBar.getVisibility() == View.VISIBLE) {
                this.getSettingsButton().setVisibility(View.INVISIBLE);
            } else {
                if (this.getActivity() != null && ((FlyCameraActivity) this.getActivity()).isSettingsEnabled()) {
                    this.getSettingsButton().setVisibility(View.VISIBLE);
                } else {
                    this.getSettingsButton().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * On API 23 and above in USB mode, binds the whole process to the activity's bound network.
     * Later HTTP and RTSP sockets then go to the camera's network.
     */
    private void bindProcessToWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (device.isUsbMode()) {
                ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (this.getActivity() != null && ((FlyCameraActivity) this.getActivity()).getBoundNetwork() != null)
                    connectivityManager.bindProcessToNetwork(
                            ((FlyCameraActivity) this.getActivity()).getBoundNetwork());
            }
        }
    }

    /**
     * Event bus event handler for FlyDeviceEvent
     *
     * @param event The FlyDeviceEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final FlyDeviceEvent event) {
        // Ignores devices that are not in station mode. A camera status update refreshes the
        // record state unless an HTTP record request is pending, which recordReceiver settles
        // instead.
        if (!event.getDevice().isStationMode()) {
            return;
        }

        switch (event.getType()) {
            case CAMERA_STATUS:
                if (!wifiRecordPending) {
                    refreshStatus();
                }
                break;
            default:
                break;
        }
    }

    public ImageButton showSettingsDialog() {
        return gpsStatusButton;
    }

    public void setGpsStatusButton(ImageButton gpsStatusButton) {
        this.gpsStatusButton = gpsStatusButton;
    }

    /**
     * Example: failures one and two retry the check; the third makes the count 3 and stops
     * retrying.
     */
    @Override
    public void onFailure() {
        progressChangeCount++;
        if (progressChangeCount < 3)
            firmwareManager.checkVersion(this.device);
    }

    @Override
    public void onUpToDate() {
    }

    /**
     * Starts the download of updateInfo. onDownloaded then asks the activity to check for an
     * upgrade.
     */
    @Override
    public void onFirmwareReady(UpdateInfo updateInfo, boolean newVersionAvailable) {
        this.firmwareManager.download(updateInfo);
    }

    @Override
    public void onDownloaded(String filePath, int targetDevice) {
        Activity act = this.getActivity();
        if (act != null && act instanceof FlyCameraActivity) {
            ((FlyCameraActivity) this.getActivity()).checkFirmwareUpgrade();
        }
    }

    @Override
    public void onProgress(int progress) {
    }

    public ImageButton dismissSettingsDialog() {
        return flipButton;
    }

    public void setFlipButton(ImageButton flipButton) {
        this.flipButton = flipButton;
    }

    /**
     * Toggles the button's selected state and asks the activity to invert the live view.
     */
    private Button.OnClickListener flipClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            if (getActivity() instanceof FlyCameraActivity) {
                ((FlyCameraActivity) getActivity()).toggleInvertLiveView();
            }
        }
    };

    /**
     * Leaves streaming layout: settings shown, streaming bar and stop button hidden.
     * configureMenuGeometry does the reverse.
     */
    @Override
    public void clearLivestreamState() {
        this.getSettingsButton().setVisibility(View.VISIBLE);
        this.liveStreamingNavBar.setVisibility(View.GONE);
        this.setStopStreamingButtonVisibility(View.GONE);
    }

    /**
     * Enters streaming layout: settings hidden, streaming bar and stop button shown.
     */
    public void configureMenuGeometry() {
        this.getSettingsButton().setVisibility(View.INVISIBLE);
        this.liveStreamingNavBar.setVisibility(View.VISIBLE);
        this.setStopStreamingButtonVisibility(View.VISIBLE);
    }

    @Override
    public void resetLivestreamUi() {
        this.showLivestreamButtons();
    }

    /**
     * Toggles streaming mode. Entering it hides the bars unconditionally and immersively, without
     * isMenuClosed or actionBarHidden, and hides the record controls. Leaving restores the bars
     * and nav. The settings button finally follows the new streaming state.
     */
    public void rotateControls() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            try {
                (actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", Boolean.TYPE)).invoke(actionBar, false);
            } catch (Exception e1) {
                Log.e(TAG, "Animation disable failed");
            }
        }
        if (!this.isStreamingActive()) {
            if (actionBar != null) {
                actionBar.hide();
            }
            ((FlyCameraActivity) getActivity()).getStatusBar().setVisibility(View.GONE);
            if (((FlyCameraActivity) this.getActivity()).getControlBar() != null) {
                ((FlyCameraActivity) this.getActivity()).getControlBar().setVisibility(View.GONE);
            }
            ((FlyCameraActivity) getActivity()).setFullscreen(true);
            if (FlyCameraActivity.isCameraListVisible()) {
                ((FlyCameraActivity) getActivity()).hideDeviceList();
            }
            this.toggleImmersiveMode();
            this.hideRecordControls();
            this.setRecordLayoutVisibility(View.VISIBLE);
            this.setStreamingActive(true);
        } else {
            if (actionBar != null) {
                actionBar.show();
            }

            ((FlyCameraActivity) getActivity()).getStatusBar().setVisibility(View.VISIBLE);
            ((FlyCameraActivity) getActivity()).getDownArrow().setVisibility(View.VISIBLE);
            ((FlyCameraActivity) getActivity()).getUpArrow().setVisibility(View.GONE);
            ((FlyCameraActivity) getActivity()).setFullscreen(false);
            ((FlyCameraActivity) getActivity()).refreshStatus();

            this.toggleImmersiveMode();
            this.showNavigationBar();
            this.setStreamingActive(false);
        }
        this.updateNavVisibility(this.isStreamingActive());
    }

    /**
     * The navigation bar of the current orientation (compass, autopilot, GPS).
     */
    public RelativeLayout getControlsLayout() {
        return navigationBarPortrait;
    }

    /**
     * The live view status overlay.
     */
    public View getInfoLayout() {
        return liveViewStatus;
    }

    public void setStopStreamingButtonVisibility(int visibility) {
        if (stopLiveStreamingButton != null) {
            stopLiveStreamingButton.setVisibility(visibility);
        }
    }

    /**
     * After a stream ends: hides the streaming status and stops its elapsed-time counter.
     */
    public void restoreStreamingViews() {
        setStreamingStatusVisibility(View.GONE);
        restoreButtonStates();
    }

    /**
     * Looks the status layout up on every call, so it works regardless of which nav bar is bound.
     */
    public void setStreamingStatusVisibility(int visibility) {
        final View liveViewTimer = rootLayout
                .findViewById(R.id.live_streaming_status_layout);

        if (liveViewTimer != null) {
            liveViewTimer.setVisibility(visibility);
        }
    }

    /**
     * Starts a fresh Timer that counts from 0 once per second, with no initial delay. Example:
     * 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
     */
    public void dismissUpgradeDialog() {
        this.elapsedTimer = new Timer();
        this.elapsedSeconds = 0;

        this.elapsedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity()
                            .runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Incremented on the UI thread so that reads and writes happen
                                    // on the same thread.
                                    elapsedSeconds++;

                                    final TextView liveViewTimer = (TextView) rootLayout
                                            .findViewById(R.id.live_streaming_time_textview);
                                    if (liveViewTimer != null) {
                                        int secs = elapsedSeconds % 60;
                                        int min = (elapsedSeconds % 3600) / 60;
                                        int hrs = elapsedSeconds / 3600;

                                        String dur = String.format("%02d:%02d:%02d", hrs, min,
                                                secs);
                                        liveViewTimer.setText(dur);
                                    }

                                }
                            });
                }
            }
        }, 0, 1000);
    }

    /**
     * After cancel the Timer cannot be scheduled again, which is why dismissUpgradeDialog always
     * creates a new one.
     */
    public void restoreButtonStates() {
        this.elapsedTimer.cancel();
    }

    /**
     * True in front-facing mode.
     */
    public boolean disableButtons() {
        return this.frontFacingMode;
    }

    /**
     * If the home device reports GPS OFF and the GPSSetting preference is not 0, it writes the
     * short 1 over BLE to the GPS characteristic of this fragment's device. The reply then updates
     * the stored GPS status and icon.
     */
    private void syncGpsStatus() {
        FlyDevice aDevice = FlyApplication.getCache(this.getContext()).getHomeDevice();

        if (aDevice != null) {
            switch (aDevice.getGpsStatus()) {
                case OFF:
                    SharedPreferences settings = this.getActivity()
                            .getSharedPreferences("GPSSetting",
                                    Context.MODE_PRIVATE);
                    // The default of 1 means a missing preference still turns GPS on.
                    int gps = settings.getInt("GPSSetting", 1);
                    if (gps == 0)
                        break;
                    BleDevice.WriteBuilder gpsTx = new BleDevice.WriteBuilder(true, GattUuids.gpsUuid);
                    gpsTx.setShort((short) 1);
                    device.getBleConnection().getBleDevice().write(gpsTx, new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                            // Maps the first element of e.data(): 0 is OFF, 1 is ON, 2 is FIXED, and
                            // any other value falls back to OFF. The GPS icon is refreshed
                            // afterwards.
                            switch (e.data()[0]) {
                                case 0:
                                    device.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                                    break;
                                case 1:
                                    device.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.ON);
                                    break;
                                case 2:
                                    device.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.FIXED);
                                    break;
                                default:
                                    device.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                                    break;
                            }
                            isLandscape();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
