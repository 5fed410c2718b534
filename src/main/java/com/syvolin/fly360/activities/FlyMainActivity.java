/*
 * Runs the main tabbed screen and keeps process-wide records of the current Wi-Fi network, a
 * numeric network state, the network type and whether the phone is on a known camera's network.
 * Data flows through broadcasts: a connectivity change is handled on a worker thread that updates
 * those records and asks the home device for its info; the info-finished broadcast stores the
 * device and requests disk and status data; and every status reply, success or server error,
 * schedules the next status request two seconds later. That last step keeps polling going while
 * the device stays cached with a connection. The receivers that depend on visibility are
 * registered through the receiversPending flag. Whichever of onStart or the app-visible broadcast
 * comes first registers them, and the app-invisible broadcast removes them and re-arms the flag.
 * onResume also sends pending camera activation posts, runs one-time file cleanup and starts a
 * firmware check when a non-camera data network is present.
 */
package com.syvolin.fly360.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.StringHolder;
import com.syvolin.fly360.UpdateInfo;
import com.syvolin.fly360.adapters.MainPagerAdapter;
import com.syvolin.fly360.auth.AuthStore;
import com.syvolin.fly360.ble.FlyBleEvent;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.controls.FlyCameraViewPager;
import com.syvolin.fly360.fragments.BaseFlyFragment;
import com.syvolin.fly360.fragments.ParentFragment;
import com.syvolin.fly360.http.DeviceInfoRequest;
import com.syvolin.fly360.http.DiskStatusRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyDeviceStatusRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.services.FlyHTTPRequestService;
import com.syvolin.fly360.handlers.ActivityVisibilityHandler;
import com.syvolin.fly360.handlers.HTTPRequestLauncher;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.utils.FirmwareManager;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Extends CameraStatusBanner, whose refreshStatus is called on resume and on BLE events, and
 * receives firmware check results through the FirmwareListener callbacks at the end of the class.
 */
public class FlyMainActivity extends CameraStatusBanner implements FirmwareManager.FirmwareListener {

    /**
     * Static, so it outlives this instance. onCreate reads it from the launching intent, and the
     * first onResume consumes it by opening the camera screen, then resets it to false so that
     * happens once.
     */
    private static boolean firstRunFromSetup = false;

    /**
     * Tab index, where tabs 1 to 3 map to pager pages 0 to 2, so the page is always selectedTab -
     * 1. Tab 0 opens a separate activity and is never stored here. The value stays -1 only until
     * onCreate sets it.
     */
    private int selectedTab = -1;

    /**
     * Created in onCreate with this activity as its listener, so version checks and downloads
     * report back through onUpToDate, onFirmwareReady, onDownloaded and onFailure.
     */
    private FirmwareManager firmwareUpdater;

    /**
     * Volatile so the unsynchronized getNetworkState reads the latest value; writes go through the
     * synchronized setter. handleConnectivityChange stores 1 when Wi-Fi is off and the active
     * network is not mobile, 2 when Wi-Fi is on with no active network, 3 on a connected Wi-Fi
     * network, and 4 when Wi-Fi is off and mobile is active. The value is 0 until the first
     * change.
     */
    private static volatile int networkState = 0;

    /**
     * Snapshot of networkState taken at every onPause.
     */
    private static int lastPausedState = 0;

    /**
     * Snapshot taken by saveNetworkState and compared by hasNetworkStateChanged.
     */
    private static int savedNetworkState = 0;

    /**
     * Network name exactly as NetworkInfo.getExtraInfo returns it, with the surrounding quotes
     * that the code strips before SSID lookups. It is null when no Wi-Fi network is known, which
     * makes the next Wi-Fi broadcast count as a fresh connection.
     */
    private static String currentNetwork = null;

    /**
     * Holds "FLY_NETWORK" after switching to a cached camera SSID, "OTHER_NETWORK" after switching
     * to any other Wi-Fi network, and null when there is no Wi-Fi connection.
     */
    private static String networkType = null;

    private static boolean connectedToFlyCamera = false;

    // Boolean to avoid multiple dialogs showing
    private static boolean showingDialog = false;

    /**
     * Assigned only in initializeAfterLogin, so it is null before that and selectTab checks for
     * it.
     */
    private TabLayout tabLayout;

    private FlyCameraViewPager viewPager;

    private TextView statusBannerText;

    private FrameLayout statusBanner;

    /**
     * Replaced by a new AuthStore on every onCreate through initCameraManager.
     */
    private AuthStore cameraManager = null;

    /**
     * While true, onResume and onPostCreate skip initialization. It is cleared by a result for
     * request code 2 or by a back press, which also initializes immediately.
     */
    private boolean awaitingLogin = false;

    /**
     * Set at the start of initializeAfterLogin, so the toolbar, pager and tab setup are built once
     * even though onPostCreate, onResume, onConfigurationChanged and onBackPressed can each
     * trigger it.
     */
    private boolean initialized = false;

    private boolean connectionFlag = false;

    /**
     * Kept so that a newer disk status request can cancel one still in flight for the same screen.
     */
    private DiskStatusRequest diskStatusRequest;

    /**
     * Kept so that infoDoneReceiver can cancel an in-flight status request before starting a new
     * one.
     */
    private FlyDeviceStatusRequest deviceStatusRequest;

    private TextView toolbarTitle;

    private ImageView navigationIcon;

    private ImageView logoView;

    /**
     * Makes the storage migration and old-file cleanup run at most once per activity instance, and
     * only after read storage permission is held.
     */
    private boolean cloudCleanupDone = false;

    /**
     * Taken in onCreate; used to test for a non-camera data network and to unbind the process from
     * a camera network before going online.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Tab 0 does not move the pager. It launches the camera activity with REORDER_TO_FRONT so an
     * existing instance is brought forward rather than stacked. It then returns, leaving
     * selectedTab and the toolbar on the previous tab. For tabs 1 to 3, tab 2 for example gives
     * selectedTab 2 and pager page 1.
     */
    TabLayout.OnTabSelectedListener mTabSelectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d("FlyMainActivity", "tab: onTabSelected: " + tab.getPosition());

            switch (tab.getPosition()) {
                case 0:
                    Intent cameraIntent = new Intent(FlyMainActivity.this, FlyCameraActivity.class);
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    cameraIntent.putExtra("from_app", true);
                    startActivity(cameraIntent);
                    return;
                case 1:
                    selectedTab = 1;
                    viewPager.setCurrentItem(selectedTab - 1);
                    break;
                case 2:
                    selectedTab = 2;
                    viewPager.setCurrentItem(selectedTab - 1);
                    break;
                case 3:
                    selectedTab = 3;
                    viewPager.setCurrentItem(selectedTab - 1);
                    break;
            }

