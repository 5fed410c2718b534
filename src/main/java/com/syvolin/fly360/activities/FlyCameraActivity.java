/*
 * Hosts the screen for the selected camera. It keeps a sorted drop-down of cached cameras and lets
 * the fragment factory choose what fills the container. It also steers the phone's Wi-Fi toward
 * the home camera's network. onCreate and onStart register local broadcast receivers, EventBus
 * subscribers and, from Android M, a network callback that binds the process to the camera
 * network; onStop and onDestroy undo them in the same split. Most state changes end in
 * scheduleStatusRefresh, which debounces a fragment swap on uiHandler. The class also sends HTTP
 * requests for info, preferences, GPS, time and activation, prompts for firmware and passwords,
 * and starts and stops Facebook and YouTube live streams whose service messages arrive in
 * handleMessage.
 */
package com.syvolin.fly360.activities;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UpdateInfo;
import com.syvolin.fly360.adapters.CameraDropDownAdapter;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.ble.FlyBleEvent;
import com.syvolin.fly360.entities.StringEntity;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.fragments.BlankFragment;
import com.syvolin.fly360.fragments.BleLiveViewFragment;
import com.syvolin.fly360.fragments.CameraDisabledFragment;
import com.syvolin.fly360.fragments.CameraFragmentFactory;
import com.syvolin.fly360.fragments.FlyCameraHTTPLiveViewFragment;
import com.syvolin.fly360.fragments.FlyCameraMediaListFragment;
import com.syvolin.fly360.fragments.FlyLiveViewFragment;
import com.syvolin.fly360.http.DeviceInfoRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlySetPrefRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.PreferencesRequest;
import com.syvolin.fly360.http.UtcTimestampRequest;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.settings.GpsStatusRequest;
import com.syvolin.fly360.livestreaming.FacebookLiveHelper;
import com.syvolin.fly360.livestreaming.LiveStreamingUtils;
import com.syvolin.fly360.livestreaming.RtmpStreamerConnection;
import com.syvolin.fly360.livestreaming.StreamerSessionConnection;
import com.syvolin.fly360.livestreaming.YoutubeLiveApi;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.presenters.MediaListPresenter;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.utils.EstablishConnectionTask;
import com.syvolin.fly360.utils.FirmwareCheckScheduler;
import com.syvolin.fly360.utils.FirmwareManager;
import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.fly360.utils.MaxLengthWatcher;
import com.syvolin.fly360.utils.VersionComparator;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.modelRenderers.GLLinearLayout;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Container activity for the currently connected Fly and the corresponding Fly
 * fragment.
 *
 */
public class FlyCameraActivity extends CameraStatusBanner implements Handler.Callback, FlyLiveViewFragment.OnBrowserItemSelectedListener {

    private static final String LOG_TAG = "FlyCameraActivity";
    private WifiManager mWifiManager;
    /**
     * Sorted copy of the cache's devices that is handed to the drop-down adapter in onStart.
     * refreshDeviceList edits this same list in place rather than replacing it, so the reference
     * given to the adapter stays the one being changed.
     */
    private List<FlyDevice> mFlyDevices;
    private CameraDropDownAdapter mCameraDropDownAdapter;
    private Context mAppContext;
    private Toolbar mToolbar;
    private ImageButton backButton;

    /**
     * Read under the activity lock by the Wi-Fi enabled and disabled receivers so that each acts
     * only when the recorded state actually changes.
     */
    public synchronized int getWifiState() {
        return mWifiState;
    }

    public synchronized void setWifiState(int WifiState) {
        this.mWifiState = WifiState;
    }

    /**
     * Indicates whether the camera drop-down is currently shown.
     */
    private static boolean cameraListVisible = false;

    private TextView mTitleView;

    private ImageView mPowerImageView;

    private ImageView mBatteryImageView;

    private ImageView mDownArrowView;

    private ImageView mUpArrowView;

    private ListView mCameraListView;
    /**
     * SSID as last taken from FlyMainActivity.getCurrentNetwork, still wrapped in quotes;
     * networkChangedReceiver strips the first and last characters before comparing with a camera
     * name. It is cleared whenever Wi-Fi is disabled or the camera status drops, so the next
     * network change is treated as new.
     */
    private String mConnectedSsid = null;
    /**
     * Wi-Fi state as last recorded here: 0 before any check, 1 once Wi-Fi was seen enabled
     * (handleWifiConnected or the enabled receiver), 2 once it was seen disabled. Example: an
     * enable broadcast while already 1 is ignored, while one after a 2 forces a reconnect.
     */
    private int mWifiState = 0;

    private RelativeLayout mStatusBar = null;

    private TextView mStatusText = null;

    private ProgressBar mProgressBar = null;

    private TextView mMemoryUsageView = null;

    private ImageButton mStreamButton = null;

    /**
     * Selected camera status.
     */
    private int mCameraStatus = -1;

    /**
     * Camera storage in use as reported by the camera.
     */
    private double mStorageInUse = -1;

    /**
     * Camera storage capacity as reported by the camera.
     */
    private double mStorageCapacity = -1;

    private boolean pendingPermissionFlag = false;

    /**
     * Guards supplicantStateReceiver so it is registered at most once by wifiRetryTask and
     * unregistered in onStop only when it was registered; unregistering a receiver that was never
     * registered would throw.
     */
    private boolean receiverRegistered = false;

    /**
     * True from the moment showPasswordDialog claims the prompt until one of its close paths
     * clears it. While set, reconnectToDevice and wifiRetryTask return early, the fragment refresh
     * leaves the live view's auth state alone, and the supplicant receiver does not open a second
     * prompt.
     */
    private boolean passwordDialogShowing = false;

    /**
     * Last connected flag delivered by a Wi-Fi NETWORK_STATE_CHANGED broadcast; isWifiConnected
     * starts from it and only the active network info or the process binding can raise the answer
     * to true.
     */
    private boolean wifiConnected = false;

    /**
     * Paired flag of the home device at the time its preferences were read; stored with the
     * per-camera record in prefRequestDoneReceiver.
     */
    private boolean deviceActivated = false;

    /**
     * Makes setCameraTime send the clock at most once per activity instance; it flips only after a
     * time request has been handed to HttpManager, so rejected calls can try again later.
     */
    private boolean timeSetDone = false;

    /**
     * Set first thing in onDestroy so scheduleStatusRefresh posts nothing more and a refresh that
     * is already queued skips its fragment transaction.
     */
    private boolean destroyed = false;

    /**
     * Carries the toolbar's shown or hidden state across orientation changes; each toolbar setup
     * method hides the outgoing toolbar and shows the incoming one only while this is true.
     */
    private boolean toolbarVisible = true;

    /**
     * True between onStart and onStop; scheduleWifiRetry posts only while it is set, so no Wi-Fi
     * connect attempt starts for a stopped screen.
     */
    private boolean started = false;

    /**
     * Inflated once in setupViews; onStart removes it before adding it so repeated starts never
     * stack two footers on the list.
     */
    private View footerView = null;

    /**
     * Lets onStop unregister networkCallback only after registerNetworkCallback registered it,
     * since unregistering an unknown callback throws.
     */
    private boolean networkCallbackRegistered = false;

    /**
     * Makes finishOnCameraUnavailable call finish only once even if several unavailable signals
     * arrive before the activity goes away.
     */
    private boolean finishRequested = false;

    /**
     * Built in onCreate on Android M and later and left null below; registered in onStart and
     * unregistered in onStop.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    GLLinearLayout modelLayout = null;

    /**
     * Timestamp of last camera seen event, prevents excessive UI update.
     */
    private long lastCameraSeenTime;
    String pendingSsid = "";
    /**
     * Created in onCreate on the main thread with this activity as its callback, so messages that
     * the streaming connections post land in handleMessage on the main thread.
     */
    private Handler liveStreamHandler;
    /**
     * Set when the record-audio permission is granted; onPostResume consumes it and runs the
     * Facebook stream toggle once the activity is resumed, not inside the permission callback.
     */
    private boolean pendingLiveStreamStart;
    boolean liveStreamEnabled = false;
    long lastLiveStreamTime = 0;
    /**
     * Shared progress dialog for the streaming and login flows; handleMessage and onActivityResult
     * dismiss it when a step finishes or fails.
     */
    ProgressDialog progressDialog;
    /**
     * Created in toggleYoutubeLiveStream before an account is known; the account-picker result in
     * onActivityResult sets the chosen account on it, so that result must follow a toggle that
     * created it.
     */
    GoogleAccountCredential googleCredential;
    private String googleAccountName;
    // Live streaming
    private static StreamerSessionConnection liveStreamService;
    /**
     * Static, like liveStreamService, so a stream connection is shared by all instances of this
     * activity; onDestroy releases whichever of the two exists.
     */
    private static RtmpStreamerConnection liveStreamController;
    // Facebook Live Streaming helpers
    private static boolean autopilotActive = false;
    /**
     * Together with autopilotActive: whoever ends autopilot (stop, back, gallery, either stream
     * toggle) sends now minus this start time as an analytics timing, then clears the flag.
     * Example: started at 5000 ms and ended at 65000 ms gives a 60000 ms timing.
     */
    private static long autopilotStartTime = 0;
    private static long liveStreamStartTime = 0;
    /**
     * Live stream options are static and public so other screens can set them before a stream
     * starts; resolution, bitrate, privacy, orientation, title, description and page go into the
     * connection constructors and the analytics events.
     */
    public static int liveStreamResolution = 720;
    public static int liveStreamBitrate = 0;
    public static LiveStreamingUtils.Privacy liveStreamPrivacy = LiveStreamingUtils.Privacy.FRIENDS;
    public static LiveStreamingUtils.Privacy publicPrivacy = LiveStreamingUtils.Privacy.PUBLIC;
    public static LiveStreamingUtils.Orientation liveStreamOrientation = LiveStreamingUtils.Orientation.UP;
    public static String liveStreamTitle = "";
    public static String liveStreamDescription = "";
    public static String facebookPageId = null;
    public static String facebookPageName = null;
    /**
     * Network the callback bound the process to; bindToFlyNetwork rebinds to it before each HTTP
     * request whenever the process binding has moved elsewhere.
     */
    private Network boundNetwork = null;
    ImageButton overlayButton = null;
    /**
     * Stops a second login activity from launching in station mode while one is already running;
     * every login result in onActivityResult clears it.
     */
    private boolean facebookLoginPending = false;
    /**
     * Platform of the stream being run; each toggle sets it when starting, and stopLiveStream uses
     * it to choose which toggle to call.
     */
    private StreamingPlatform streamingPlatform = StreamingPlatform.FACEBOOK;
    /**
     * Alternates between 0 and 1 on each toggleInvertLiveView call.
     */
    private int liveViewInverted = 0;
    /**
     * Whether a YouTube stream is on; flipped by toggleYoutubeLiveStream and flipped back by the
     * error messages 10 and 11 in handleMessage.
     */
    private boolean youtubeStreamingActive = false;
    /**
     * Set once the Facebook service reports message 563 and cleared when the stream is stopped;
     * while set, onPause and onResume pause and resume the controller and back press stops the
     * stream.
     */
    private boolean facebookStreamingActive = false;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView settingsIcon;

    /**
     * Read by the title click to choose between showing and hiding the drop-down, and by onPause
     * to close it.
     */
    public synchronized static boolean isCameraListVisible() {
        return cameraListVisible;
    }

    /**
     * Stores the device's Wi-Fi connected flag in pendingPermissionFlag; onResume and
     * connectToDevice call it with device.isWifiConnected().
     */
    public synchronized void setTimerRunning(boolean flag) {
        this.pendingPermissionFlag = flag;
    }

    /**
     * Adapter built in each onStart over mFlyDevices; refreshDeviceList and the camera-seen events
     * call notifyDataSetChanged on it.
     */
    public synchronized CameraDropDownAdapter getDeviceAdapter() {
        return mCameraDropDownAdapter;
    }

    public synchronized void setDeviceAdapter(CameraDropDownAdapter adapter) {
        this.mCameraDropDownAdapter = adapter;
    }

    /**
     * Access to mConnectedSsid goes through the activity lock because receivers and Wi-Fi
     * callbacks update it.
     */
    public synchronized String getConnectedSsid() {
        return mConnectedSsid;
    }

    public synchronized void setConnectedSsid(String ssid) {
        this.mConnectedSsid = ssid;
    }

    /**
     * Instance-level setter for the static flag; showDeviceList sets it true and hideDeviceList
     * false.
     */
    public synchronized void setCameraListVisible(boolean visible) {
        cameraListVisible = visible;
    }

    public synchronized RelativeLayout getStatusBar() {
        return mStatusBar;
    }

    public synchronized Context getAppContext() {
        return mAppContext;
    }

    public synchronized void setAppContext(Context context) {
        this.mAppContext = context;
    }

    public synchronized List<FlyDevice> getDevices() {
        return mFlyDevices;
    }

    public synchronized void setDevices(List<FlyDevice> devices) {
        this.mFlyDevices = devices;
    }

    /**
     * Refreshed from the system service at the start of handleWifiConnected and reconnectToDevice,
     * so the stored reference is the last one those methods fetched.
     */
    public synchronized WifiManager getWifiManager() {
        return mWifiManager;
    }

    public synchronized void setWifiManager(WifiManager wifiManager) {
        this.mWifiManager = wifiManager;
    }

    public synchronized ImageView getDownArrow() {
        return mDownArrowView;
    }

    public synchronized ImageView getUpArrow() {
        return mUpArrowView;
    }

    /**
     * Status code last applied to the UI; refreshCameraStatus compares the home device's current
     * code with it to act only on a change.
     */
    public synchronized int getCameraStatus() {
        return mCameraStatus;
    }

    public synchronized void setCameraStatus(int mCameraStatus) {
        this.mCameraStatus = mCameraStatus;
    }

    /**
     * This activity, stored in onCreate; anonymous receivers, runnables and the network callback
     * use it to reach the device cache, preferences and dialogs.
     */
    private Context activityContext;

    public synchronized Context getActivityContext() {
        return activityContext;
    }