            // Runs after the pager moved, because the tab 3 case reads the fragment on the newly
            // current page.
            updateToolbarForTab();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Log.d("FlyMainActivity", "tab: onTabUnselected: " + tab.getPosition());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Log.d("FlyMainActivity", "tab: onTabReselected: " + tab.getPosition());
        }
    };

    /**
     * Receives each camera activation POST result from HTTPRequestLauncher in arg1, as an HTTP
     * code, or a negative value when the request failed before any response. Any 2xx or a 400 is
     * accepted. Only a 201 clears the whole camera_info_pref file, which removes the camera list,
     * the per-camera keys and time_sent together. For example, 201 clears, 200 keeps the data, and
     * 404 or -1 only logs.
     */
    private final Handler activationHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.arg1 < 0) {
                Log.i("FlyMainActivity", "actdebug:Error, quite early");
            } else {
                Log.d("FlyMainActivity", "actdebug:Camera activation result = " + msg.arg1);
                if ((msg.arg1 == HttpURLConnection.HTTP_BAD_REQUEST) ||
                    (msg.arg1 >= HttpURLConnection.HTTP_OK && msg.arg1 <= 299)) {
                    if (msg.arg1 == HttpURLConnection.HTTP_CREATED) {
                        Log.i("FlyMainActivity", "actdebug:Clear the sharedPreferences data");
                        SharedPreferences mSharedPreferences = getSharedPreferences("camera_info_pref", FlyMainActivity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.clear();
                        editor.commit();
                    }
                } else {
                    Log.i("FlyMainActivity", "actdebug:Error, quite early");
                }

            }
        }
    };

    public void setStatusBannerText(TextView textView) {
        statusBannerText = textView;
    }

    public void setStatusBanner(FrameLayout view) {
        statusBanner = view;
    }

    public void setCameraManager(AuthStore cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * The name and type accessors synchronize on the class, the same monitor
     * handleConnectivityChange takes, so worker threads from several broadcasts see consistent
     * values.
     */
    public static synchronized String getCurrentNetwork() {
        return currentNetwork;
    }

    public static synchronized void setCurrentNetwork(final String network) {
        currentNetwork = network;
    }

    public static synchronized String getNetworkType() {
        return networkType;
    }

    public static synchronized void setNetworkType(final String newNetworkType) {
        networkType = newNetworkType;
    }

    public static int getNetworkState() {
        return networkState;
    }

    public static synchronized void setNetworkState(int state) {
        networkState = state;
    }

    public static synchronized void setConnectedToFlyCamera(boolean value) {
        connectedToFlyCamera = value;
    }

    /**
     * Paired with hasNetworkStateChanged. For example, save while the state is 3, then a later
     * change to 1 makes hasNetworkStateChanged return true.
     */
    public static void saveNetworkState() {
        savedNetworkState = networkState;
    }

    public static boolean hasNetworkStateChanged() {
        return savedNetworkState != networkState;
    }

    /**
     * True only for state 1, which handleConnectivityChange sets when Wi-Fi is off and the active
     * network is not mobile.
     */
    public static boolean isWifiDisabled() {
        return networkState == 1;
    }

    /**
     * Registered for both Wi-Fi state and connectivity broadcasts, but only the connectivity
     * action recomputes networkState. Each broadcast gets its own thread, so several can run at
     * once and share state only through the synchronized static accessors.
     */
    private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            new Thread(new Runnable() {

                public void run() {
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        handleConnectivityChange();
                    }

                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // From Android N on, when the connection library holds a camera network, the
                    // process is bound to it and that network's info replaces the default. This
                    // lets a camera network be judged even when another network is the system
                    // default.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (FlyConnectionUtils.getFlyNetwork() != null) {
                            cm.bindProcessToNetwork(FlyConnectionUtils.getFlyNetwork());
                            networkInfo = cm.getNetworkInfo(FlyConnectionUtils.getFlyNetwork());
                        }
                    }

                    // do nothing if not connected to wifi
                    if (networkInfo == null || !networkInfo.isConnected() || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        Log.d("FlyMainActivity", "No network");
                        setNetworkType(null);
                        setCurrentNetwork(null);
                        return;
                    }

                    // if network for connection just finished
                    String knownNetwork = getCurrentNetwork();
                    // The first Wi-Fi network seen after a null record is only recorded and
                    // queried. Network type and camera flags are not set on this path.
                    if (knownNetwork == null) {
                        setCurrentNetwork(networkInfo.getExtraInfo());
                        requestFlyInfo();
                    } else // else do nothing if currentnetwork equals new network
                    {
                        // Same name as before, so this is a repeat broadcast for the current
                        // network and nothing changes.
                        if (knownNetwork.equals(networkInfo.getExtraInfo())) {
                            Log.d("FlyMainActivity", "Already connected to " + networkInfo.getExtraInfo());
                        } else // if new wifi network alert
                        {
                            Log.d("FlyMainActivity", "Wifi Network changed to " + networkInfo.getExtraInfo());

                            // The network changed, so upload status tied to the old network is
                            // dropped before the new one is recorded and queried.
                            clearWifiPreferences();

                            setCurrentNetwork(networkInfo.getExtraInfo());
                            requestFlyInfo();

                            try {
                                // Removes the first and last characters, the quotes, to get the
                                // bare SSID for the cache lookup. A name shorter than two
                                // characters, or a null one, throws here; the catch logs it and
                                // the code continues down the non-camera path.
                                String currentExtra = networkInfo.getExtraInfo().substring(1, networkInfo.getExtraInfo().length() - 1);

                                // A known camera SSID marks the phone as on a camera network and
                                // returns early, skipping the activation posts and the address
                                // clearing below.
                                if (FlyApplication.getCache(FlyMainActivity.this).getDeviceBySsid(currentExtra) != null) {

                                    Log.d("FlyMainActivity", "Network is a fly camera");
                                    setNetworkType("FLY_NETWORK");
                                    setConnectedToFlyCamera(true);

                                    FlyDeviceManager.sendBroadcast(getApplicationContext(), "WIFI_NETWORK_CHANGED_ACTION");
                                    return;
                                }
                            } catch (Exception ex) {
                                //badly formatted network
                                Log.e("FlyMainActivity", "Empty or single char networks");
                            }

                            Log.i("FlyMainActivity", "Wifi connection in fly MAIN activity 2");
                            // Treated as an ordinary network: activation posts are tried, though
                            // activateCameras sends nothing unless a non-camera data network is
                            // active, and cached device addresses are cleared before listeners are
                            // told.
                            activateCameras(activationHandler);
                            setConnectedToFlyCamera(false);
                            setNetworkType("OTHER_NETWORK");
                            FlyApplication.getCache(getApplicationContext()).clearDeviceAddresses();
                            FlyDeviceManager.sendBroadcast(getApplicationContext(), "WIFI_NETWORK_CHANGED_ACTION");
                        }
                    }
                }
            }, "mWifiNetworkChangeReceiver").start();
        }
    };

    /**
     * Receives the result of requestFlyInfo. Work is moved to the UI thread so that the cache
     * updates and the request fields are handled on the main thread, the same thread the delayed
     * status runnable runs on.
     */
    private BroadcastReceiver infoDoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d("FlyMainActivity", "mFlyInfoRequestDoneReceiver");

            FlyMainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FlyDevice connectedDevice = FlyApplication.getCache(FlyMainActivity.this).getDevice(intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
                    String currentExtra = FlyMainActivity.getCurrentNetwork();

                    // Drop this message if either the flydevice or the current network has been changed or cleared
                    if (connectedDevice == null || currentExtra == null) {
                        return;
                    }

                    // A device flagged ready takes its name from the current SSID and is marked
                    // Wi-Fi connected and in USB mode. Clearing the ready flag keeps this setup
                    // from repeating on the next info reply.
                    if (connectedDevice.isReady()) {
                        // Strip the quotes around the network name
                        currentExtra = currentExtra.substring(1, currentExtra.length() - 1);

                        connectedDevice.setName(currentExtra);
                        connectedDevice.setWifiConnected(true);
                        connectedDevice.setReady(false);
                        connectedDevice.setUsbMode(true);

                        connectedDevice.setMacAddress(getApplicationContext(), intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
                    }

                    // An AP-type device becomes the home device, which requestFlyInfo, the BLE
                    // connect on app visible and the firmware check all use.
                    if (connectedDevice.getWifiType() == WifiConfig.Type.AP) {
                        FlyApplication.getCache(FlyMainActivity.this).setHomeDevice(connectedDevice);
                    }

                    // Store device in cache
                    FlyApplication.getCache(FlyMainActivity.this).addDevice(connectedDevice);

                    // Cancel request if it's still in progress and request new storage info
                    if (diskStatusRequest != null) {
                        diskStatusRequest.cancel(true);
                    }

                    requestDiskStatus(connectedDevice.getMacAddress());

                    // cancel pending status request and request status
                    if (deviceStatusRequest != null) {
                        deviceStatusRequest.cancel(true);
                    }

                    // Starts the status loop: the done and error receivers each schedule the next
                    // request for this device.
                    requestDeviceStatus(connectedDevice.getMacAddress());
                }
            });
        }
    };

    /**
     * Each finished status request schedules another one two seconds later while the device is
     * cached and still has a connection. Removing the device or its connection is what ends the
     * polling.
     */
    private BroadcastReceiver deviceStatusDoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMainActivity", "mFlyHTTPDeviceStatusDoneReceiver " + intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
            FlyDevice device = FlyApplication.getCache(FlyMainActivity.this).getDevice(intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
            if (device != null && device.getConnection() != null) {
                scheduleDeviceStatus(intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
            }
        }
    };

    /**
     * Mirrors the done receiver so that a server error does not end status polling.
     */
    private BroadcastReceiver deviceStatusErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMainActivity", "mFlyHTTPDeviceStatusServerErrorReceiver " + intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));

            FlyDevice device = FlyApplication.getCache(FlyMainActivity.this).getDevice(intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
            if (device != null && device.getConnection() != null) {
                scheduleDeviceStatus(intent.getStringExtra("FLY_DEVICE_ID_EXTRA"));
            }
        }
    };

    /**
     * The compareAndSet lets only the first of onStart or this broadcast register the
     * visibility-bound receivers after they were removed. It then reconnects BLE to the home
     * device only when it is neither connecting nor connected, and always starts a scan.
     */
    private BroadcastReceiver appVisibleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMainActivity", "mAppVisibleReceiver");
            if (receiversPending.compareAndSet(true, false)) {
                LocalBroadcastManager.getInstance(FlyMainActivity.this).registerReceiver(infoDoneReceiver, new IntentFilter("BROADCAST_INFO_NETWORK_REQUEST_FINISHED_ACTION"));
                LocalBroadcastManager.getInstance(FlyMainActivity.this).registerReceiver(deviceStatusDoneReceiver, new IntentFilter("BROADCAST_STATUS_FINISHED_ACTION"));
                LocalBroadcastManager.getInstance(FlyMainActivity.this).registerReceiver(deviceStatusErrorReceiver, new IntentFilter("FLY_DEVICE_REQUEST_SERVER_ERROR_ACTION"));

                // register BroadcastReceiver to listen for wifi change
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(wifiChangeReceiver, filter);
            }

            FlyDevice d = FlyApplication.getCache(FlyMainActivity.this).getHomeDevice();
            if (d != null && !d.getBleConnection().isConnecting() && !d.getBleConnection().isConnected()) {
                Log.d("FlyMainActivity", "app visible, BLE connect to home device");
                d.getBleConnection().connect();
            }
            FlyApplication.getBleManager(FlyMainActivity.this).startScan(9000, false, false);
        }
    };

    /**
     * The flag is re-armed first so the next onStart or app-visible broadcast registers the
     * receivers again. Everything registered on visibility is then undone, including the home
     * device's BLE connection and the scan.
     */
    private BroadcastReceiver appInvisibleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyMainActivity", "mAppInvisibleReceiver");

            //enable the receivers next time the activity becomes visible
            receiversPending.set(true);

            //lets undo all the things done in app visible
            if (wifiChangeReceiver != null) {
                unregisterReceiver(wifiChangeReceiver);
            }

            if (infoDoneReceiver != null) {
                LocalBroadcastManager.getInstance(FlyMainActivity.this).unregisterReceiver(infoDoneReceiver);
            }

            if (deviceStatusDoneReceiver != null) {
                LocalBroadcastManager.getInstance(FlyMainActivity.this).unregisterReceiver(deviceStatusDoneReceiver);
            }

            if (deviceStatusErrorReceiver != null) {
                LocalBroadcastManager.getInstance(FlyMainActivity.this).unregisterReceiver(deviceStatusErrorReceiver);
            }

            FlyDevice device = FlyApplication.getCache(FlyMainActivity.this).getHomeDevice();
            if (device != null) {
                device.getBleConnection().disconnect();
            }
            FlyApplication.getBleManager(getApplicationContext()).stopScan();
        }
    };

    /**
     * Starts true, so the first onStart or app-visible broadcast registers the receivers. It is
     * atomic because the check and clear happen in one step, which stops both paths from
     * registering the same receiver.
     */
    private AtomicBoolean receiversPending = new AtomicBoolean(true);

    public ImageView getBackButton() {
        return navigationIcon;
    }

    public ImageView getLogoView() {
        return logoView;
    }

    /**
     * Process-wide flag that callers set and test so that only one dialog shows at a time; it is
     * not tied to this instance.
     */
    public static boolean isShowingDialog() {
        return showingDialog;
    }

    public static void setShowingDialog(boolean showingDialog) {
        FlyMainActivity.showingDialog = showingDialog;
    }

    /**
     * The live view shows its optimized-brightness hint once per run of the app.
     */
    private static boolean brightnessHintShown = false;

    public static boolean isBrightnessHintShown() {
        return brightnessHintShown;
    }

    public static void setBrightnessHintShown(boolean shown) {
        brightnessHintShown = shown;
    }

    /**
     * Tab 3 is the default, and a tab saved by onSaveInstanceState replaces it on recreation. The
     * layout must be set before any findViewById below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FlyMainActivity", "onCreate");

        selectedTab = 3;

        if ("base".equalsIgnoreCase("whitelabeled")) {
            selectedTab = 1;
            AppFlags.enableWhiteLabel();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("last_selected_tab_pos")) {
            selectedTab = savedInstanceState.getInt("last_selected_tab_pos");
        }

        getWindow().setBackgroundDrawableResource(R.color.fly_background_color);
        setContentView(R.layout.activity_fly_main);

        // change other fonts on this screen
        ViewGroup rootView = (ViewGroup) findViewById(R.id.root_view);
        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(this));
        }

        ActivityVisibilityHandler.setVisibilityState("appVisible");

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs only on the first launch: the intro pages open over this screen. The brightness
        // override defaults to 1, and only if no value is stored yet.
        if (!mPref.getBoolean(getString(R.string.first_launch_pref), false)) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(getString(R.string.first_launch_pref), true);
            editor.apply();
            startActivity(new Intent(this, FlyFirstRunSSSActivity.class));

            SharedPreferences mCommon = getSharedPreferences("common_info_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = mCommon.edit();

            // The -1 default stands for "no value stored", so an existing brightness choice is
            // never overwritten.
            int override_brightness = mCommon.getInt("overrride_brightness", -1);
            if (override_brightness == -1) {
                editor2.putInt("overrride_brightness", 1);
                editor2.apply();
            }
        }

        FrameLayout sb = (FrameLayout) findViewById(R.id.fly_status_banner);
        if (sb != null) {
            setStatusBanner(sb);
        }

        TextView sbt = (TextView) findViewById(R.id.fly_status_banner_text);
        if (sbt != null) {
            setStatusBannerText(sbt);
        }

        // store current network to see if it's changed on startup
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Recording the startup network means the first Wi-Fi broadcast for this same network
        // takes the "already connected" path rather than being treated as a switch.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            setCurrentNetwork(networkInfo.getExtraInfo());
        }

        // register receiver for resume connection
        LocalBroadcastManager.getInstance(this).registerReceiver(appVisibleReceiver, new IntentFilter("APP_VISIBLE_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(appInvisibleReceiver, new IntentFilter("APP_INVISIBLE_ACTION"));

        clearBusyFilesPrefs();
        initCameraManager();

        // This will reset all datanetwork flags
        clearWifiPreferences();

        firstRunFromSetup = getIntent().getBooleanExtra("FIRST_RUN_FROM_SETUP_EXTRA", false);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        firmwareUpdater = new FirmwareManager(this);
        firmwareUpdater.setListener(this);
        // On a fresh create tabLayout is still null here, because it is built in
        // initializeAfterLogin, so this call does nothing; onResume repeats it once the tabs
        // exist.
        selectTab(selectedTab); // select the active tab (not initialize)

        // The returned flag is not used; only the side effects matter: blindspot disabled or the
        // resolution dialog shown.
        checkPlayServices();
    }

    @Override
    protected void onStart() {
        Log.i("FlyMainActivity", "onStart");

        super.onStart();
        // Paired with the unregister in onStop, so BLE events reach onEvent only while the
        // activity is started.
        EventBus.getDefault().register(this);

        //make sure startup is done only once from the receivers point of view
        if (receiversPending.compareAndSet(true, false)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(infoDoneReceiver, new IntentFilter("BROADCAST_INFO_NETWORK_REQUEST_FINISHED_ACTION"));
            LocalBroadcastManager.getInstance(this).registerReceiver(deviceStatusDoneReceiver, new IntentFilter("BROADCAST_STATUS_FINISHED_ACTION"));
            LocalBroadcastManager.getInstance(this).registerReceiver(deviceStatusErrorReceiver, new IntentFilter("FLY_DEVICE_REQUEST_SERVER_ERROR_ACTION"));

            // register BroadcastReceiver to listen for wifi change
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(wifiChangeReceiver, filter);
        }

        // get BLE state and start connection request if on
        FlyDevice d = FlyApplication.getCache(this).getHomeDevice();
        // Scans only when a home device exists and its BLE link is down.
        if (d != null && !d.getBleConnection().isConnected()) {
            FlyApplication.getBleManager(this).startScan(9000, false, false);
        }

        // May show the system permission prompt; the result arrives in onRequestPermissionsResult
        // under request code 3.
        checkStoragePermission();
        // The library's Wi-Fi callback receives the home device's name, or null when there is no
        // home device.
        FlyConnectionUtils.registerWifiCallback(this, (d != null) ? d.getName() : null);
        FlyConnectionUtils.registerMobileCallback(this);
    }

    @Override
    protected void onResume() {
        Log.i("FlyMainActivity", "onResume");
        super.onResume();

        // Fallback initialization for a resume that arrives without onPostCreate having built the
        // screen.
        if (!awaitingLogin && !initialized) {
            Log.i("FlyMainActivity", "Initialization on entering");
            initializeAfterLogin(null);
        }
        // With the tab listener attached, selecting the saved tab moves the pager and updates the
        // toolbar.
        selectTab(selectedTab);
        refreshStatus();

        requestFlyInfo();

        checkStoragePermission();

        activateCameras(activationHandler);

        // Short-circuits after the first successful run. When permission is missing the cleanup is
        // retried on later resumes. Migration runs before cleanup so the cleanup sees the migrated
        // layout.
        if ((!cloudCleanupDone) && checkStoragePermission()) {
            cloudCleanupDone = true;
            LibraryCommonUtils.migrateFilesAndDirectories();
            cleanupOldFiles();
        }

        // Coming straight from setup, the camera screen opens on top and tab 0 is selected so the
        // tab bar matches.
        if (firstRunFromSetup) {
            Intent cameraIntent = new Intent(this, FlyCameraActivity.class);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            cameraIntent.putExtra("from_app", true);
            startActivity(cameraIntent);

            TabLayout.Tab cameraTab = tabLayout.getTabAt(0);
            if (cameraTab != null) {
                cameraTab.select();
            }

            invalidateOptionsMenu(); // trigger onPrepareOptionsMenu
            firstRunFromSetup = false;
        }

        refreshDataNetwork();
    }

    @Override
    protected void onPause() {
        Log.i("FlyMainActivity", "onPause");
        // Records the state so it can be compared across the pause.
        lastPausedState = networkState;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("FlyMainActivity", "onStop");

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Tells the share activity that sharing was cancelled, then removes the two receivers
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.i("FlyMainActivity", "onDestroy");

        FlyShareFacebookActivity.notifyCancelled(getApplicationContext());

        if (appVisibleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appVisibleReceiver);
        }

        if (appInvisibleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appInvisibleReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        // The action bar's own title is hidden (initializeAfterLogin); the centred title shows it.
        setToolbarTitle(title);
    }

    /**
     * Runs after onCreate, onStart and state restore, and is the usual place where the toolbar,
     * pager and tabs get built.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!awaitingLogin && !initialized) {
            initializeAfterLogin(null);
        }
    }

    /**
     * Called only when the activity handles the change itself instead of being recreated; the
     * views already built stay in place and only a missing setup is completed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!initialized) {
            initializeAfterLogin(null);
        }
    }

    /**
     * Request code 2 ends the wait; initialization then happens on the next onResume, since
     * initialized is still false. Other codes go to super, which routes results to fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("FlyMainActivity", "onActivityResult");

        if (requestCode == 2) {
            awaitingLogin = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (awaitingLogin) {
            awaitingLogin = false;
            initializeAfterLogin(null);
        }

        // Tab position 3 holds pager page 2, whose fragment can handle back itself. When its
        // isReady returns true, the press is consumed and the activity stays.
        if (tabLayout.getSelectedTabPosition() == 3) {
            if (viewPager.getAdapter() instanceof MainPagerAdapter) { // Check if the adapter is the custom PagerAdapter class
                Fragment fragment = ((MainPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

                if (fragment instanceof BaseFlyFragment) {
                    // The fragment has handled the back press itself
                    if (((BaseFlyFragment) fragment).isReady()) {
                        return;
                    }
                }
            }
        }

        // Call super to pass onBackPressed up to the parent
        super.onBackPressed();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest one; firstRunFromSetup is
     * read only in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("FlyMainActivity", "onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_fly_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Profile settings reuse an existing settings activity through REORDER_TO_FRONT; other items
     * go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_profile_settings:
                Intent intent = new Intent(this, FlyAccountSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Read back in onCreate under the same key so recreation returns to the same tab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("FlyMainActivity", "tab: onSaveInstanceState");

        outState.putInt("last_selected_tab_pos", selectedTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
    }

    /**
     * Sets the initialized flag first so the several lifecycle callers do not repeat this. The
     * action bar's own title is turned off because the centred toolbarTitle view shows the title.
     */
    private void initializeAfterLogin(Bundle inState) {
        Log.d("FlyMainActivity", "initializeAfterLogin");
        initialized = true;

        // setup the toolbar
        Toolbar toolbar = findViewById(R.id.fly_main_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            navigationIcon = (ImageView) findViewById(R.id.navigation_icon);
            logoView = (ImageView) findViewById(R.id.logo);

            if ("base".equalsIgnoreCase("whitelabeled")) {
                logoView.setVisibility(View.GONE);
            }

            toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

            toolbar.setTitleTextAppearance(this, R.style.LargeText);
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // With three pages, a limit of 2 keeps every page alive. Swiping is disabled, so only the
        // tab listener changes pages.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPagingEnabled(false);

        tabLayout = findViewById(R.id.tab_layout);

        if ("base".equalsIgnoreCase("whitelabeled")) {
            tabLayout.removeTabAt(3);
            tabLayout.removeTabAt(2);
            selectTab(selectedTab);
        }
        // Attached last, so the tab selection made later in onResume is what drives the pager and
        // toolbar to the saved tab.
        tabLayout.addOnTabSelectedListener(mTabSelectionListener);
    }

    /**
     * Sets the logo, back arrow and title for the tab in selectedTab. The tab 3 case reads
     * ParentFragment's page index: on its root page (index 0) the logo shows, and on deeper pages
     * a back arrow calls onBackPressed so the fragment can step back. The title comes from the
     * fragment's current category id.
     */
    private void updateToolbarForTab() {
        switch (selectedTab) {
            case 1:
                navigationIcon.setVisibility(View.GONE);
                navigationIcon.setOnClickListener(null);
                if (!"base".equalsIgnoreCase("whitelabeled")) {
                    logoView.setVisibility(View.VISIBLE);
                } else {
                    logoView.setVisibility(View.GONE);
                }

                setToolbarTitle(getString(R.string.phone));
                break;
            case 2:
                navigationIcon.setVisibility(View.GONE);
                navigationIcon.setOnClickListener(null);
                logoView.setVisibility(View.VISIBLE);
                setToolbarTitle(getString(R.string.profile));
                break;
            case 3:
                ParentFragment pagerFragment = (ParentFragment) ((MainPagerAdapter) viewPager.getAdapter()).getFragment(selectedTab - 1);

                if (pagerFragment != null) {
                    if (pagerFragment.getCurrentPageIndex() == 0) {
                        navigationIcon.setVisibility(View.GONE);
                        navigationIcon.setOnClickListener(null);
                        if (!"base".equalsIgnoreCase("whitelabeled")) {
                            logoView.setVisibility(View.VISIBLE);
                        } else {
                            logoView.setVisibility(View.GONE);
                        }
                    } else {
                        navigationIcon.setVisibility(View.VISIBLE);
                        navigationIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FlyMainActivity.this.onBackPressed();
                            }
                        });
                        logoView.setVisibility(View.GONE);
                    }
                    setToolbarTitle(pagerFragment.getCurrentCategoryId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until initializeAfterLogin has found the title view. Centring runs in a posted
     * task after the text is set. The left margin is half the real screen width, minus half the
     * title width, minus 50. For example, a 1080-wide screen with a 300-wide title gives 540 - 150
     * - 50 = 340.
     */
    public void setToolbarTitle(CharSequence title) {
        if (toolbarTitle != null) {
            Log.d("FlyMainActivity", "Toolbar's title was changed successfully: " + title);
            toolbarTitle.setText(title);

            // Center the title on the screen once it has been laid out
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getRealSize(size);
                    int width = size.x;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarTitle.getLayoutParams();
                    params.leftMargin = width / 2 - toolbarTitle.getWidth() / 2 - 50;
                    toolbarTitle.setLayoutParams(params);
                }
            });
        }
    }

    private void initCameraManager() {
        setCameraManager(new AuthStore(getApplicationContext()));
    }

    /**
     * Empties the busyFilesPrefs store on every onCreate.
     */
    private void clearBusyFilesPrefs() {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("busyFilesPrefs",
                Context.MODE_PRIVATE).edit();

        prefsEditor.clear();
        prefsEditor.apply();

        prefsEditor = getSharedPreferences("busyFilesPrefs",
                Context.MODE_PRIVATE).edit();
        prefsEditor.clear();
        prefsEditor.apply();
    }

    /**
     * Empties the upload status preferences from MediaFileManager. It runs on every onCreate, on
     * every connectivity change and whenever the Wi-Fi network switches.
     */
    public void clearWifiPreferences() {
        SharedPreferences.Editor editor = MediaFileManager.getUploadStatusPrefs(getApplicationContext()).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Runs on a receiver worker thread and turns the current connectivity into networkState. For
     * example, Wi-Fi on with a connected Wi-Fi network gives 3 plus a WIFI_NETWORK_ENABLED
     * broadcast on every call. Wi-Fi off with mobile active gives 4. Wi-Fi on with a network that
     * is not yet connected changes nothing. Wi-Fi on and connected to a non-Wi-Fi network also
     * returns without a change.
     */
    public void handleConnectivityChange() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (FlyConnectionUtils.getFlyNetwork() != null) {
                cm.bindProcessToNetwork(FlyConnectionUtils.getFlyNetwork());
                networkInfo = cm.getNetworkInfo(FlyConnectionUtils.getFlyNetwork());
            }
        }

        clearWifiPreferences();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm.isWifiEnabled()) {
            if (networkInfo == null) {
                setNetworkState(2);
            } else if (networkInfo.isConnected()) {
                // do nothing if not connected to wifi
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }

                setNetworkState(3);
                FlyDeviceManager.sendBroadcast(getApplicationContext(), "WIFI_NETWORK_ENABLED");
            }
        } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            setNetworkState(4);
        } else {
            boolean changed;
            // Check and set happen under the class monitor, the one the static setters use, so
            // only the thread that actually moves the state to 1 sends WIFI_NETWORK_DISABLED, and
            // repeated broadcasts while off stay silent.
            synchronized (FlyMainActivity.class) {
                changed = networkState != 1; // only reset when states changes
                if (changed) {
                    setNetworkState(1);
                }
            }
            if (changed) {
                FlyDeviceManager.sendBroadcast(getApplicationContext(), "WIFI_NETWORK_DISABLED");
            }

            // Clearing the name makes the next Wi-Fi connection take the fresh-connection path in
            // wifiChangeReceiver.
            setCurrentNetwork(null);
        }
    }

    /**
     * A null tabLayout or an out-of-range position gives no tab, so nothing is selected.
     */
    private void selectTab(int position) {
        Log.i("FlyMainActivity", "tab: set tab pos to: " + position);

        if (tabLayout != null) {
            Log.i("FlyMainActivity", "tab: set tab pos to: " + position + " not null");
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Sends a GET to the home device's info path with a 5000 timeout, and only when that device
     * has a connection. infoDoneReceiver listens for the finished broadcast. Exceptions are logged
     * and swallowed, so callers continue.
     */
    public void requestFlyInfo() {
        Log.d("FlyMainActivity", "Making flyInfo request for network info");

        try {
            FlyDevice flyDevice = FlyApplication.getCache(this).getHomeDevice();
            if (flyDevice != null && flyDevice.getConnection() != null) {
                DeviceInfoRequest infoRequest = new DeviceInfoRequest(getApplicationContext());
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/info");
                options.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                options.put("HTTP_REQUEST_TIME_OUT_KEY", 5000);

                HttpManager.execute(flyDevice, infoRequest, options);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a comma-separated list of camera IDs from camera_info_pref and sends one activation
     * POST per ID, built from the keys "<id>-serial", "<id>-firmware_version" and
     * "<id>-software_version". Replies go to the handler. For "A,B": endIndex 1 gives "A"; then
     * the list becomes "B", endIndex -1 becomes 1, and the ID is "B"; length 1 is not greater than
     * 1, so the ID becomes "" and the loop stops.
     */
    public void activateCameras(Handler activationHandler) {
        // Only activate if we have data networks.
        if (hasNonFlyDataNetwork()) {
            Log.i("FlyMainActivity", "actdebug:Loading sharedPreferences data");
            SharedPreferences mSharedPreferences = getSharedPreferences("camera_info_pref", FlyMainActivity.MODE_PRIVATE);
            String cameraList = mSharedPreferences.getString("cameras", "");
            int dateDiff = -1;
            String dateSent = mSharedPreferences.getString("time_sent", null); //null = haven't been sent yet.

            if(dateSent == null || dateSent.isEmpty() || dateSent==""){
                dateDiff = -1;
            }else{
                dateDiff = (int)(System.currentTimeMillis() - Integer.parseInt(dateSent));
            }
            // Resend every 24 hours. The stored time is truncated to an int, so a gap of about
            // 25 days or more can wrap to a negative difference, which also counts as due.
            if ((dateDiff < 0) || (dateDiff > 60 * 60 * 24 * 1000)) {
                // An empty list means nothing is waiting, so time_sent is left unchanged too.
                if (cameraList.isEmpty() == false) {
                    // get the app version
                    PackageManager manager = this.getPackageManager();
                    String appversion="";
                    try {
                        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                        appversion=info.versionName ;
                    }catch(PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    //get the camera serial
                    int endIndex = cameraList.indexOf(',');
                    if (endIndex == -1) {
                        endIndex = cameraList.length();
                    }
                    String cameraID = cameraList.substring(0, endIndex);
                    while (!cameraID.isEmpty()) {
                        Log.i("FlyMainActivity", "actdebug:Start activate camera to web");
                        String serialNumberKey = cameraID + "-serial";
                        String cameraSerial = mSharedPreferences.getString(serialNumberKey, null);
                        String usbFirmwareKey = cameraID + "-firmware_version";
                        String cameraUSBFirmware = mSharedPreferences.getString(usbFirmwareKey, "1.2.3-testcase");
                        String basebandFirmwareKey = cameraID + "-software_version";
                        String cameraBasebandFirmware = mSharedPreferences.getString(basebandFirmwareKey, "1.2.3-testcase");
                        // The parameter shadows the field of the same name; both callers pass that
                        // field, so results land in the same handler.
                        HTTPRequestLauncher HTTPPost = new HTTPRequestLauncher(getApplicationContext(), activationHandler, false, "cameraActivation", FlyHTTPRequestService.HTTPMethod.POST);
                        HTTPPost.addHeader("Content-Type", "application/json");
                        JSONObject mCameraInfo = new JSONObject();
                        try {
                            mCameraInfo.put("serial", cameraSerial);
                            mCameraInfo.put("IP_address", "203.0.113.62");
                            mCameraInfo.put("app_version", "Android " + appversion);
                            mCameraInfo.put("firmware_version", cameraUSBFirmware + " " + cameraBasebandFirmware);
                            mCameraInfo.put("user_agent_string", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                            HTTPPost.setJsonBody(mCameraInfo.toString());
                            Log.i("FlyMainActivity", "actdebug:Execute an activation post to web");
                            HTTPPost.execute();
                        } catch (Exception e) {
                            Log.d("FlyMainActivity", e.getMessage());
                        }
                        if (cameraList.length() > endIndex) {
                            cameraList = cameraList.substring(endIndex + 1, cameraList.length());
                            endIndex = cameraList.indexOf(',');
                            if (endIndex == -1) {
                                endIndex = cameraList.length();
                            }
                            cameraID = cameraList.substring(0, endIndex);
                        } else {
                            cameraID = "";
                        }
                    }
                    // save the time the data was sent and remove the camera list
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("time_sent", String.format("%d", (int) System.currentTimeMillis()));
                    editor.putString("cameras", "");
                    editor.commit();
                }
            }
        }
    }


    /**
     * Cancels any in-flight disk request and sends a GET to the device's storage path, tagged with
     * its MAC address. If that MAC address is not cached or has no connection, it falls back to
     * the home device. With neither available it only logs.
     */
    private void requestDiskStatus(String macAddress) {
        try {
            FlyDevice flyDevice = FlyApplication.getCache(this).getDevice(macAddress);
            if (flyDevice != null && flyDevice.getConnection() != null) {
                if (diskStatusRequest != null) {
                    diskStatusRequest.cancel(true);
                }

                diskStatusRequest = new DiskStatusRequest(getApplicationContext());
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/storage");
                options.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                options.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());

                HttpManager.execute(flyDevice, diskStatusRequest, options);
            } else {
                Log.e("FlyMainActivity", "Attempted to request disk status on a null device");

                flyDevice = FlyApplication.getCache(this).getHomeDevice();
                if (flyDevice != null && flyDevice.getConnection() != null) {
                    if (diskStatusRequest != null) {
                        diskStatusRequest.cancel(true);
                    }

                    diskStatusRequest = new DiskStatusRequest(getApplicationContext());
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/storage");
                    options.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                    options.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());

                    try {
                        HttpManager.execute(flyDevice, diskStatusRequest, options);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("FlyMainActivity", "Attempted to request status on a null device");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as requestDiskStatus, to the home device when the MAC address is not cached or
     * has no connection. Cancelling a previous status request is left to the caller;
     * infoDoneReceiver does it before calling.
     */
    private void requestDeviceStatus(String macAddress) {
        try {
            FlyDevice fc = FlyApplication.getCache(FlyMainActivity.this).getDevice(macAddress);

            if (fc != null && fc.getConnection() != null) {
                deviceStatusRequest = new FlyDeviceStatusRequest(getApplicationContext());
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("HTTP_REQUEST_PATH_KEY", fc.getConnection().getBaseUrl() + "/360fly/status");
                options.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                options.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", fc.getMacAddress());
                HttpManager.execute(fc, deviceStatusRequest, options);
            } else {
                Log.e("FlyMainActivity", "Attempted to request status on a null device");

                fc = FlyApplication.getCache(FlyMainActivity.this).getHomeDevice();

                if (fc != null && fc.getConnection() != null) {
                    deviceStatusRequest = new FlyDeviceStatusRequest(getApplicationContext());
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("HTTP_REQUEST_PATH_KEY", fc.getConnection().getBaseUrl() + "/360fly/status");
                    options.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                    options.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", fc.getMacAddress());

                    try {
                        HttpManager.execute(fc, deviceStatusRequest, options);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("FlyMainActivity", "Attempted to request status on a null device");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixed two-second gap between the end of one status request and the start of the next.
     */
    private void scheduleDeviceStatus(String macAddress) {
        postDeviceStatusDelayed(macAddress, 2000);
    }

    /**
     * Created on the main thread with the activity, so the status runnable runs on the main
     * thread.
     */
    private final Handler delayHandler = new Handler();

    /**
     * Holds only the latest device. For example, scheduling A and then B one second later leaves
     * one pending run, which polls only B two seconds after the second call.
     */
    private String pendingDeviceId = null;

    /**
     * Reads the device id under the same lock postDeviceStatusDelayed writes it with, so it never
     * sees a half-replaced request.
     */
    private final Runnable pendingStatusRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (pendingStatusRunnable) {
                requestDeviceStatus(pendingDeviceId);
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending status run; each new call restarts the
     * delay.
     */
    private void postDeviceStatusDelayed(String macAddress, long delayMillis) {
        synchronized (pendingStatusRunnable) {
            // Remove any pending callbacks.
            delayHandler.removeCallbacks(pendingStatusRunnable);

            // Remember which device we want statuses for (at the time of the call, not after the posted message is handled)
            pendingDeviceId = macAddress;

            // Post delay.
            delayHandler.postDelayed(pendingStatusRunnable, delayMillis);
        }
    }

    /**
     * Request code 3 matches checkStoragePermission. A grant posts a StringHolder event on
     * EventBus for subscribers. A denial the system allows explaining shows a dialog whose Allow
     * button asks again, while Deny only dismisses it. A permanent denial, or empty results from a
     * cancelled request, does nothing. Other codes go to super, which passes fragment requests
     * back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Resources resources = getResources();

        switch (requestCode) {
            case 3: // From storage permission result
                if (grantResults.length > 0) {
                    String permission = permissions[0];

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted
                        EventBus.getDefault().post(new StringHolder(Manifest.permission.WRITE_EXTERNAL_STORAGE));

                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        ContextThemeWrapper context = new ContextThemeWrapper(FlyMainActivity.this, R.style.CustomFontTheme);

                        // Display rationale and query permission again
                        new AlertDialog.Builder(context, R.style.Theme_360fly_AlertDialogStyle)
                                .setMessage(resources.getString(R.string.read_external_permission_message))
                                .setCancelable(false)
                                .setNegativeButton(resources.getString(R.string.permission_deny_button), null)
                                .setPositiveButton(resources.getString(R.string.permission_allow_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkStoragePermission();
                                    }
                                }).show();
                    }
                }
                break;
            default: // Requests made by fragments go back to them
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Deletes leftovers by age and pattern: an age of 1000 * 60 * 60 * 24, which is 86,400,000,
     * for the day-old items and 3,600,000 for the thumbnails. It then removes empty photo and
     * video files and finishes with the library's own cleanup. The ".mp4_.mp4" call passes 1 as
     * its age.
     */
    private void cleanupOldFiles() {
        Log.i("FlyMainActivity", "cleanupOldOrEmptyFiles()");
        File videoDir = LibraryCommonUtils.getVideoDirectory();
        File photoDir = LibraryCommonUtils.getPhotoStorageDir();
        ThumbnailManager.removeDeadMobileThumbnails(getApplicationContext());

        // Look back 24 hours for these items
        LibraryCommonUtils.deleteOldFiles(LibraryCommonUtils.getSphericalExportDir().getAbsolutePath(), "SPHERICAL_EXPORT", 1000 * 60 * 60 * 24, false, true);
        LibraryCommonUtils.deleteOldFiles(LibraryCommonUtils.getSphericalExportDir().getAbsolutePath(), "AUTOPILOT", 1000 * 60 * 60 * 24, false, true);

        LibraryCommonUtils.deleteOldFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly/Clips").getAbsolutePath(), ".mp4", 1000 * 60 * 60 * 24, false, true);
        LibraryCommonUtils.deleteOldFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(), ".tmp", 1000 * 60 * 60 * 24, false, true);

        // Look back 1 hour for these items
        LibraryCommonUtils.deleteOldFiles(ThumbnailManager.getThumbnailDirPath(getApplicationContext()), "/Warped_Thumbnail_", 1000 * 60 * 60, false, true);

        // Cleaning up any empty photos or videos from the Fly directories
        if (photoDir != null) {
            LibraryCommonUtils.deleteEmptyFiles(photoDir.getAbsolutePath(), ".jpg", true);
            LibraryCommonUtils.deleteEmptyFiles(photoDir.getAbsolutePath(), ".png", true);
        }

        if (videoDir != null) {
            LibraryCommonUtils.deleteEmptyFiles(videoDir.getAbsolutePath(), ".mp4", true);
            LibraryCommonUtils.deleteOldFiles(videoDir.getAbsolutePath(), ".mp4_.mp4", 1, false, false);
        }

        LibraryCommonUtils.cleanupFiles(getApplicationContext());

    }

    /**
     * Below Android M, permissions are granted at install time, so the result is true. On M and
     * above a missing permission starts an asynchronous request with code 3 and returns false
     * right away; the outcome comes back in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        boolean hasPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.d("FlyMainActivity", "Permission for READ_EXTERNAL_STORAGE not available");

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);

                hasPermission = false;
            }
        }

        return hasPermission;
    }

    /**
     * EventBus delivers this on the main thread, and only between onStart and onStop. Both BLE on
     * and off refresh the banner; only BLE on restarts scanning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyBleEvent bleEvent) {
        switch (bleEvent.getType()) {
            case BLE_TURNED_OFF:
                refreshStatus();
                break;
            case BLE_TURNED_ON:
                refreshStatus();
                FlyApplication.getBleManager(this).startScan(9000, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Unbinding from any network lets the firmware check use the default network rather than a
     * camera network bound in the Wi-Fi receiver; the call needs Android M.
     */
    public void refreshDataNetwork() {
        // Only if we have non-fly (cloud) data networks
        if (hasNonFlyDataNetwork()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null); // Unbind the process from any network
            }

            checkFirmwareUpdate();
        }
    }

    /**
     * True only when the active network is connected and is not a cached camera SSID. For example,
     * a Wi-Fi name "\"CAM\"" becomes CAM, and if that matches a cached device the result is false.
     * A connected mobile network gives true. Names of one character or fewer are looked up
     * unstripped.
     */
    private boolean hasNonFlyDataNetwork() {
        Log.i("FlyMainActivity", "check network");
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection = mNetworkInfo != null && mNetworkInfo.isConnected();

        if (hasConnection) {
            Log.i("FlyMainActivity", "data network is connected");
            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                String shortNetwork = mNetworkInfo.getExtraInfo();

                if (shortNetwork != null && shortNetwork.length() > 1) {
                    shortNetwork = shortNetwork.substring(1, shortNetwork.length() - 1);
                }

                if (FlyApplication.getCache(this).getDeviceBySsid(shortNetwork) != null) {
                    Log.i("FlyMainActivity", "data network is fly network" + shortNetwork);
                    hasConnection = false;
                }
            }
        }
        return hasConnection;
    }

    /**
     * Checks only the home device; the result comes back through the listener callbacks below.
     */
    private void checkFirmwareUpdate() {
        FlyDevice device = FlyApplication.getCache(FlyMainActivity.this).getHomeDevice();
        if (device != null) {
            firmwareUpdater.checkVersion(device);
        }
    }

    @Override
    public void onUpToDate() {
    }

    /**
     * A cached update is not downloaded again. Otherwise the process is unbound from any camera
     * network so the download goes out over the normal data network.
     */
    @Override
    public void onFirmwareReady(UpdateInfo updateInfo, boolean cached) {
        if (!cached) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null); // Unbind the process from any network
            }
            firmwareUpdater.download(updateInfo);
        }
    }

    @Override
    public void onProgress(int status) {
    }

    /**
     * Clears the app cache directory, then compares the saved file's length with the expected
     * size. File.length is 0 for a missing file. For example, 1,000,000 bytes on disk against
     * 1,048,576 expected clears the firmware cache and starts a fresh check, which can download
     * again.
     */
    @Override
    public void onDownloaded(String fileName, final int expectedFileSize) {
        Log.i("FlyMainActivity", "Firmware update file saved at: " + fileName);
        ViewUtils.clearDirectory(getCacheDir());
        File file = new File(fileName);
        final long fileSize = file.length();
        if (fileSize != expectedFileSize) {
            Log.e("FlyMainActivity", "Downloaded firmware file is invalid - actual size: " + fileSize + " expected size: " + expectedFileSize);
            firmwareUpdater.clearCache();
            refreshDataNetwork();
        }
    }

    @Override
    public void onFailure() {
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, including the Play services
     * dialog callback.
     */
    private void showToast(final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FlyMainActivity.this, messageResId, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Without Google Play services the blindspot functionality is disabled.
    // On the china build it is always disabled in that case.
    private boolean checkPlayServices() {

        // Any result other than success returns false. A user-resolvable error shows the Play
        // services dialog with request code 1000; only cancelling that dialog disables blindspot
        // and shows the toast. An error the user cannot resolve disables nothing on the non-china
        // path.
        boolean enabled = true;
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int result = apiAvailability.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            //if china we always just disable it.
            if ("base".equalsIgnoreCase("china")) {
                AppFlags.disableBlindSpot();
            } else if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result, 1000, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppFlags.disableBlindSpot();
                        showToast(R.string.blindspot_disabling_maps);
                    }
                }).show();
            }
            enabled = false;
        }
        return enabled;
    }
}