    public synchronized void setActivityContext(Context context) {
        this.activityContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // Setup the ui view.
        setContentView(R.layout.activity_fly_camera);
        // Both contexts are stored before anything else runs, since views, receivers and callbacks
        // set up below read them.
        setAppContext(getApplicationContext());
        setActivityContext(this);

        // Typeface on root element.
        final ViewGroup rootView = (ViewGroup) findViewById(R.id.root_view);
        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(getAppContext()));
        }

        /*
         * First we ensure the entire Android device supports BLE.
         */
        if (!getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getAppContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        /*
         * Null-check the Bluetooth adapter in case the device reports none.
         */
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getAppContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        GoogleAnalyticsUtils.sendScreenView(this, "Camera");

        // Seeds the last-seen SSID so a first networkChanged broadcast repeating the current
        // network is treated as no change.
        setConnectedSsid(FlyMainActivity.getCurrentNetwork());
        // EventBus
        EventBus.getDefault().register(this);

        // Register local broadcast receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(infoRequestFailedReceiver, new IntentFilter("BROADCAST_INFO_REQUEST_FAILED_ACTION"));
        // These receivers, with the ones just above and below, stay registered from create to
        // destroy, unlike the three registered in onStart, so HTTP results and Wi-Fi on or off
        // changes still reach the activity while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(infoRequestFinishedReceiver, new IntentFilter("BROADCAST_INFO_NETWORK_REQUEST_FINISHED_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(prefRequestDoneReceiver, new IntentFilter("BROADCAST_PREF_REQUEST_DONE_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(httpStatusReceiver, new IntentFilter("FLY_HTTP_STATUS_CHANGED_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsStatusReceiver, new IntentFilter("FLY_HTTP_GPS_STATUS_CHANGED_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiEnabledReceiver, new IntentFilter("WIFI_NETWORK_ENABLED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiDisabledReceiver, new IntentFilter("WIFI_NETWORK_DISABLED"));
        // Give the views a crack at the fresh inflater layout.
        setupViews();
        // The callback object must exist before onStart registers it.
        createNetworkCallback();

        // Get references to manage fragment & transactions between.

        FragmentManager fragmentManager = getSupportFragmentManager();

        // On a fresh start the factory picks the first fragment from the current state. After
        // recreation the restored fragment is kept, except the gallery, which is popped because
        // the presenter openBrowser creates for it is not part of the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = CameraFragmentFactory.createFragment(this);
            String tag = fragment.getClass().getSimpleName();
            transaction.setCustomAnimations(R.anim.fly_fade_in, R.anim.fly_fade_out);
            transaction.replace(R.id.fragmentContainer, fragment, tag);
            Log.d(LOG_TAG, "Adding fragment: " + fragment);
            transaction.commit();
        } else {
            // Get currently loaded fragment.
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

            if (currentFragment != null && currentFragment instanceof FlyCameraMediaListFragment) {
                // The media list is still on the stack after recreation, drop its controller
                mediaListController = null;

                // Pops the back stack entry openBrowser added for the gallery, leaving the live
                // view that was below it.
                fragmentManager.popBackStackImmediate();
            }
        }

        // Restore the record of downloaded content files.
        importDownloadedFiles();

        // Configure progress dialog.
        progressDialog = new ProgressDialog(this);
        // Touches outside do not close the shared progress dialog; only the code paths that finish
        // a streaming or login step dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);

        // Init the Facebook sdk
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        // Create handler for showing messages from streamer activity
        liveStreamHandler = new Handler((Handler.Callback) this);
    }

    /**
     * Binds the status bar, title, arrows and add-camera footer, then installs the toolbar for the
     * current orientation. It must run after setContentView, and before onStart uses the footer
     * and the status bar.
     */
    private void setupViews() {

        // Acquire the view ids for later reference.
        mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);

        // Inflate the dropdown footer view.
        footerView = getLayoutInflater().inflate(R.layout.activity_fly_camera_drop_down_list_footer, null);

        //Font correction
        RelativeLayout footerRoot = (RelativeLayout) footerView.findViewById(R.id.camera_footer_root_view);
        if (footerRoot != null) {
            ViewUtils.applyTypeface(footerRoot, FlyApplication.getTypeface(getAppContext()));
        }
        // Attach click listener to the add camera section within the drop
        // down list.
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The footer opens the setup wizard with its setup flag set, to add another
                // camera.
                Intent setUpWizard = new Intent(activityContext, FlyFirstRunCameraSetUpActivity.class);
                setUpWizard.putExtra("RUN_SETUP_EXTRA", true);
                startActivity(setUpWizard);
            }
        });

        // Grab the title view
        mTitleView = (TextView) findViewById(R.id.camera_title);
        // Tapping the title toggles the list, while each arrow only shows or only hides it.
        mTitleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isCameraListVisible()) {
                    hideDeviceList();
                } else {
                    showDeviceList();
                }
            }
        });

        // Grab the down arrow view and set click listener to show the list.
        mDownArrowView = (ImageView) findViewById(R.id.camera_down_arrow);
        mDownArrowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDeviceList();
            }
        });

        // Grab the up arrow view and set click listener to hide the list.
        mUpArrowView = (ImageView) findViewById(R.id.camera_up_arrow);
        mUpArrowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideDeviceList();
            }
        });

        // Grab the status views.
        mBatteryImageView = (ImageView) findViewById(R.id.battery_percentage_image_view);
        mMemoryUsageView = (TextView) findViewById(R.id.memoryUsage);
        mPowerImageView = (ImageView) findViewById(R.id.fly_power_image);

        // Both orientation layouts contain a toolbar; only the one matching the current
        // orientation becomes the action bar.
        if (isLandscape()) {
            setupLandscapeToolbar();
        } else {
            setupPortraitToolbar();
        }
    }

    private boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Refresh and bind GUI behavior.
     *
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Registers what lives only while the screen is visible, rebuilds the sorted device list
        // and its adapter, sets the title from the home device, and asks for Bluetooth when
        // location is allowed but BLE is off.
        Log.i(LOG_TAG, "onStart");
        super.onStart();

        // Must be true before anything below can schedule a Wi-Fi retry, since scheduleWifiRetry
        // checks it.
        started = true;
        // Register for asynchronous callback updates.
        EventBus.getDefault().register(bleListener);

        IntentFilter f = new IntentFilter();
        f.addAction("BROADCAST_DISK_STATUS_FINISHED_ACTION");
        f.addAction("BROADCAST_STATUS_FINISHED_ACTION");

        // The list-changed, network-changed and authentication-error receivers are registered here
        // and unregistered in onStop.
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(flyListChangedReceiver, new IntentFilter("flyListChanged"));
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(networkChangedReceiver, new IntentFilter("networkChanged"));
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(authErrorReceiver, new IntentFilter("FLY_AUTHENTICATION_ERROR_ACTION"));

        registerNetworkCallback();

        // Copies before sorting so the cache's own list order is left untouched.
        List<FlyDevice> deviceList = new ArrayList<>(FlyApplication.getCache(this).getDevices());
        Collections.sort(deviceList);
        setDevices(deviceList);
        Log.i(LOG_TAG, "Starting with: " + getDevices().size());
        // Broadcast this info so the camera knows which one to switch to
        // automatically
        if (getDevices().size() > 0) {
            synchronized (getDevices()) {
                for (FlyDevice device : getDevices()) {
                    if (device.isUsbMode()) {
                        FlyDeviceManager.broadcastHttpChannel(getAppContext(), device);
                    }
                }
            }
        }

        // The title shows the home camera's name, or the generic upper-case camera label when
        // there is none.
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();

        if (device != null) {
            setTitleText(device.getName());
        } else {
            setTitleText(getString(R.string.camera).toUpperCase());
        }
        // Setup list view.
        mCameraListView = (ListView) findViewById(R.id.fly_camera_list_view);
        // A new adapter over the current list on every start.
        setDeviceAdapter(new CameraDropDownAdapter(getAppContext(), getDevices()));
        // addFooterView would add a second copy on the next start, so the footer is removed first.
        mCameraListView.removeFooterView(footerView);
        mCameraListView.addFooterView(footerView);
        mCameraListView.setAdapter(getDeviceAdapter());
        // Choosing a camera shows a blank fragment and then connects; the refresh that connecting
        // schedules replaces the blank fragment with whatever the factory picks.
        mCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Get the selected device.

                setTitleText(getDevices().get(position).getName());

                // Update the arrows and status.
                mStatusBar.setVisibility(View.VISIBLE);
                FlyCameraActivity.this.hideDeviceList();

                // Reset the fragment to show a blank screen.
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Pops any gallery entry first so the blank fragment replaces the live content in
                // the container.
                fragmentManager.popBackStackImmediate();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                Fragment fragment = new BlankFragment();
                String tag = fragment.getClass().getSimpleName();
                transaction.replace(R.id.fragmentContainer, fragment, tag);
                Log.d(LOG_TAG, "Adding fragment: " + fragment);
                transaction.commit();

                // connectToDevice makes the chosen camera the home device and starts reconnecting,
                // which schedules the refresh.
                connectToDevice(getDevices().get(position));
                invalidateOptionsMenu();
            }
        });

        invalidateOptionsMenu();
        // checkLocationPermission shows a dialog or asks for the permission and returns false when
        // it cannot go on; the permission result (request 2) then repeats the Bluetooth check.
        if (checkLocationPermission() && BleManager.get(getApplicationContext()).is(BleManagerState.OFF)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        // Hook for subclasses, called once the list and adapter are in place.
        onListReady();
        Log.i(LOG_TAG, "onStart done");
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");

        super.onResume();
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        Log.i(LOG_TAG, "onResume, homeDevice=" + device);
        // The home device reference was taken before resetDevices is called on the cache.
        FlyApplication.getCache(this).resetDevices();
        // With a home camera, the status bar, LED and battery reflect it, Wi-Fi is checked against
        // its SSID and its preferences are requested; without one the generic title shows and the
        // status bar is removed from the layout.
        if (device != null) {
            setCameraStatus(device.getStatusCode());
            setTimerRunning(device.isWifiConnected());
            mStatusBar.setVisibility(View.VISIBLE);
            updateDeviceStatus(device);

            handleWifiConnected(device);

            String flyDeviceId = device.getMacAddress();
            Log.i(LOG_TAG, "Fly device id is: " + flyDeviceId);
            requestFlyPreferences(flyDeviceId);
        } else {
            setTitleText(getString(R.string.camera).toUpperCase());
            // Hide the status bar
            mStatusBar.setVisibility(View.GONE);
        }

        // No fragment refresh while the media list is visible.
        if (!isMediaListVisible()) {
            // A refresh would replace the gallery with the live fragment, so it is skipped while
            // the gallery is visible.
            scheduleStatusRefresh();
        }

        // onPause calls FlyMainActivity.saveNetworkState, so this handles changes recorded while
        // the screen was away.
        if (FlyMainActivity.hasNetworkStateChanged() && FlyMainActivity.isWifiDisabled()) {
            // handleWifiState reclassifies the network and broadcasts a disable when needed, which
            // wifiDisabledReceiver turns into a disconnect of the home camera.
            handleWifiState();
            Toast.makeText(getAppContext(), R.string.wifi_disabled, Toast.LENGTH_SHORT).show();
        }

        // Runs on every resume; FirmwareCheckScheduler limits how often the optional prompt can
        // appear, while a required update prompts each time.
        checkFirmwareUpgrade();
        updateSettingsIcon();
        // An active Facebook stream is paused in onPause and resumed here.
        if (facebookStreamingActive) {
            liveStreamController.resume();
        }

        Log.d(LOG_TAG, "onResume done");
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause");
        super.onPause();
        // Closing the list also stops the BLE scan that showDeviceList started.
        if (isCameraListVisible()) {
            FlyCameraActivity.this.hideDeviceList();
        }
        if (facebookStreamingActive) {
            liveStreamController.pause();
        }
        // Saved so onResume can tell whether the network changed while the screen was away.
        FlyMainActivity.saveNetworkState();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop");
        super.onStop();

        // From here on scheduleWifiRetry posts nothing.
        started = false;
        // Deregister async callback updates.
        EventBus.getDefault().unregister(bleListener);

        // Stop autopilot and log its duration if active
        if (autopilotActive) {
            // Leaving the screen ends autopilot; its duration goes to analytics before the static
            // flag is cleared below.
            long autopilotDuration = System.currentTimeMillis() - autopilotStartTime;
            GoogleAnalyticsUtils.sendTiming(activityContext, "Autopilot", autopilotDuration, "Autopilot duration", "Actionbar back pressed");
        }
        autopilotActive = false;

        if (networkChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(networkChangedReceiver);
        }

        if (flyListChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(flyListChangedReceiver);
        }

        if (authErrorReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(authErrorReceiver);
        }

        // Cancel any pending tasks
        uiHandler.removeCallbacks(wifiRetryTask);
        // Both delayed tasks are dropped so neither touches a stopped screen; fragmentRefreshTask
        // is removed in onSaveInstanceState and onDestroy instead.
        uiHandler.removeCallbacks(passwordPromptTask);

        // Unregisters the supplicant receiver that wifiRetryTask registers on demand.
        unregisterWifiReceiver();

        // The callback is registered only on M and later, and unregistered only if
        // registerNetworkCallback ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (networkCallbackRegistered) {
                cm.unregisterNetworkCallback(networkCallback);
                networkCallbackRegistered = false;
            }
        }
        // Hook for subclasses, called last in onStop.
        onStopCleanup();
    }

    @Override
    public void onDestroy() {
        // Set before anything else so refreshes posted by late callbacks do nothing.
        destroyed = true;
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Drops a pending fragment swap so it cannot run against a destroyed fragment manager.
        uiHandler.removeCallbacks(fragmentRefreshTask);
        // Stop receiving messages.
        EventBus.getDefault().unregister(this);

        // Cleanup the register local broadcasts.
        if (infoRequestFailedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(infoRequestFailedReceiver);
        }

        if (infoRequestFinishedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(infoRequestFinishedReceiver);
        }

        if (wifiEnabledReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiEnabledReceiver);
        }

        if (wifiDisabledReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiDisabledReceiver);
        }

        if (httpStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(httpStatusReceiver);
        }

        if (gpsStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsStatusReceiver);
        }

        // This receiver is a final field registered unconditionally in onCreate, so it is
        // unregistered without a null check.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(prefRequestDoneReceiver);

        // Clears the process-wide binding so later traffic from this process uses the default
        // network again, and resets the flag that onAvailable, wifiRetryTask and isWifiConnected
        // read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
            boundToFlyNetwork = false;
        }
        // Stream connections are static; releasing them here ends any stream when the activity
        // goes away.
        if (liveStreamService != null) {
            liveStreamService.release();
        }
        if (liveStreamController != null) {
            liveStreamController.release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No fragment swap stays queued once state has been saved.
        uiHandler.removeCallbacks(fragmentRefreshTask);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setBackgroundDrawableResource(R.drawable.fly_background_facets);

        // Records the visibility of the outgoing toolbar so the incoming one matches it.
        toolbarVisible = mToolbar.getVisibility() != View.GONE;

        // Detect if system ui hidden
        final int flags = getWindow().getDecorView().getSystemUiVisibility();
        // True only when the immersive bit is already set: or-ing it in leaves the flags
        // unchanged. Example: with only FULLSCREEN set, the or adds the bit and the comparison
        // fails.
        boolean immersive = ((flags | View.SYSTEM_UI_FLAG_IMMERSIVE) == flags);

        // Landscape goes full screen with hidden navigation unless it is already immersive;
        // portrait brings the system bars back only while the toolbar is shown.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            if (!immersive) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            }
            setupLandscapeToolbar();
        } else {
            // Portrait
            if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            setupPortraitToolbar();
        }
    }

    /**
     * Hides the toolbar in use, takes the portrait toolbar from the layout, shows it if
     * toolbarVisible, makes it the action bar without a title and with the back arrow, and rebinds
     * this layout's settings icon and back button.
     */
    private void setupPortraitToolbar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
        mToolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (mToolbar != null && toolbarVisible) {
            mToolbar.setVisibility(View.VISIBLE);
        }
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.fly_arrow_back);
        }
        settingsIcon = (ImageView) findViewById(R.id.action_fly_camera_settings_toolbar_icon);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                // With no home camera a tap only dims the icon.
                if (device != null) {
                    FlyCameraSettingsActivity.launch(FlyCameraActivity.this, device.getMacAddress());
                } else {
                    updateSettingsIconAlpha(false);
                }
            }
        });
        backButton = (ImageButton) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        if ("base".equalsIgnoreCase("whitelabeled")) {
            findViewById(R.id.fly_logo).setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as the portrait setup but with the landscape views; it also closes the drop-down
     * without its animation.
     */
    private void setupLandscapeToolbar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
        mToolbar = (Toolbar) findViewById(R.id.land_fly_camera_toolbar);
        if (mToolbar != null && toolbarVisible) {
            mToolbar.setVisibility(View.VISIBLE);
        }
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.fly_arrow_back);
        }

        settingsIcon = (ImageView) findViewById(R.id.land_action_fly_camera_settings_toolbar_icon);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                if (device != null) {
                    FlyCameraSettingsActivity.launch(FlyCameraActivity.this, device.getMacAddress());
                } else {
                    updateSettingsIconAlpha(false);
                }
            }
        });

        backButton = (ImageButton) findViewById(R.id.land_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        hideDeviceListAnimated();
        if ("base".equalsIgnoreCase("whitelabeled")) {
            findViewById(R.id.land_fly_logo).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the list with layout transitions removed for that one change, then installs a fresh
     * LayoutTransition so later shows and hides animate again.
     */
    private void hideDeviceListAnimated() {
        if (mCameraListView != null && mCameraListView.getVisibility() == View.VISIBLE) {
            mCameraListView.setLayoutTransition(null);
            hideDeviceList();
            mCameraListView.setLayoutTransition(new LayoutTransition());
        }
    }

    /**
     * Dims the icon when there is no home camera or its status code is 4, 5 or 6, and shows it
     * fully otherwise; isSettingsEnabled reads the resulting alpha back.
     */
    public void updateSettingsIcon() {
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        if (device == null) {
            updateSettingsIconAlpha(false);
        } else {
            if (
                    device.getStatusCode() == 4 ||
                            device.getStatusCode() == 6 ||
                            device.getStatusCode() == 5
                    ) {
                updateSettingsIconAlpha(false);
            } else {
                updateSettingsIconAlpha(true);
            }
        }
    }

    /**
     * Schedules the password notice 10 seconds out, once per camera: only if the camera's prompted
     * flag is unset and the password stored under its name still equals the lookup's default. The
     * caller must have a home device, since it is used without a check.
     */
    private void promptPasswordIfNeeded() {
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        String deviceId = device.getMacAddress();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("camera_info_pref", Context.MODE_PRIVATE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
        String userPass = sp.getString("cameraPW_" + device.getName(), "00000000");
        if (!settings.getBoolean(deviceId + "-pass_prompted", false) && userPass.equals("00000000")) {
            uiHandler.postDelayed(passwordPromptTask, 10000L);
        }
    }

    /**
     * Marks the camera as prompted before building the dialog, so even when the activity is
     * finishing and nothing is shown, the notice is not scheduled for that camera again.
     */
    private final Runnable passwordPromptTask = new Runnable() {
        @Override
        public void run() {
            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            String deviceId = device.getMacAddress();

            SharedPreferences settings = getApplicationContext().getSharedPreferences("camera_info_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(deviceId + "-pass_prompted", true);
            editor.commit();


            ContextThemeWrapper themedContext = new ContextThemeWrapper(activityContext, R.style.CustomFontTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext, R.style.Theme_360fly_AlertDialogStyle);
            builder.setTitle(getString(R.string.show_password_title));
            builder.setMessage(getString(R.string.password_change_message));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // No dialog is shown into a finishing activity.
            if (!isFinishing()) {
                builder.create().show();
            }
            // Removes any further copy of this task still queued.
            uiHandler.removeCallbacks(FlyCameraActivity.this.passwordPromptTask);
        }
    };

    /**
     * The camera toolbar of the current orientation (title, settings, back); the live view hides
     * it in full screen.
     */
    public Toolbar getControlBar() {
        return mToolbar;
    }

    /**
     * Recorded so the toolbar of the other orientation keeps the same hidden or shown state.
     */
    public void setFullscreen(boolean fullscreen) {
        toolbarVisible = !fullscreen;
    }

    /**
     * True while the settings icon is shown enabled (a home camera that is not busy).
     */
    public boolean isSettingsEnabled() {
        return settingsIcon != null && settingsIcon.getAlpha() == 1.0f;
    }

    /**
     * Alpha 1.0 is the enabled look and 0.5 the disabled one; isSettingsEnabled tests for exactly
     * 1.0.
     */
    private void updateSettingsIconAlpha(boolean activeAndEnabled) {
        if (activeAndEnabled) {
            if (settingsIcon != null) settingsIcon.setAlpha(1.0f);
        } else {
            if (settingsIcon != null) settingsIcon.setAlpha(0.5f);
        }
    }

    /**
     * Registered on EventBus between onStart and onStop, or by the location permission result, so
     * Bluetooth power events are handled only while the screen is in use.
     */
    private FlyCameraActivity.BleEventListener bleListener = new FlyCameraActivity.BleEventListener();

    public class BleEventListener {

        /**
         * When Bluetooth turns off the user is asked to turn it back on; in both directions a
         * refresh follows so the shown fragment follows the new state.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(FlyBleEvent e) {
            switch (e.getType()) {
                case BLE_TURNED_OFF:
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    scheduleStatusRefresh();
                    break;
                case BLE_TURNED_ON:
                    scheduleStatusRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request 2 is the coarse location request from checkLocationPermission and 3 is the
        // record-audio request from startLiveStreamWithAudioPermission; other codes, such as the
        // accounts request from the YouTube toggle, fall to the default and are ignored.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (!EventBus.getDefault().isRegistered(bleListener)) {
                        // The listener may already be registered by onStart, and EventBus throws
                        // when the same subscriber registers twice.
                        EventBus.getDefault().register(bleListener);
                    }
                    if (BleManager.get(getApplicationContext()).is(BleManagerState.OFF)) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    } else {
                        // Start scanning for BLE devices
                        FlyApplication.getBleManager(this).startScan(3000, /*repeat*/false, /*initialSetup*/false);
                    }
                }
                break;

            case 3:
                // A grant only sets the pending flag; onPostResume starts the stream after this
                // result has been delivered and the activity is resumed again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    pendingLiveStreamStart = true;
                } else {
                    DialogUtils.showMessageDialog(this, "Could not create live stream", "Record audio permission is required to start a live stream");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update the displayed title text and present it to the user.
     *
     * @param text the text to be shown in-line as the title of this activity.
     */
    public synchronized void setTitleText(String text) {
        mTitleView.setText(text);
    }

    /**
     * Updates the selected Fly according to the phone's current Wi-Fi state.
     */

    private synchronized void handleWifiConnected(FlyDevice d) {
        // Reads the phone's Wi-Fi. When disabled it records state 2 and clears the home camera's
        // channel. When enabled and on a quoted SSID, a station-mode camera restarts discovery; a
        // matching SSID keeps or resets the HTTP channel by the camera's own Wi-Fi flag; any other
        // SSID retries or reconnects. Without a usable SSID it reconnects.
        setWifiManager((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        boolean wIPHoneConnected = isWifiConnected();
        // The passed device is used on the enabled path; the disabled path reloads the home device
        // from the cache instead.
        FlyDevice device = d;

        // Check if Wi-Fi is enabled, if it is, enable the fly
        if (getWifiManager().isWifiEnabled()) {
            setWifiState(1);
            // Next, check if phone is connected to Wi-Fi or not
            WifiInfo connectionInfo = getWifiManager().getConnectionInfo();

            if (connectionInfo != null) {
                String ssid = connectionInfo.getSSID();
                Log.d(LOG_TAG, "Connected to wifi network: " + ssid + " " + wIPHoneConnected);
                // The SSID is used only when the phone is connected and the framework returned it
                // in quotes; the quotes are stripped to compare with the camera name, for example
                // a quoted CAM1 becomes CAM1.
                if ((wIPHoneConnected) && !(ssid == null) && !ssid.isEmpty() && ssid.startsWith("\"")) {
                    String currentName = ssid.substring(1, ssid.length() - 1);
                    // In station mode the camera is reached through discovery instead of by SSID,
                    // so its stored addresses are cleared and discovery restarted before the
                    // refresh and requests.
                    if (device.getWifiType() == WifiConfig.Type.STA) {
                        // If it's STA we need to do discovery
                        device.setPaired(false);

                        FlyApplication.getCache(this).clearDeviceAddresses();

                        FlyApplication.getCache(this).startDiscovery();
                        scheduleStatusRefresh();
                        requestFlyInfo();
                        requestGpsStatus();
                    } else if (currentName.equals(device.getName())) {
                        promptPasswordIfNeeded();
                        Log.d(LOG_TAG, "Phone already connected to " + device.getName());
                        // Phone is on the camera's SSID but the camera reports its Wi-Fi off, so
                        // the HTTP channel is dropped. If Wi-Fi is reported on but no channel
                        // exists yet, the device switches to USB-mode addressing at the default
                        // address.
                        if (!device.isWifiConnected()) {
                            Log.d(LOG_TAG, "enabled: wifi status false");
                            device.setPaired(false);
                            device.setConnection(null);
                            device.setUsbMode(false);
                            scheduleStatusRefresh();
                        } else if (device.getConnection() == null) {
                            device.setPaired(false);
                            device.setUsbMode(true);
                            FlyApplication.getCache(this).resetToDefaultAddress(device);

                            scheduleStatusRefresh();
                        }
                        // Info and GPS are requested in both cases; each request does nothing when
                        // the device still has no connection.
                        requestFlyInfo();
                        requestGpsStatus();

                    } else {
                        // The phone is on another network. Without BLE only a Wi-Fi retry is
                        // possible, and only for a named camera; with BLE the camera is
                        // reconnected when it reports its Wi-Fi on, and nothing happens otherwise.
                        if (device.getBleConnection().isDisconnected()) {
                            if (!(TextUtils.isEmpty(device.getName()))) {
                                scheduleWifiRetry();
                            }
                        } else if (device.isWifiConnected()) {
                            connectToDevice(device);
                        }
                    }
                } else {
                    // Reached when the phone is not connected or the SSID is null, empty or
                    // unquoted.
                    connectToDevice(device);
                }
            } else {
                connectToDevice(device);
            }
        } else {
            // Wifi option is disabled.
            setWifiState(2);
            device = FlyApplication.getCache(this).getHomeDevice();
            if (device != null) {
                device.setPaired(false);
                device.setConnection(null);
                device.setUsbMode(false);
                setConnectedSsid(null);
                scheduleStatusRefresh();
            }
        }
    }

    /**
     * Returns at once while the password dialog is open. If the phone is already on the camera's
     * SSID, it only marks the device unpaired, asks for the camera's info (whose answer sets the
     * camera's clock once the camera is ready) and refreshes. Otherwise it marks the device paired,
     * drops any process network binding and picks a path by channel. Without BLE, it retries over
     * Wi-Fi, or clears the HTTP channel when Wi-Fi is off. With BLE, it retries only when both the
     * camera's and the phone's Wi-Fi are on, and runs discovery instead in station mode. Every
     * path that gives up sets paired back to false.
     */
    private synchronized void reconnectToDevice(FlyDevice device) {
        boolean connected;
        String ssid;
        synchronized (this) {
            if (passwordDialogShowing) return;
        }
        setWifiManager((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Check if Wi-Fi is enabled and if it is, then check if the phone is
        // connected to the right fly
        if (getWifiManager().isWifiEnabled()) {
            WifiInfo connectionInfo = getWifiManager().getConnectionInfo();
            if (connectionInfo != null) {
                connected = isWifiConnected();
                ssid = connectionInfo.getSSID();
                Log.d(LOG_TAG, "Connected to wifi network: " + ssid + " " + connected);
                if (connected) {
                    // Same quote stripping as in handleWifiConnected: the phone already on the
                    // camera's network needs no switch, only an info request and a refresh.
                    if (!(ssid == null) && !ssid.isEmpty() && ssid.startsWith("\"")) {
                        String currentName = ssid.substring(1, ssid.length() - 1);

                        if (currentName.equals(device.getName())) {
                            Log.d(LOG_TAG, "Phone already connected to " + device.getName());
                            device.setPaired(false);
                            requestFlyInfo();
                            scheduleStatusRefresh();
                            return;
                        }
                    }
                }
            }
        }

        // From here on the phone is not on the camera's network, so the device is marked paired
        // and the UI refreshed before a channel is chosen.
        device.setPaired(true);
        scheduleStatusRefresh();

        // Unbind from any previously bound networks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.bindProcessToNetwork(null);
            synchronized (this) {
                boundToFlyNetwork = false;
            }
        }

        if (device.getBleConnection().isDisconnected()) {
            // No BLE channel, attempt to connect directly over Wi-Fi
            if (getWifiManager().isWifiEnabled()) {
                scheduleWifiRetry();
                Log.e(LOG_TAG, "After wifi scan, no BLE channel");
            } else {
                device.setUsbMode(false);
                device.setConnection(null);
                device.setPaired(false);
                scheduleStatusRefresh();
                Log.e(LOG_TAG, "Device has no ble channel and wifi is disabled. Camera lost channels screen");
            }
        } else {
            if (device.isWifiConnected() && getWifiManager().isWifiEnabled()) {
                // Wi-Fi is enabled but phone is not associated with the fly
                // wifi, attempt a connect.
                Log.e(LOG_TAG, "fly's wifi is ON and phone's wifi is ON");
                // Station mode goes back through handleWifiConnected, which starts discovery when
                // the phone is on a quoted SSID.
                if (device.getWifiType() == WifiConfig.Type.STA) {
                    // If it's STA we need to do discovery
                    handleWifiConnected(device);
                } else {
                    // Attempt connection
                    scheduleWifiRetry();
                }

            } else {
                Log.e(LOG_TAG, "wifi off");
                Log.e(LOG_TAG, "setting HTTP channel to null");
                device.setUsbMode(false);
                device.setConnection(null);
                device.setPaired(false);
                scheduleStatusRefresh();
            }
        }
    }

    /**
     * True if the last network broadcast said connected, or the active network is a connected
     * Wi-Fi network, or, on API 23 and later, the process is bound to the camera network; the
     * binding covers a camera network that is not the active one.
     */
    private boolean isWifiConnected() {
        boolean wifiIpConnected = wifiConnected;

        ConnectivityManager cmManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cmManager != null) {
            NetworkInfo activeNetworkInfo = cmManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiIpConnected = true;
            }
            if (Build.VERSION.SDK_INT >= 23 && !wifiIpConnected) {
                wifiIpConnected = boundToFlyNetwork;
            }
        }
        return wifiIpConnected;
    }

    /**
     * Hides the banner, makes the device the home device and starts reconnecting; the status is
     * recorded first so refreshCameraStatus later acts only when the status moves from this value.
     */
    private synchronized void connectToDevice(FlyDevice device) {

        hideBanner();

        // set selected one as home fly
        FlyApplication.getCache(this).setHomeDevice(device);

        // set the UI to the new fly
        setCameraStatus(device.getStatusCode());
        setTimerRunning(device.isWifiConnected());
        reconnectToDevice(device);
    }

    public void showPasswordDialog() {
        // The flag is claimed under the lock so only one prompt opens; every exit path below (no
        // device, cancel, negative button, positive button, valid OK) clears it again.
        synchronized (this) {
            if (passwordDialogShowing) {
                return;
            }
            passwordDialogShowing = true;
        }
        final FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        if (device == null) {
            synchronized (this) {
                passwordDialogShowing = false;
            }
            return;
        }
        if (device != null) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.CustomFontTheme);
            AlertDialog.Builder alert = new AlertDialog.Builder(themedContext, R.style.Theme_360fly_AlertDialogStyle);

            alert.setTitle(getString(R.string.password_incorrect));
            alert.setMessage(String.format(getString(R.string.password_incorrect_text), device.getName()));

            // Set an EditText view to get user input
            final EditText passwordInput = new EditText(this);
            // Hide the password box's extract mode attribute
            passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            passwordInput.setTextColor(getResources().getColor(R.color.fly_color_black));


            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open for the password field; each close path hides it
            // again.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            alert.setView(passwordInput);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) {
                        inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        dialog.dismiss();
                        synchronized (FlyCameraActivity.this) {
                            passwordDialogShowing = false;
                        }
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    dialog.cancel();
                    synchronized (FlyCameraActivity.this) {
                        passwordDialogShowing = false;
                    }
                }
            });

            // Placeholder button, this will be overridden after the dialog is
            // shown to prevent dismissing the dialog when it is not valid.

            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    synchronized (FlyCameraActivity.this) {
                        passwordDialogShowing = false;
                    }
                }
            });
            final AlertDialog alertDialog = alert.create();
            // The dialog must be shown before getButton returns its buttons.
            alertDialog.show();
            // Disable the "OK" button as at least eight characters are
            // required for a password
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // Limit the field length
            passwordInput.addTextChangedListener(new MaxLengthWatcher(18, passwordInput));
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Keeps OK disabled below 8 characters while MaxLengthWatcher caps the field at 18;
            // for example 7 characters leave OK disabled and 8 enable it.
            passwordInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Disable the "OK" button until at least eight characters
                    // are entered
                    if (passwordInput.getText().toString().length() < 8) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });

            // Replacing the click listener after show keeps the dialog open on a short password. A
            // valid one is saved under the camera name, a credentials broadcast goes out, the
            // dialog closes, and the flag is cleared before reconnectToDevice, which returns at
            // once while the prompt is marked open.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String password = passwordInput.getText().toString();
                    if (password.length() >= 8) {
                        inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("cameraPW_" + device.getName(), password);
                        editor.apply();
                        FlyConnectionUtils.sendCredentialsUpdateBroadcast(activityContext);
                        alertDialog.cancel();
                        synchronized (FlyCameraActivity.this) {
                            passwordDialogShowing = false;
                        }

                        reconnectToDevice(device);
                    }
                }
            });
        }
    }


    /**
     * Helper method that executes refresh request.
     */
    private synchronized void scheduleStatusRefresh() {
        // Debounces: each call removes the pending refresh and posts a new one 500 ms out, so a
        // burst of events at 0, 100 and 300 ms gives one swap at 800 ms.
        if (!destroyed) {
            uiHandler.removeCallbacks(fragmentRefreshTask);
            uiHandler.postDelayed(fragmentRefreshTask, 500);
        }
    }

    /**
     * Go back to previous screen upon receiving a camera not available
     * broadcast.
     */
    public synchronized void finishOnCameraUnavailable() {
        Log.e(LOG_TAG, this + " onCameraNotAvailable");
        // The flag makes finish run once however many unavailable signals arrive.
        if (!finishRequested) {
            finishRequested = true;
            finish();
        }
    }

    /**
     * Asks the factory for the fragment the current state calls for and tags it with its class
     * name. If one with that tag exists it is shown and, for the HTTP live view with no password
     * prompt open, its auth-failed flag is cleared and its mode reselected; otherwise the new
     * fragment replaces the container and the factory's spare instance is dropped.
     */
    private final Runnable fragmentRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                if (!FlyCameraActivity.this.isMediaListVisible()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    Fragment fragment = CameraFragmentFactory.createFragment(activityContext);
                    String tag = fragment.getClass().getSimpleName();
                    Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
                    if (existingFragment != null) {
                        Log.d(LOG_TAG, "Showing fragment: " + existingFragment);
                        transaction.show(existingFragment);
                        if (existingFragment instanceof FlyCameraHTTPLiveViewFragment && !passwordDialogShowing) {
                            ((FlyCameraHTTPLiveViewFragment) existingFragment).setAuthFailed(false);
                            ((FlyCameraHTTPLiveViewFragment) existingFragment).selectCurrentMode();
                        }
                    } else {
                        Log.d(LOG_TAG, "Adding fragment: " + fragment);
                        transaction.replace(R.id.fragmentContainer, fragment, tag);
                    }
                    // Allowing state loss lets this delayed post commit even if it lands after the
                    // state was saved.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    };

    /**
     * Hide the drop-down display if a camera is selected or if the back button
     * is pressed.
     *
     * @see #showDeviceList()
     */
    public synchronized void hideDeviceList() {
        // Also stops the BLE scan that showDeviceList started.
        setCameraListVisible(false);
        FlyApplication.getBleManager(FlyCameraActivity.this).stopScan();
        mCameraListView.setVisibility(View.GONE);
        mUpArrowView.setVisibility(View.GONE);

        mDownArrowView.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver flyListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each change of the cache's camera list is merged into the drop-down.
            FlyCameraActivity.this.refreshDeviceList();
        }
    };

    /**
     * Reacts only when the SSID differs from the last recorded one. On the home camera's network
     * the camera switches to USB-mode addressing, is unpaired, gets its clock set if ready, and a
     * refresh follows; on any other network only USB mode is turned off.
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Wifi Network changed");
            String ssidName = FlyMainActivity.getCurrentNetwork();
            if (ssidName != null) {
                // If the previous SSID is the same as the new SSID,
                // don't really change.
                if (!(FlyCameraActivity.this.getConnectedSsid() != null && FlyCameraActivity.this.getConnectedSsid().equals(ssidName))) {
                    // If the new SSID is same as fly SSID, then enable
                    // GUI.
                    FlyCameraActivity.this.setConnectedSsid(ssidName);
                    FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                    // Compares the camera name with the SSID stripped of its first and last
                    // characters, the quotes.
                    if ((device != null) && device.getName().equals(ssidName.substring(1, ssidName.length() - 1))) {
                        device.setUsbMode(true);
                        device.setPaired(false);
                        setCameraTime(device);
                        FlyCameraActivity.this.scheduleStatusRefresh();
                    } else {
                        if (device != null) {
                            Log.i(LOG_TAG, "Wifi connection in fly camera activity 1");
                            device.setUsbMode(false);
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Same network");
                }
            }
        }
    };

    private BroadcastReceiver wifiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts only on a change into state 1, reconnecting the home camera; repeated enable
            // broadcasts while already in state 1 do nothing.
            if (FlyCameraActivity.this.getWifiState() != 1) {
                // get previously selected fly
                FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                if (device != null) {
                    // State change from disabled to enabled, we want to force
                    // reconnect.
                    Log.d(LOG_TAG, "Wifi enabled receiver");

                    reconnectToDevice(device);
                }
                FlyCameraActivity.this.setWifiState(1);
            }
        }
    };

    private BroadcastReceiver wifiDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on a change into state 2: the home camera loses its channel and the user
            // is told Wi-Fi is off; repeats while in state 2 do nothing.
            if (FlyCameraActivity.this.getWifiState() != 2) {
                // get previously selected fly
                FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                if (device != null) {
                    Log.d(LOG_TAG, "Wifi disabled receiver");

                    // Disconnect
                    device.setPaired(false);
                    device.setConnection(null);
                    device.setUsbMode(false);
                    FlyCameraActivity.this.setConnectedSsid(null);
                    scheduleStatusRefresh();
                }
                Toast.makeText(getAppContext(), R.string.wifi_disabled, Toast.LENGTH_SHORT).show();

                FlyCameraActivity.this.setWifiState(2);
            }
        }
    };

    private BroadcastReceiver infoRequestFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(LOG_TAG, "mFlyInfoRequestCancelledReceiver");

            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            // Only a device currently marked paired is reset, so repeated failures clear the
            // addresses once until something marks it paired again.
            if (device != null && device.isPaired()) {
                device.setPaired(false);
                FlyApplication.getCache(activityContext).clearDeviceAddresses();
                scheduleStatusRefresh();
            }
        }
    };

    private BroadcastReceiver infoRequestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            // A finished info request is where the clock may be set; setCameraTime checks the
            // status itself. The activity then forwards its own info-finished broadcast for other
            // listeners.
            setCameraTime(device);
            Intent i = new Intent("INFO_REQUEST_FINISHED_ACTION");
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        }
    };

    private BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "mFlyHTTPAsyncStatusChangedReceiver");
            // HTTP status changes reach the UI through refreshCameraStatus.
            refreshCameraStatus();
        }
    };

    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "mFlyHTTPAsyncGPSStatusChangedReceiver");
            // GPS status changes only update the overlay button.
            updateOverlayButton();
        }
    };

    /**
     * Stores the preferences of the home device on the phone and marks the
     * camera as activated.
     */
    private final BroadcastReceiver prefRequestDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "mFlyPrefRequestDoneReceiver");
            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            if (device != null) {
                deviceActivated = device.isPaired();
                String deviceId = device.getMacAddress();
                Log.i(LOG_TAG, "actdebug:Save device inf to the phone");
                SharedPreferences settings = getApplicationContext().getSharedPreferences("camera_info_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String cameras = settings.getString("cameras", "");
                // Adds the camera id to the comma-separated cameras list once: an empty list
                // becomes A, then A,B on a second camera, while a repeat of A leaves it alone.
                if (!cameras.contains(deviceId)) {
                    editor.putString("cameras", (!cameras.isEmpty() ? cameras + "," : cameras) + deviceId);
                }
                editor.putString(deviceId + "-serial", device.getSerialNumber());
                editor.putString(deviceId + "-IP_address", device.getMacAddress());
                editor.putString(deviceId + "-firmware_version", device.getFirmwareVersion());
                editor.putString(deviceId + "-software_version", device.getBleFirmwareVersion());
                editor.putString(deviceId + "-user_agent_string", "");
                editor.putBoolean(deviceId + "-is_activated", deviceActivated);
                editor.commit();
                Log.i(LOG_TAG, "actdebug:Fire set device pref");
                // The activation request goes out after the record is committed, so the stored
                // record exists before the camera is told.
                setCameraActivation(deviceId);
            }
        }
    };

    /**
     * Reacts to a change of the home device's status code.
     */
    public synchronized void refreshCameraStatus() {
        // The LED, battery and storage always update; the rest runs only when the status code
        // differs from the one recorded.
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        if (device != null) {
            updateDeviceStatus(device);
            if (device.getStatusCode() != getCameraStatus()) {
                invalidateOptionsMenu();
                // Status 3 reached from anything but 4 records it and reconnects; for example 2 to
                // 3 reconnects while 4 to 3 only records. Other changes: 0, 1 and 6 clear the
                // SSID, 0, 1, 5 and 6 unpair and refresh, and 7 swaps the fragment right away
                // instead of waiting for the debounce.
                if (device.getStatusCode() == 3 && getCameraStatus() != 4) {
                    setCameraStatus(device.getStatusCode());
                    reconnectToDevice(device);
                } else {
                    setCameraStatus(device.getStatusCode());
                    if (device.getStatusCode() == 0 || device.getStatusCode() == 6 || device.getStatusCode() == 1) {
                        setConnectedSsid(null);
                    }
                    if (device.getStatusCode() == 0 || device.getStatusCode() == 6 || device.getStatusCode() == 1 || device.getStatusCode() == 5) {
                        device.setPaired(false);
                        scheduleStatusRefresh();
                    }
                    if (device.getStatusCode() == 7) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment fragment = CameraFragmentFactory.createFragment(this);
                        String tag = fragment.getClass().getSimpleName();
                        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
                        if (existingFragment != null) {
                            Log.d(LOG_TAG, "Showing fragment: " + existingFragment);
                            transaction.show(existingFragment);
                            if (existingFragment instanceof FlyCameraHTTPLiveViewFragment && !passwordDialogShowing) {
                                ((FlyCameraHTTPLiveViewFragment) existingFragment).setAuthFailed(false);
                                ((FlyCameraHTTPLiveViewFragment) existingFragment).selectCurrentMode();
                            }
                        } else {
                            Log.d(LOG_TAG, "Adding fragment: " + fragment);
                            transaction.replace(R.id.fragmentContainer, fragment, tag);
                        }
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * @brief Refresh the GUI for drop-down list of Fly cameras.
     *
     * After a scan from a drop-down either being manually opened or after a
     * scan from startup, this will update any changes.
     */
    private synchronized void refreshDeviceList() {

        // Merges instead of replacing: retainAll drops devices no longer cached, new ones are
        // appended without re-sorting, and the adapter is told only on a change. Example: the list
        // B,A with cache A,C becomes A,C. A refresh follows only when the list goes from empty to
        // non-empty or back.
        try {
            List<FlyDevice> list = new ArrayList<>(FlyApplication.getCache(this).getDevices());
            Collections.sort(list);
            int prevSize = mFlyDevices.size();
            boolean dirty = mFlyDevices.retainAll(list);
            for (FlyDevice d : list) {
                if (!mFlyDevices.contains(d)) {
                    mFlyDevices.add(d);
                    dirty = true;
                }
            }

            if (dirty) {
                Log.d(LOG_TAG, "Updated list from " + prevSize + " to " + mFlyDevices.size());
                getDeviceAdapter().notifyDataSetChanged();
                // Refresh the status to disable the controls if
                // no fly picked
                int newSize = mFlyDevices.size();
                if (prevSize == 0 && newSize > 0) {
                    scheduleStatusRefresh();
                } else if (prevSize > 0 && newSize == 0) {
                    scheduleStatusRefresh();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Illegal state in dropdown list");
        }
    }

    /**
     * @brief Displays the drop-down option to change cameras by populating the
     * ListView with FlyDevices.
     */
    public synchronized void showDeviceList() {

        // Only change the list if location permission is available.
        if (checkLocationPermission()) {
            if (BleManager.get(getApplicationContext()).is(BleManagerState.OFF)) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // Start scanning for BLE devices
                FlyApplication.getBleManager(this).startScan(3000, /*repeat*/false, /*initialSetup*/false);
            }
            // If no cameras, refresh instead of showing an empty list
            if (FlyApplication.getCache(this).getDevices().isEmpty()) {
                scheduleStatusRefresh();
            } else {
                setCameraListVisible(true);
                mCameraListView.setVisibility(View.VISIBLE);
                mDownArrowView.setVisibility(View.GONE);
                mUpArrowView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @brief Refresh the GUI to contain the device status of this fly.
     * @param flyCameras The FlyDevices with data about this device.
     */
    private synchronized void updateDeviceStatus(FlyDevice flyCameras) {
        // Battery level is truncated to an int, and recording counts as charging for both the icon
        // and the banner.
        int batteryPercentage = (int) flyCameras.getBatteryLevel();
        boolean charging = flyCameras.isRecording() || flyCameras.isCharging();

        // Update battery status images.
        if (mBatteryImageView != null) {
            mBatteryImageView.setImageResource(getBatteryIcon(batteryPercentage, charging));
        }

        // Parse the storage reported String's returned from the camera command
        // into double's for consumption by the storage usage UI

        // Grab the used storage.
        NumberFormat num = NumberFormat.getInstance();
        // Storage strings are parsed with the default locale's NumberFormat; null or a question
        // mark keeps the previous value, and the fields start at -1, which shows the initial text.
        // The capacity value is read from getModel().
        if (flyCameras.getStorageStatus() != null && !flyCameras.getStorageStatus().equals("?")) {
            try {
                mStorageInUse = num.parse(flyCameras.getStorageStatus()).doubleValue();
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Unable to parse storage in use", e);
            }
        }

        // Grab the storage size.
        if (flyCameras.getModel() != null && !flyCameras.getModel().equals("?")) {
            try {
                mStorageCapacity = num.parse(flyCameras.getModel()).doubleValue();
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Unable to parse storage in capacity", e);
            }
        }

        // Update storage text.
        if (mMemoryUsageView != null) {
            if ((mStorageInUse != -1) && (mStorageCapacity != -1)) {
                Resources res = getResources();
                NumberFormat formatter = FormatUtils.getNumberFormat();
                mMemoryUsageView.setText(res.getString(R.string.fly_memory_in_use, formatter.format(mStorageInUse), formatter.format(mStorageCapacity)));

                // Highlight when little storage is left.
                if ((mStorageCapacity - mStorageInUse) <= 2) {
                    // Red when capacity minus use is 2 or less in the reported units: 30 of 32 is
                    // red, 29 of 32 stays white.
                    mMemoryUsageView.setTextColor(getResources().getColor(R.color.fly_color_red));
                } else {
                    mMemoryUsageView.setTextColor(getResources().getColor(R.color.fly_color_white));
                }
            } else {
                // Unknown quantity.
                mMemoryUsageView.setText(R.string.fly_initial_memory);
            }
        }

        // Update LED status
        if (mPowerImageView != null) {

            mPowerImageView.setImageResource(getLedStatusIcon(flyCameras.getStatusCode()));

        }

        // Power on/off the warning icon
        if (charging && (batteryPercentage >= 0) && (batteryPercentage < 20)) {
            // Charging or recording at 0 to 19 hides the banner (no low-battery warning while
            // charging). With neither,
            // refreshStatus runs instead. Charging at 20 or more does neither.
            hideBanner();
        } else if (!charging) {
            refreshStatus();
        }
    }

    /**
     * Sends a GET for the device info path with a 3000 ms timeout after rebinding the process to
     * the camera network; it does nothing without a home device and HTTP connection, and any
     * exception is only logged.
     */
    public void requestFlyInfo() {
        Log.d(LOG_TAG, "Making flyInfo request for network info");
        try {

            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
            if ((device != null) && (device.getConnection() != null)) {

                bindToFlyNetwork();
                DeviceInfoRequest request = new DeviceInfoRequest(this);

                HashMap<String, Object> data = new HashMap<>();
                data.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/info");
                data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                data.put("HTTP_REQUEST_TIME_OUT_KEY", 3000);

                HttpManager.execute(device, request, data);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to make fly info request", ex);
        }

    }

    /**
     * Sends a GET for the preferences path carrying the device id, after rebinding to the camera
     * network; without a home device or connection it does nothing.
     */
    public void requestFlyPreferences(String deviceId) {
        Log.d(LOG_TAG, "actdebug:Making flyPref request");
        try {

            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
            if ((device != null) && (device.getConnection() != null)) {
                bindToFlyNetwork();
                PreferencesRequest request = new PreferencesRequest(this);

                HashMap<String, Object> data = new HashMap<>();
                data.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/preferences");
                data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
                data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);

                HttpManager.execute(device, request, data);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to make preference request", ex);
        }

    }

    /**
     * Sends a GET for the GPS sensor path carrying the MAC address; the answer feeds the overlay
     * button through the GPS receiver and events.
     */
    private void requestGpsStatus() {
        try {

            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
            if ((device != null) && (device.getConnection() != null)) {

                bindToFlyNetwork();
                GpsStatusRequest request = new GpsStatusRequest(this);

                HashMap<String, Object> data = new HashMap<>();
                data.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/sensors/gps");
                data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());

                HttpManager.execute(device, request, data);
            }
        } catch (Exception ex) {

            Log.e(LOG_TAG, "Unable to make GPS Status request", ex);

        }
    }

    /**
     * Watches Wi-Fi networks with the internet capability; onAvailable binds to one when its SSID
     * matches the home camera.
     */
    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            NetworkRequest request = builder.build();

            Log.d(LOG_TAG, "Registering network callback");
            manager.registerNetworkCallback(request, networkCallback);
            networkCallbackRegistered = true;
        }
    }

    /**
     * Sends a PUT of IsActivated set to 1 on the preferences path; a missing home device or
     * connection ends in the catch, which logs it.
     */
    public void setCameraActivation(String deviceId) {
        Log.i(LOG_TAG, "actdebug:Setting activation state for the fly");
        try {

            bindToFlyNetwork();

            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();

            FlySetPrefRequest request = new FlySetPrefRequest(this);

            HashMap<String, Object> data = new HashMap<>();
            data.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/preferences");
            data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
            data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);

            JSONObject json = new JSONObject();
            try {
                json.put("IsActivated", "1");
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
            }
            data.put("HTTP_REQUEST_JSON_KEY", json.toString());

            HttpManager.execute(device, request, data);
        } catch (Exception ex) {

            Log.e(LOG_TAG, "Unable to set activation for camera", ex);

        }
    }

    /**
     * Maps the phone's network to FlyMainActivity's network state: enabled and connected on Wi-Fi
     * gives 3 with an enable broadcast, enabled with no active network gives 2, disabled with
     * mobile active gives 4, and otherwise 1, broadcasting a disable only on the change into 1 and
     * always clearing the SSID. Enabled with a non-Wi-Fi active network changes nothing.
     */
    public void handleWifiState() {
        NetworkInfo ni = ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wm.isWifiEnabled();
        if (wifiEnabled) {
            if (ni != null) {
                if (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                    FlyMainActivity.setNetworkState(3);
                    FlyDeviceManager.sendBroadcast(getAppContext(), "WIFI_NETWORK_ENABLED");
                }
            } else {
                FlyMainActivity.setNetworkState(2);
            }
        } else if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            FlyMainActivity.setNetworkState(4);
        } else {
            if (FlyMainActivity.getNetworkState() != 1) {
                FlyMainActivity.setNetworkState(1);
                FlyDeviceManager.sendBroadcast(getAppContext(), "WIFI_NETWORK_DISABLED");
            }
            setConnectedSsid(null);
        }
    }

    /**
     * Listens for supplicant and network-state changes; registered on demand by wifiRetryTask.
     */
    private synchronized void registerWifiReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(supplicantStateReceiver, filter);
            receiverRegistered = true;
        }
    }

    private synchronized void unregisterWifiReceiver() {
        if (supplicantStateReceiver != null && receiverRegistered) {
            unregisterReceiver(supplicantStateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Detects wrong passwords. An explicit authentication error first cancels the connect task and
     * retries once, and a second one prompts. A disconnect from the camera network after a
     * handshake is a suspected failure: the first retries and the second is treated as an error.
     * An error drops the saved network and addresses, clears the channel and opens the password
     * dialog.
     */
    private BroadcastReceiver supplicantStateReceiver = new BroadcastReceiver() {
        int inactiveCount = 0;
        // Set when a handshake on the camera network starts; cleared on scanning, on association
        // with or completion on the camera network, and after any disconnect from it.
        boolean handshakeSeen = false;
        // Lets the retry happen once per error cycle; reset after a prompt or a successful
        // connection to the camera.
        AtomicBoolean authErrorHandled = new AtomicBoolean(false);
        int disconnectCount = 0;

        @Override
        public void onReceive(Context c, Intent intent) {

            boolean supplicantError = false;
            String action = intent.getAction();
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                Log.w(LOG_TAG, "Supplicant reported an authentication error");
                // getAndSet makes the first error retry and later ones fall through to the prompt.
                if (!authErrorHandled.getAndSet(true)) {
                    // First error: retry the connection once
                    wifiConnectTask.cancel(true);
                    scheduleWifiRetry();
                    return;
                }
                supplicantError = true;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Check whether the fly's wifi is the one we're connected to
            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            String currentWifi = "";
            boolean isTheDesiredWifi = false;
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                currentWifi = wifiManager.getConnectionInfo().getSSID();
            }

            // WifiInfo.getSSID returns a named network wrapped in quotes, so the camera name is
            // quoted to compare.
            if (device != null && currentWifi.equals("\"" + device.getName() + "\"")) {
                isTheDesiredWifi = true;
            }

            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.d(LOG_TAG, "Supplicant state: " + state + " " + currentWifi);
                switch (state) {
                    case ASSOCIATING:
                        if (isTheDesiredWifi) {
                            handshakeSeen = false;
                        }
                        inactiveCount = 0;
                        break;
                    case FOUR_WAY_HANDSHAKE:
                        if (isTheDesiredWifi) {
                            handshakeSeen = true;
                        }
                        break;
                    case SCANNING:
                        handshakeSeen = false;
                        break;
                    case COMPLETED:
                        inactiveCount = 0;
                        if (isTheDesiredWifi) {
                            handshakeSeen = false;
                        }
                        break;
                    case DISCONNECTED:
                        inactiveCount = 0;
                        if (isTheDesiredWifi) {
                            if (handshakeSeen) {
                                Log.w(LOG_TAG, "Disconnect after handshake, assuming authentication error");
                                disconnectCount++;
                                // Example: the first suspected disconnect sets the count to 1 and
                                // retries; the second reaches 2, becomes an error and resets the
                                // count to 0.
                                if (disconnectCount > 1) {
                                    supplicantError = true;
                                    disconnectCount = 0;
                                }
                                if (!supplicantError && !authErrorHandled.getAndSet(true)) {
                                    Log.i(LOG_TAG, "Disconnect during authentication, attempting connection");
                                    scheduleWifiRetry();
                                }
                            }
                            handshakeSeen = false;
                        }
                        break;
                    case INACTIVE:
                        inactiveCount++;
                        break;
                    default:
                        break;
                }
                if (supplicantError && !passwordDialogShowing) {
                    Log.w(LOG_TAG, "Authentication error");
                    if (!passwordDialogShowing) {
                        Log.d(LOG_TAG, "Need to prompt user for password");
                        FlyApplication.getCache(activityContext).clearDeviceAddresses();
                        if (device != null) {
                            FlyConnectionUtils.removeWifiNetwork(mAppContext, device.getName());
                        }
                        authErrorHandled.set(false);
                        disconnectCount = 0;
                        if (device != null) {
                            device.setUsbMode(false);
                            device.setConnection(null);
                            device.setPaired(false);
                        }
                        scheduleStatusRefresh();
                        // The dialog's OK saves the new password and reconnects.
                        showPasswordDialog();
                    }
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.d(LOG_TAG, "Network state changed: " + info);
                // Connected to the camera network, or to any network when the camera is in station
                // mode, the error state resets and handleWifiConnected runs; any other network
                // triggers another reconnect attempt.
                if (info.isConnected()) {
                    synchronized (FlyCameraActivity.this) {
                        wifiConnected = true;
                    }
                    // Connected to Wi-Fi
                    if (wifiManager != null && wifiManager.getConnectionInfo() != null && device != null) {
                        // Check the connected network is the Fly
                        if (currentWifi.equals("\"" + device.getName() + "\"") || device.getWifiType() == WifiConfig.Type.STA) {
                            authErrorHandled.set(false);
                            disconnectCount = 0;
                            handleWifiConnected(device);
                        } else {
                            Log.d(LOG_TAG, "Connected to (" + currentWifi + ") instead of target fly (" + device.getName() + "), try again");
                            reconnectToDevice(device);
                        }
                    }
                } else {
                    synchronized (FlyCameraActivity.this) {
                        wifiConnected = false;
                    }
                }
            }

        }
    };

    private BroadcastReceiver authErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // An authentication error reported by the HTTP side opens the same password prompt.
            FlyCameraActivity.this.showPasswordDialog();
        }
    };

    /**
     * Created with the activity on the main thread; runs the refresh, Wi-Fi retry and password
     * notice tasks.
     */
    private Handler uiHandler = new Handler();
    /**
     * Skips when already bound to the camera network or while the prompt is open. Otherwise
     * registers the supplicant receiver, replaces the connect task only once it has finished (an
     * AsyncTask runs once), and starts it on the thread pool with the camera name, or reschedules
     * itself while it is still running.
     */
    private final Runnable wifiRetryTask = new Runnable() {
        @Override
        public void run() {
            synchronized (FlyCameraActivity.this) {
                if (boundToFlyNetwork || passwordDialogShowing) return;
            }
            FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
            if (device != null) {
                registerWifiReceiver();
                if (wifiConnectTask == null || wifiConnectTask.getStatus() == AsyncTask.Status.FINISHED) {
                    wifiConnectTask = new EstablishConnectionTask(mAppContext);
                }
                if (wifiConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                    wifiConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device.getName());
                } else {
                    // Task is still running, so re-schedule it
                    scheduleWifiRetry();
                }
            }
        }
    };

    /**
     * Set by the network callback on binding and cleared when the binding is dropped; read and
     * written under the activity lock.
     */
    private boolean boundToFlyNetwork = false;

    private EstablishConnectionTask wifiConnectTask;

    /**
     * Posts the retry 500 ms out, replacing a pending one, only for a started activity and a home
     * camera with a known Wi-Fi type other than station; station-mode cameras are reached through
     * discovery.
     */
    private void scheduleWifiRetry() {
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        if (device != null && device.getWifiType() != null && device.getWifiType() != WifiConfig.Type.STA && started) {
            uiHandler.removeCallbacks(wifiRetryTask);
            uiHandler.postDelayed(wifiRetryTask, 500);
        }
    }

    /**
     * Creates the HTTP live view fragment for the given camera.
     *
     * @param device Camera device.
     * @return the fragment
     */
    public static synchronized Fragment newHttpLiveViewFragment(FlyDevice device) {
        FlyCameraHTTPLiveViewFragment fragment = new FlyCameraHTTPLiveViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("device_id", device.getMacAddress());

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * BLE live view for the device, keyed by its MAC address in the arguments like the other
     * fragment factories.
     */
    public static synchronized Fragment newDeviceFragment(FlyDevice device) {
        BleLiveViewFragment fragment = new BleLiveViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("device_id", device.getMacAddress());

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Factory method to close the current period of autopilot being
     * in use by the user by submission of analytics data. This case is
     * one where the user enters the gallery view.
     * @param context
     * @return
     */
    public static synchronized FlyCameraMediaListFragment newMediaListFragment(Context context) {
        // Stop Autopilot/lockdown mode
        if (autopilotActive) {
            long now = System.currentTimeMillis();
            long duration = now - autopilotStartTime;

            GoogleAnalyticsUtils.sendTiming(context, "Autopilot", duration, "Autopilot duration", "OnMyCamera pressed");
        }
        autopilotActive = false;
        return new FlyCameraMediaListFragment();
    }

    /**
     * Only visibility counts: a gallery that was added but is hidden returns false.
     */
    private boolean isMediaListVisible() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = FlyCameraMediaListFragment.class.getSimpleName();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }


    /**
     * Creates the fragment shown when the camera cannot be used directly.
     *
     * @param device  Camera device.
     * @param isFlyEmpty Whether the fragment is shown for a webcam.
     * @return the fragment
     */
    public static synchronized Fragment newWebcamFragment(FlyDevice device, boolean isFlyEmpty) {
        Fragment fragment = new CameraDisabledFragment();
        Bundle arguments = new Bundle();
        arguments.putString("device_id", device.getMacAddress());
        arguments.putBoolean("is_webcam", isFlyEmpty);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Operation to get the battery image at the given percentage using the
     * guard rails for full, low and charging.
     *
     * @param percentage of battery left.
     * @param charging   state.
     * @return battery drawable.
     */
    public static synchronized int getBatteryIcon(int percentage,
        boolean charging) {

        /*
         * If we are charging it does not matter what percentage we pass.
         */
        if (charging)
            return R.drawable.fly_icon_battery_charging;

        /*
         * Otherwise, return the battery icon for the current percent.
         */
        if ((percentage >= 0) && (percentage < 20))
            return R.drawable.fly_icon_battery_low;
        else if ((percentage >= 20) && (percentage < 60))
            return R.drawable.fly_icon_battery_half;
        else if ((percentage >= 60) && (percentage < 95))
            return R.drawable.fly_icon_battery_3quarters;
        else if (percentage >= 95)
            return R.drawable.fly_icon_battery_full;
        else
            return R.drawable.fly_icon_battery_unknown;
    }

    /**
     * Map recognized status to led drawable.
     *
     * @param status The operation status indicator.
     * @return the matching drawable, grey if the status is not recognized.
     */
    public static synchronized int getLedStatusIcon(int status) {
        // Blue is set before the switch, so 1 and 3 keep it; 0 is off, 2 turquoise, 4 red, 5 and 6
        // yellow, and any other code, such as 7 or -1, gets grey.
        int icon = R.drawable.fly_led_status_blue;
        switch (status) {
            case 0:
                icon = R.drawable.fly_led_status_off;
                break;
            case 1:
            case 3:
                // Stays blue
                break;
            case 2:
                icon = R.drawable.fly_led_status_turquoise;
                break;
            case 4:
                icon = R.drawable.fly_led_status_red;
                break;
            case 5:
            case 6:
                icon = R.drawable.fly_led_status_yellow;
                break;
            default:
                icon = R.drawable.fly_led_status_grey;
                break;
        }
        return icon;
    }

    /**
     * Updates the camera's clock with the local system time
     *
     * @param device The currently selected Fly device.
     */
    private void setCameraTime(FlyDevice device) {
        // Sends the clock only once per activity, and only when the status is 3 and a connection
        // exists; otherwise it logs and leaves timeSetDone false so a later call can try. Example:
        // a call at status 2 logs; the next at status 3 sends, and later calls do nothing.
        try {
            if (!timeSetDone) {
                if (device != null && device.getStatusCode() == 3 && device.getConnection() != null) {
                    UtcTimestampRequest request = new UtcTimestampRequest(this);

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/time");
                    data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.POST);
                    data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());

                    JSONObject json = new JSONObject();
                    String timeJson = UtcTimestampRequest.buildPutRequest();
                    // The time text goes in the value field of the JSON body.
                    json.put("value", timeJson);
                    data.put("HTTP_REQUEST_JSON_KEY", json.toString());

                    Log.d(LOG_TAG, "Setting camera time to " + timeJson);
                    HttpManager.execute(device, request, data);
                    timeSetDone = true;
                } else {
                    Log.d(LOG_TAG, "Ignoring request to set time, invalid status: " + (device != null ? (Object) Integer.valueOf(device.getStatusCode()) : "null"));
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "unable to set time on fly", ex);
        }
    }

    /**
     * onAvailable binds the whole process to a connected Wi-Fi network whose SSID matches the
     * quoted camera name, ignoring case, once until the binding is dropped. It then switches the
     * device to USB-mode addressing at the default address, unpaired, requests info and GPS, and
     * refreshes.
     */
    private void createNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    final FlyDevice device = FlyApplication.getCache(activityContext).getHomeDevice();
                    if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String flyWifiName = "\"" + device.getName() + "\"";
                        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = manager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                            WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                            String ssid = wifiManager.getConnectionInfo().getSSID();
                            Log.d(LOG_TAG, "Network available " + ssid);
                            if (ssid != null && flyWifiName.equalsIgnoreCase(ssid)) {
                                synchronized (FlyCameraActivity.this) {
                                    if (!boundToFlyNetwork) {
                                        boundToFlyNetwork = true;
                                        Log.d(LOG_TAG, "Binding to fly network");
                                        boundNetwork = network;

                                        manager.bindProcessToNetwork(network);
                                        device.setPaired(false);
                                        device.setUsbMode(true);
                                        FlyApplication.getCache(activityContext).resetToDefaultAddress(device);
                                        requestFlyInfo();
                                        requestGpsStatus();
                                        scheduleStatusRefresh();
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    public Network getBoundNetwork() {
        return boundNetwork;
    }

    /**
     * Rebinds only when the process is bound elsewhere; before onAvailable has bound a network it
     * does nothing.
     */
    private void bindToFlyNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBoundNetwork() != null) {
            ConnectivityManager manager = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network boundNetwork = getBoundNetwork();
            if (!boundNetwork.equals(manager.getBoundNetworkForProcess())) {
                manager.bindProcessToNetwork(boundNetwork);
            }
        }
    }

    /**
     * Always true below M. From M, location services off shows the settings dialog and a missing
     * coarse location permission is requested with code 2; both return false so the caller stops
     * and waits.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ViewUtils.isLocationEnabled(this)) {
                DialogUtils.showLocationServiceDialog(this, null);
                return false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the gallery only once the serial number and BLE firmware version are known; while
     * either is empty or the N.A. marker, it requests info again and stops there. Otherwise the
     * gallery replaces the live view on the back stack and gets a presenter built from the session
     * store and the device.
     */
    @Override
    public void openBrowser() {
        hideDeviceListAnimated();
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        if (device == null) {
            Log.e(LOG_TAG, "onBrowserItemSelected() homeFlyDevice = null!");
        } else {
            String serialNumber = device.getSerialNumber().trim();
            String firmwareVersion = device.getBleFirmwareVersion();
            if (serialNumber.isEmpty() || serialNumber.equalsIgnoreCase("N.A.") || firmwareVersion.isEmpty() || firmwareVersion.equals("N.A.")) {
                // We may have not received the fly info from the camera yet,
                // request it and do nothing more, since data is missing
                this.requestFlyInfo();
                device.requestDeviceInfo();
            } else {
                FlyCameraMediaListFragment listFragment = newMediaListFragment(this);
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fly_slide_in_right, R.anim.fly_fade_out);
                fragmentTransaction.replace(R.id.fragmentContainer, listFragment, listFragment.getClass().getSimpleName());
                fragmentTransaction.addToBackStack("OnTheFly");

                Log.d(LOG_TAG, "Adding fragment to backstack: " + listFragment);
                fragmentTransaction.commit();
                // Setup media list controller
                mediaListController = new MediaListPresenter(ServiceLocator.getSessionStore(), listFragment, device);
            }
        }
    }

    /**
     * Presenter for the current gallery; cleared when a recreated activity pops the gallery.
     */
    private MediaListPresenter mediaListController;

    /**
     * Ends autopilot with analytics, closes an open live view menu, stops an active Facebook
     * stream, then lets the default back handling pop the gallery or finish.
     */
    @Override
    public void onBackPressed() {
        // Stop Autopilot/lockdown mode
        if (autopilotActive) {
            long now = System.currentTimeMillis();
            long duration = now - autopilotStartTime;

            GoogleAnalyticsUtils.sendTiming(getActivityContext(), "Autopilot", duration, "Autopilot duration", "Back pressed Live View");
        }
        autopilotActive = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null && fragment instanceof FlyLiveViewFragment) {
            FlyLiveViewFragment flyLiveViewFragment = (FlyLiveViewFragment) fragment;
            flyLiveViewFragment.closeMenuIfOpen();
        }
        // Close live streaming controls
        if (FlyCameraActivity.this.facebookStreamingActive) {
            FlyCameraActivity.this.stopLiveStream();
        }
        super.onBackPressed();
    }

    /**
     * Notify the FlyCameraActivity whether Autopilot is active.
     *
     * @param active
     */
    public void setAutopilotActive(boolean active) {
        FlyCameraActivity.autopilotActive = active;
    }

    /**
     * Set the autopilot start time
     *
     * @param time
     */
    public void setAutopilotStartTime(long time) {
        FlyCameraActivity.autopilotStartTime = time;
    }

    /**
     * Prompts the user when a firmware upgrade is available or required.
     */
    public void checkFirmwareUpgrade() {
        // Check for firmware updates
        final FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        // Reads the cached firmware only for a home camera with a known BLE firmware version and
        // status other than 4. The dialog shows only if the scheduler says a prompt is due or the
        // update is required, and the installed version is a version string older than the cached
        // one; example: 1.2.0 against 1.3.0 compares below zero and prompts.
        UpdateInfo firmware = null;
        boolean firmwareUpdateRequired = false;
        if (device != null && !device.getBleFirmwareVersion().equalsIgnoreCase("N.A.") && device.getStatusCode() != 4) {
            FirmwareManager fm = new FirmwareManager(this);
            firmware = fm.readCachedFirmware(device, false);
            if (firmware != null) {
                firmwareUpdateRequired = firmware.isRequired();
            }
        }
        if (FirmwareCheckScheduler.isPromptDue(this) || firmwareUpdateRequired) {
            boolean firmwareUpdateAvailable = false;
            if (device != null) {
                VersionComparator compare = new VersionComparator();
                String currentVersion = device.getBleFirmwareVersion();
                if (firmware != null && compare.isVersionString(currentVersion) && compare.compareVersions(currentVersion, firmware.getVersion()) < 0) {
                    firmwareUpdateAvailable = true;
                }
            }

            if (firmwareUpdateAvailable) {
                ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.CustomFontTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext, R.style.Theme_360fly_AlertDialogStyle);
                builder.setCancelable(false);
                builder.setTitle(R.string.firmware_upgrade_available_title);
                builder.setMessage(R.string.firmware_upgrade_available_message);

                builder.setPositiveButton(R.string.firmware_upgrade_available_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent upgradeCameraIntent = new Intent(getApplicationContext(), FlyUpdateCameraActivity.class);
                        upgradeCameraIntent.putExtra("device_id", device.getMacAddress());
                        upgradeCameraIntent.putExtra("firmware_update_checked", true);
                        startActivity(upgradeCameraIntent);
                    }
                });
                // A required update offers cancel, which finishes the activity; an optional one
                // offers later, which postpones the next prompt.
                if (firmwareUpdateRequired) {
                    // Firmware update is required
                    builder.setTitle(R.string.firmware_upgrade_required_title);
                    builder.setMessage(R.string.firmware_upgrade_required_message);
                    builder.setNegativeButton(R.string.firmware_upgrade_available_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                } else {
                    // Firmware update not required
                    builder.setNegativeButton(R.string.firmware_upgrade_available_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FirmwareCheckScheduler.postponePrompt(FlyCameraActivity.this);
                        }
                    });
                }

                builder.create().show();
            }
        }
    }

    /**
     * Handler method for asynchronous callback events that execute on the main
     * thread.
     *
     * @param e
     *            event type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent e) {
        // Station-mode cameras get the full handling of status, battery, storage, Wi-Fi, GPS and
        // profile events; for other cameras only found, station and seen events act, on the
        // drop-down or with a refresh.
        Log.d(LOG_TAG, "EventBus, onFlyDeviceEvent, e=" + e);

        if (e.getDevice().isStationMode()) {

            switch (e.getType()) {
                case BLE_DEVICE_FOUND:
                    if (e.getDevice().getConnection() == null) {
                        scheduleStatusRefresh();
                    }
                    break;
                case CAMERA_BATTERY_STATUS:
                case CAMERA_STORAGE_STATUS:
                    updateDeviceStatus(e.getDevice());
                    break;
                case BLE_CONNECTED_AND_INITIALIZED:
                    setTitleText(e.getDevice().getName());
                    updateDeviceStatus(e.getDevice());
                    scheduleStatusRefresh();
                    break;
                case STATION_ESTABLISHED:
                    scheduleStatusRefresh();
                    break;
                case CAMERA_WIFI_STATUS:
                    if (e.getDevice().isWifiConnected()) {
                        reconnectToDevice(e.getDevice());
                    } else {
                        setConnectedSsid(null);
                        e.getDevice().setPaired(false);
                        scheduleStatusRefresh();
                    }
                    break;
                case CAMERA_STATUS:
                    refreshCameraStatus();
                    break;
                case GPS_STATUS:
                    updateOverlayButton();
                    break;
                case CAMERA_PROFILE:
                    if (e.getDevice() != null) {
                        FlyCameraProfile profile = e.getDevice().getProfile();
                        if (profile != null) {
                            // The profile maps to the value saved for mode setting 1: FullRes24 is
                            // 0, ProMode 1, SlowMotion 2; any other profile saves nothing.
                            int profileVal = -1;
                            switch (profile) {
                                case ProMode:
                                    profileVal = 1;
                                    break;
                                case FullRes24:
                                    profileVal = 0;
                                    break;
                                case SlowMotion:
                                    profileVal = 2;
                                    break;
                            }
                            if (profileVal != -1) {
                                FlyModeSetting videoSettings = e.getDevice().getModeSetting(this, 1);
                                if (videoSettings != null) {
                                    videoSettings.setValue(profileVal);
                                    videoSettings.saveSelection(this, e.getDevice().getMacAddress());
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (e.getType()) {
                case BLE_DEVICE_FOUND:
                    refreshDeviceList();
                    break;
                case STATION_ESTABLISHED:
                    scheduleStatusRefresh();
                    break;
                case CAMERA_SEEN:
                    // Camera seen events repeat with every scan, limit the
                    // list updates.
                    long now = System.currentTimeMillis();
                    // Limits list redraws to one per second: seen events at 0, 400 and 1200 ms
                    // relative to a redraw redraw only again at 1200.
                    if (now - lastCameraSeenTime > 1000L) {
                        lastCameraSeenTime = now;
                        getDeviceAdapter().notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the Facebook login: success installs the returned access token and asks
        // the user to tap LIVE again; cancel or error explains why. Every branch clears the
        // pending flag and dismisses the progress dialog.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            boolean facebookLoginSuccessful = data.getBooleanExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL", false);
            if (facebookLoginSuccessful) {
                Log.i(LOG_TAG, "facebook log in success");
                facebookLoginPending = false;
                AccessToken accessToken = (AccessToken) data.getParcelableExtra("EXTRA_FACEBOOK_ACCESS_TOKEN");
                AccessToken.setCurrentAccessToken(accessToken);
                Log.d(LOG_TAG, "Facebook accesstoken: " + accessToken);

                DialogUtils.showMessageDialog(this, "Facebook Log in", "You can now start live streaming to Facebook. Please tap LIVE again.");
                progressDialog.dismiss();
            } else {
                String errorMessage = data.getStringExtra("EXTRA_FACEBOOK_ERROR_MESSAGE");
                if (errorMessage == null) {
                    Log.i(LOG_TAG, "facebook log in cancelled");
                    facebookLoginPending = false;
                    DialogUtils.showMessageDialog(this, "Facebook Log in error", "You cannot live stream to Facebook without logging in and allowing 360fly to post to Facebook for you.");
                    progressDialog.dismiss();
                } else {
                    facebookLoginPending = false;
                    DialogUtils.showMessageDialog(this, "Facebook Log in error", errorMessage);
                    progressDialog.dismiss();
                }
            }
        }
        // Codes 2 and 3 belong to the YouTube account flow: 2 returns the picked account, which is
        // stored, saved and followed by another YouTube toggle; 3 with a result other than OK
        // reopens the account picker.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString("authAccount");
                    if (accountName != null) {
                        googleAccountName = accountName;
                        googleCredential.setSelectedAccountName(accountName);
                        LiveStreamingUtils.saveAccountName(this, googleAccountName);
                        toggleYoutubeLiveStream();
                    }
                }
                break;
            case 3:
                if (resultCode != RESULT_OK) {
                    LiveStreamingUtils.startAccountPicker(this, googleCredential);
                }
                break;
            default:
                break;
        }

        // Request code 1 is the Bluetooth-enable request sent from onStart, showDeviceList, the
        // BLE listener and the location result.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Bluetooth was enabled, perform a BLE scan
            FlyApplication.getBleManager(this).startScan(3000, /*repeat*/false, /*initialSetup*/false);
        }
    }

    /**
     * Hook with an empty body for subclasses.
     */
    public void onLiveViewHidden() {
        // Override to implement specific actions, if necessary, on
        // subclasses required on changing live view fragments
    }

    public void onStopCleanup() {
        // Override to implement specific actions required
        // on subclasses
    }

    /**
     * Override to implement specific actions required
     * on subclasses when their respective list is ready.
     */
    public void onListReady() {
    }

    /**
     * Override to implement specific actions required
     * on subclasses, when their respective LiveView is ready
     */
    public void onLiveViewReady() {
    }

    /**
     * Override to implement and share autopilot button
     *
     * @return ImageButton for autopilot
     */
    public ImageButton getOverlayButton() {
        return overlayButton;
    }

    /**
     * Override to implement share autopilot button
     *
     * @param overlayButton for autopilot
     */
    public void setOverlayButton(ImageButton overlayButton) {
        this.overlayButton = overlayButton;
    }

    /**
     * GPS OFF hides the button, ON shows it unselected and FIXED shows it selected; with no button
     * or no home camera nothing changes.
     */
    public void updateOverlayButton() {
        if (getOverlayButton() != null) {
            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
            if (device != null) {
                switch (device.getGpsStatus()) {
                    case OFF:
                        getOverlayButton().setVisibility(View.INVISIBLE);
                        break;
                    case ON:
                        getOverlayButton().setVisibility(View.VISIBLE);
                        getOverlayButton().setSelected(false);
                        break;
                    case FIXED:
                        getOverlayButton().setVisibility(View.VISIBLE);
                        getOverlayButton().setSelected(true);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    public void resetBatteryWarning(){
        hideBanner();
    }

    /**
     * Read and unwrap any downloaded content specified within these preferences.
     */
    public void importDownloadedFiles(){
        // Set the preferences reference aka storage map of all downloaded files so far.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("downloadFilesPrefs",
                Context.MODE_PRIVATE);

        // Do nothing if already set.
        if(!prefs.getAll().isEmpty())
            return;

        /*
         * Unwrap any downloaded content files.
         */
        File[] contentFiles = LibraryCommonUtils.listContentFiles(null);

        // Nothing to do when no content.
        if (contentFiles == null)
            return;

        /*
         * Repopulate the preferences from the saved contents of the files.
         */
        for(File f : contentFiles){
            // Load the content from the properties file.
            Properties p = PropertyUtils.loadProperties(f.getName());
            // Runs only when the downloaded-files preferences are empty. Files without properties
            // are skipped; for the rest the content_uuid property is stored as both key and value,
            // or an empty key when it is missing.
            if(p != null && !p.isEmpty()){
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // Confirmation.
                String downloadedKey = p.getProperty("content_uuid", "");

                // Set the content id as the key to indicate it is downloaded.
                prefsEditor.putString(downloadedKey, downloadedKey);

                // Store with the editor.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Starts or stops the Youtube live stream.
     */
    public void toggleYoutubeLiveStream() {
        // Stop Autopilot/lockdown mode
        if (autopilotActive) {
            // Starting or stopping a stream ends autopilot first, as the Facebook toggle does.
            long now = System.currentTimeMillis();
            long duration = now - autopilotStartTime;

            GoogleAnalyticsUtils.sendTiming(getActivityContext(), "Autopilot", duration, "Autopilot duration", "OnMyCamera pressed");
        }
        autopilotActive = false;

        // Asks for account access with request 123 when it is missing; the flow goes on without
        // waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    123);
        }
        // Starting needs a saved account name; with none the account picker opens and its result,
        // request 2 in onActivityResult, calls this method again. With one, a session connection
        // is built from the static options and bound to the YouTube service, reporting through
        // liveStreamHandler. Stopping sends the event data and unbinds.
        if (!youtubeStreamingActive) {

            streamingPlatform = StreamingPlatform.YOUTUBE;

            googleCredential = GoogleAccountCredential.usingOAuth2(
                            getApplicationContext(), Arrays.asList(LiveStreamingUtils.SCOPES));
            googleAccountName = LiveStreamingUtils.getAccountName(this);
            if (googleAccountName == null) {
                youtubeStreamingActive = !youtubeStreamingActive;
                LiveStreamingUtils.startAccountPicker(this, googleCredential);
            }
            googleCredential.setSelectedAccountName(googleAccountName);
            if (googleAccountName != null) {
                progressDialog.setMessage("Create live streaming service");
                progressDialog.show();

                liveStreamService = new StreamerSessionConnection(
                        this, liveStreamResolution, liveStreamBitrate, liveStreamPrivacy.name(), liveStreamOrientation.name(), liveStreamTitle, liveStreamDescription, !isStationMode(), liveStreamHandler);
                YoutubeLiveApi.bindYoutubeService(this, liveStreamService, !isStationMode());

            }
        } else {
            progressDialog.setMessage("Ending live streaming service");
            progressDialog.show();
            YoutubeLiveApi.sendEventDataAndUnbind(this, liveStreamService);
        }

        // The active flag flips here; messages 10 and 11 in handleMessage flip it again after a
        // service error.
        youtubeStreamingActive = !youtubeStreamingActive;

    }

    public void toggleInvertLiveView() {
        // Successive calls give 1, 0, 1 and so on.
        liveViewInverted = (1 + liveViewInverted) % 2;
        Log.d(LOG_TAG, "InvertLiveView is: " + liveViewInverted);
    }

    /**
     * Starting requires a current, unexpired token holding all three publishing permissions;
     * without one the login activity starts with request 1001, in station mode only when no login
     * is pending and without the progress dialog. With a valid token the visible HTTP live view
     * shows the platform dialog. Stopping reports through FacebookLiveHelper and clears the active
     * flag.
     */
    public void toggleFacebookLiveStream() {
        // Stop Autopilot/lockdown mode
        if (autopilotActive) {
            long now = System.currentTimeMillis();
            long duration = now - autopilotStartTime;

            GoogleAnalyticsUtils.sendTiming(getActivityContext(), "Autopilot", duration, "Autopilot duration", "OnMyCamera pressed");
        }
        autopilotActive = false;

        if (!facebookStreamingActive) {
            streamingPlatform = StreamingPlatform.FACEBOOK;
            Log.d(LOG_TAG, "Facebook accessToken: " + AccessToken.getCurrentAccessToken());
            Log.d(LOG_TAG, "Binding live streaming service");
            if (AccessToken.getCurrentAccessToken() == null ||
                    AccessToken.getCurrentAccessToken().isExpired() ||
                    !AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList(new String[]{"publish_actions", "manage_pages", "publish_pages"}))) {
                // A valid access token does not exist, launch the facebook login
                ArrayList<String> publishingPermissions = new ArrayList<>(Arrays.asList(new String[]{"publish_actions", "manage_pages", "publish_pages"}));

                if (isStationMode()) {
                    Log.d(LOG_TAG, "Login in station mode");
                    if (!facebookLoginPending) {
                        facebookLoginPending = true;
                        // Log in but dont go back to the main screen
                        startActivityForResult(FlyFacebookLoginActivity.createIntent(this, publishingPermissions, 1, false), 1001);
                    }
                } else {
                    progressDialog.setMessage("Checking Facebook login");
                    progressDialog.show();
                    startActivityForResult(FlyFacebookLoginActivity.createIntent(this, publishingPermissions, 1, true), 1001);
                }
            } else {
                // A valid access token exists, start the stream
                Log.d(LOG_TAG, "Facebook accesstoken: " + AccessToken.getCurrentAccessToken());
                FlyCameraHTTPLiveViewFragment lvFragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
                if (lvFragment != null && lvFragment.isVisible()) {
                    lvFragment.showPlatformDialog();
                }
            }
        } else {
            FacebookLiveHelper.reportAndStop(this, liveStreamController);
            facebookStreamingActive = !facebookStreamingActive;
        }
    }

    /**
     * Streaming connections receive the negation of this flag.
     */
    public boolean isStationMode() {
        FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
        return device != null && device.getWifiType() == WifiConfig.Type.STA;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Messages come from the streaming connections through liveStreamHandler. Codes other than
        // 3 go through the YouTube checks: 10 and 11 restore the live view and report the error, 7
        // switches the view to streaming, 9 dismisses the progress dialog and 6 changes its text.
        // Then 563, 566, 5610 and 1004 handle the Facebook side.
        if (msg.what != 3) {

            if (msg.what == 11) {
                progressDialog.dismiss();
                FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
                Log.d(LOG_TAG, "After error Fragment: " + fragment);
                if (fragment != null && fragment.isVisible()) {
                    // On error the mode icon comes back, stream controls still shown are rotated
                    // away, stream state and UI reset and the record controls return; the YouTube
                    // service is then unbound and its flag flipped back.
                    fragment.updateModeSettingsIcon().setVisibility(View.VISIBLE);
                    if (!fragment.isStreamControlsHidden()) {
                        Log.d(LOG_TAG, "Toggle live streaming controls");
                        fragment.rotateControls();
                    }
                    fragment.clearLivestreamState();
                    fragment.resetLivestreamUi();
                    fragment.setRecordLayoutVisibility(View.VISIBLE);
                }
                DialogUtils.showMessageDialog(this, "Youtube live streaming error", msg.getData().getString("error"));
                YoutubeLiveApi.sendEventDataAndUnbind(this, liveStreamService);
                youtubeStreamingActive = !youtubeStreamingActive;
            } else if (msg.what == 7) {
                progressDialog.dismiss();
                FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
                Log.d(LOG_TAG, "Fragment: " + fragment);
                if (fragment != null && fragment.isVisible()) {
                    fragment.configureMenuGeometry();
                    fragment.showSettingsDialog().setVisibility(View.GONE);
                    fragment.updateModeSettingsIcon().setVisibility(View.GONE);
                    fragment.setStreamControlsHidden(true);
                    fragment.setStreamingStatusVisibility(View.VISIBLE);
                    fragment.dismissUpgradeDialog();
                }
            } else if (msg.what == 10) {
                progressDialog.dismiss();
                FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
                Log.d(LOG_TAG, "After error Fragment: " + fragment);
                if (fragment != null && fragment.isVisible()) {
                    fragment.updateModeSettingsIcon().setVisibility(View.VISIBLE);
                    if (!fragment.isStreamControlsHidden()) {
                        Log.d(LOG_TAG, "Toggle live streaming controls");
                        fragment.rotateControls();
                    }

                    fragment.clearLivestreamState();
                    fragment.resetLivestreamUi();
                    fragment.setRecordLayoutVisibility(View.VISIBLE);
                }
                DialogUtils.showMessageDialog(this, "Youtube live streaming error", msg.getData().getString("error"));
                YoutubeLiveApi.sendEventDataAndUnbind(this, liveStreamService);
                youtubeStreamingActive = !youtubeStreamingActive;
            } else if (msg.what == 9) {
                progressDialog.dismiss();
            } else if (msg.what == 6) {
                progressDialog.setMessage("Setting Youtube live streaming event live");
            }

        }

        // 563 marks the Facebook stream active and lays out the menu; 566 hides the settings, mode
        // and tuning controls and shows the streaming status.
        if (msg.what == 563) {
            progressDialog.dismiss();
            facebookStreamingActive = !facebookStreamingActive;
            FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
            Log.d(LOG_TAG, "Fragment: " + fragment);
            if (fragment != null && fragment.isVisible()) {
                fragment.configureMenuGeometry();
            }
        } else if (msg.what == 566) {
            FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                fragment.showSettingsDialog().setVisibility(View.GONE);
                fragment.updateModeSettingsIcon().setVisibility(View.GONE);
                fragment.dismissTuningDialog().setVisibility(View.GONE);
                fragment.setStreamControlsHidden(true);
                fragment.setStreamingStatusVisibility(View.VISIBLE);
                fragment.dismissUpgradeDialog();
            }
        }
        else if (msg.what == 5610) {
            progressDialog.dismiss();

            // When present, obj is a two-element String array holding the dialog title and
            // message.
            if (msg.obj != null) {
                // Custom message
                final String[] messages = (String[]) msg.obj;
                DialogUtils.showMessageDialog(this, messages[0], messages[1]);
            }
            FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
            Log.d(LOG_TAG, "After error Fragment: " + fragment);
            if (fragment != null && fragment.isVisible()) {
                restoreLiveStreamControls();
                if (!fragment.isStreamControlsHidden()) {
                    Log.d(LOG_TAG, "Toggle live streaming controls");
                    fragment.rotateControls();
                }

                fragment.clearLivestreamState();
                fragment.setStreamingStatusVisibility(View.GONE);
                fragment.restoreButtonStates();
                fragment.resetLivestreamUi();
                fragment.setRecordLayoutVisibility(View.VISIBLE);
                fragment.setStreamingActive(false);
                fragment.setStreamControlsHidden(false);
            }
        }

        if (msg.what == 1004) {
            // Here obj must be a two-element String array of title and message.
            final String[] messages = (String[]) msg.obj;
            DialogUtils.showMessageDialog(this, messages[0], messages[1]);
            FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
            Log.d(LOG_TAG, "After error Fragment: " + fragment);
            if (fragment != null && fragment.isVisible()) {
                // When disableButtons returns false, the screen follows the sensor orientation
                // again.
                if (!fragment.disableButtons()) {
                    // Switching to Autorotate mode
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                restoreLiveStreamControls();
                fragment.setStreamingStatusVisibility(View.GONE);
                fragment.restoreButtonStates();
                if (!fragment.isStreamControlsHidden()) {
                    Log.d(LOG_TAG, "Toggle live streaming controls");
                    fragment.rotateControls();
                }

                fragment.clearLivestreamState();
                fragment.resetLivestreamUi();
                fragment.setRecordLayoutVisibility(View.VISIBLE);
                // Stops the current platform's stream while the fragment is visible.
                stopLiveStream();
                fragment.setStreamingActive(false);
                fragment.setStreamControlsHidden(false);
            }
        }

        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    /**
     * Restores the live view controls after live streaming ends.
     */
    public void toggleRecordingMode() {
        // Same restoration as message 1004 without a dialog and without stopping the stream.
        FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
        if (fragment != null && fragment.isVisible()) {
            Log.d(LOG_TAG, "Fragment: " + fragment);
            if (!fragment.disableButtons()) {
                // Switching to Autorotate mode
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            restoreLiveStreamControls();
            if (!fragment.isStreamControlsHidden()) {
                Log.d(LOG_TAG, "Toggle live streaming controls");
                fragment.rotateControls();
            }

            fragment.clearLivestreamState();
            fragment.resetLivestreamUi();
            fragment.setRecordLayoutVisibility(View.VISIBLE);
        }
    }

    // Live streaming records the phone audio, so the record audio permission is needed first
    public void startLiveStreamWithAudioPermission() {
        // Without the permission this shows a rationale dialog or requests directly with code 3; a
        // grant sets pendingLiveStreamStart so onPostResume starts the toggle. With the permission
        // the toggle runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.RECORD_AUDIO)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(FlyCameraActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                3);
                    }
                };
                DialogUtils.showNonCancelableDialog(this,
                        "Live streaming info",
                        "The live stream is using the phone mic to record the audio. Without the permission to record the phone audio you cannot start a live stream. Later versions will use the camera audio instead of the phone audio.", listener);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        3);
            }
        } else {
            toggleFacebookLiveStream();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before toggling so one grant starts one stream.
        if (pendingLiveStreamStart) {
            pendingLiveStreamStart = false;
            toggleFacebookLiveStream();
        }
    }

    /**
     * Setter for live stream start time
     *
     * @param time
     */
    private void setLiveStreamStartTime(long time) {
        FlyCameraActivity.liveStreamStartTime = time;
    }

    /**
     * Getter for live stream start time
     *
     * @return
     */
    private long getLiveStreamStartTime() {
        return FlyCameraActivity.liveStreamStartTime;
    }

    /**
     * Start the Facebook Live Stream
     */
    public void startFacebookLiveStream() {
        // Records the start time that stopLiveStream uses for the duration, sends analytics for
        // bitrate, page use (0 with no page, 1 with one), resolution and orientation, then builds
        // the RTMP connection from the static options and binds it; its results reach
        // handleMessage.
        setLiveStreamStartTime(System.currentTimeMillis());
        GoogleAnalyticsUtils.sendEvent(
                getActivityContext(),
                "Facebook Live Streaming",
                "Facebook LS Started",
                "Facebook LS Started");
        GoogleAnalyticsUtils.sendEventWithValue(
                getActivityContext(),
                "Facebook Live Streaming",
                "Facebook LS Bitrate",
                "Facebook LS Bitrate",
                liveStreamBitrate);
        if (facebookPageId == null) {
            GoogleAnalyticsUtils.sendEventWithValue(
                    getActivityContext(),
                    "Facebook Live Streaming",
                    "Facebook LS Page",
                    "Facebook LS Page",
                    0);
        } else {
            GoogleAnalyticsUtils.sendEventWithValue(
                    getActivityContext(),
                    "Facebook Live Streaming",
                    "Facebook LS Page",
                    "Facebook LS Page",
                    1);
        }
        GoogleAnalyticsUtils.sendEventWithValue(
                getActivityContext(),
                "Facebook Live Streaming",
                "Facebook LS Resolution",
                "Facebook LS Resolution",
                liveStreamResolution);
        if (LiveStreamingUtils.Orientation.UP == liveStreamOrientation) {
            GoogleAnalyticsUtils.sendEvent(
                    getActivityContext(),
                    "Facebook Live Streaming",
                    "Facebook LS Orientation",
                    "Facebook LS UP Orientation");
        } else {
            GoogleAnalyticsUtils.sendEvent(
                    getActivityContext(),
                    "Facebook Live Streaming",
                    "Facebook LS Orientation",
                    "Facebook LS DOWN Orientation");
        }
        liveStreamController = new RtmpStreamerConnection(
                FlyCameraActivity.this,
                liveStreamResolution,
                liveStreamBitrate,
                facebookPageId,
                facebookPageName,
                liveStreamPrivacy.name(),
                liveStreamOrientation.name(),
                liveStreamTitle,
                liveStreamDescription,
                !isStationMode(),
                liveStreamHandler);
        FacebookLiveHelper.bindFacebookService(this, liveStreamController, !isStationMode());
    }

    /**
     * Stop the active live stream, and log the stream duration with analytics
     */
    public void stopLiveStream() {

        // Facebook stops send a stop event and the time since startFacebookLiveStream, for example
        // 60000 ms for a start at 10000 and stop at 70000, then toggle off; YouTube only toggles;
        // FLY360 falls to the default.
        switch (streamingPlatform) {
            case FACEBOOK:
                long now = System.currentTimeMillis();
                long livestreamDuration = now - getLiveStreamStartTime();
                GoogleAnalyticsUtils.sendEvent(
                        getActivityContext(),
                        "Facebook Live Streaming",
                        "Facebook LS Stopped",
                        "Facebook LS Stopped");
                GoogleAnalyticsUtils.sendTiming(
                        getActivityContext(),
                        "Facebook Live Streaming",
                        livestreamDuration,
                        "Facebook LS Duration",
                        "Facebook LS Duration");
                toggleFacebookLiveStream();
                break;
            case YOUTUBE:
                toggleYoutubeLiveStream();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the mode icon again and, when it is selected, its tuning dialog.
     */
    private void restoreLiveStreamControls() {
        FlyCameraHTTPLiveViewFragment fragment = (FlyCameraHTTPLiveViewFragment) this.getSupportFragmentManager().findFragmentByTag(FlyCameraHTTPLiveViewFragment.class.getSimpleName());
        if (fragment != null && fragment.isVisible()) {
            fragment.updateModeSettingsIcon().setVisibility(View.VISIBLE);
            if (fragment.updateModeSettingsIcon().isSelected()) {
                fragment.dismissTuningDialog().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Platform chosen by each toggle when starting; stopLiveStream handles FACEBOOK and YOUTUBE.
     */
    enum StreamingPlatform {
        FACEBOOK,
        YOUTUBE,
        FLY360
    }
}
