/*
 * Checks for a camera firmware update, downloads it and installs it on the camera over the
 * camera's own Wi-Fi. onCreate resolves the camera from the "device_id" extra and closes the
 * screen if it is not cached, then creates a FirmwareManager with this activity as listener and
 * calls checkForUpdates. A version check needs an internet route that is not a camera's Wi-Fi. The
 * manager's callbacks drive the next step: onFirmwareReady starts the download and onDownloaded
 * re-runs checkForUpdates. That path reaches updateActionButton, which joins the camera network
 * and offers Install; startInstall then POSTs the cached file through FirmwareUploadTask, whose
 * response code decides between Finish and Retry. The firmwareChecked flag is shared with the
 * connectivity receiver so that a check is started only once.
 */
package com.syvolin.fly360.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.FileEntity;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.UpdateInfo;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.http.DeviceRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.ProgressEntity;
import com.syvolin.fly360.utils.EstablishConnectionTask;
import com.syvolin.fly360.utils.FirmwareManager;
import com.syvolin.fly360.utils.VersionComparator;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FlyUpdateCameraActivity extends CameraStatusBanner implements FirmwareManager.FirmwareListener {

    private final static String TAG = "FlyUpdateCameraActivity";

    /**
     * Set only after the callback is registered, so onDestroy unregisters it only when
     * registration happened, and only once.
     */
    private boolean networkCallbackRegistered = false;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private ConnectivityManager connectivityManager;
    /**
     * Set by the network callback when an available Wi-Fi network's quoted name matches the home
     * camera's name; while it is non-null isConnectedToFlyNetwork reports a connection and binds
     * the process to it.
     */
    private Network flyNetwork = null;
    private Context activityContext = null;
    /**
     * Stays empty when the intent has no "device_id" extra, which makes onCreate skip the cache
     * lookup and finish.
     */
    private String deviceId = "";
    private FlyDevice device = null;
    private FirmwareManager updateManager;
    private View updateAvailableView = null;
    private TextView titleView = null;
    private TextView versionView = null;
    private TextView statusView = null;
    private TextView notesView = null;
    private TextView progressTextView = null;
    private Button actionButton = null;
    private ProgressBar progressBar = null;
    private boolean networkCheckPending = true;
    /**
     * True once a version check has been started or cached firmware was accepted. The connectivity
     * receiver starts a check only while it is false; failure, up-to-date, restart and a failed
     * network test reset it so a later connectivity change can try again.
     */
    private boolean firmwareChecked = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper and its
     * runnables may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Only ever incremented, so each activity instance makes at most five automatic attempts to
     * join the camera network.
     */
    private int retryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_update_camera);
        activityContext = this;

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.camera_update);
        if (mainLayout != null) {
            ViewUtils.applyTypeface(mainLayout, FlyApplication.getTypeface(getApplicationContext()));
        }

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.fly_update_toolbar);
        if (mainToolbar != null) {
            mainToolbar.setTitleTextAppearance(activityContext, R.style.XLargeText);
        }
        setSupportActionBar(mainToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Remove the activity title in the support action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        GoogleAnalyticsUtils.sendScreenView(this, "Camera/Firmware Update");

        // Check for existing device id
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("device_id")) {
            deviceId = bundle.getString("device_id");
        }

        // Seeds the flag from the caller; checkForUpdates, called at the end of onCreate, can
        // still change it.
        if (bundle != null && bundle.containsKey("firmware_update_checked")) {
            firmwareChecked = bundle.getBoolean("firmware_update_checked");
        }

        updateAvailableView = findViewById(R.id.firmwareUpdateAvailable);
        statusView = (TextView) findViewById(R.id.camera_update_status);
        notesView = (TextView) findViewById(R.id.camera_update_notes);
        versionView = (TextView) findViewById(R.id.camera_update_version);
        titleView = (TextView) findViewById(R.id.camera_update_title);
        progressTextView = (TextView) findViewById(R.id.downloadProgressText);
        progressBar = (ProgressBar) findViewById(R.id.camera_update_dl_progressbar);
        actionButton = (Button) findViewById(R.id.camera_update_button);

        if (!deviceId.isEmpty()) {
            device = FlyApplication.getCache(this).getDevice(deviceId);
        }

        // A missing id or a camera absent from the cache ends the screen; the return skips the
        // connectivity and firmware setup below, so those fields stay null.
        if (device == null) {
            Log.w(TAG, "Unable to find camera with device id: [" + deviceId + "]");
            finish();
            return;
        }

        //register receiver for camera wifi
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The callback that finds the camera network is used only on Android M and later, where a
        // process can be bound to one network; older versions rely on the active network's SSID
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createNetworkCallback();
            registerNetworkCallback();
        }

        // The listener is attached before checkForUpdates so that results of the first check reach
        // this activity.
        updateManager = new FirmwareManager(this);
        updateManager.setListener(this);
        // if we don't have a cached version we start with a full check
        checkForUpdates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up arrow goes to the parent activity; other items are left to the superclass.
        switch (item.getItemId()) {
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
     * Starts a version check when there is non-camera internet or any cellular network. Otherwise
     * the camera's saved Wi-Fi network is removed and firmwareChecked stays false, so the
     * connectivity receiver starts the check once internet appears.
     */
    private void startFirmwareCheck() {
        showStatusMessage(R.string.firmware_checking);
        if (isInternetNetworkAvailable() || hasCellularNetwork()) {
            //start check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //clear the process network binding
                connectivityManager.bindProcessToNetwork(null);
            }
            // The process binding cleared just above may have been set by isConnectedToFlyNetwork;
            // without clearing it the version request would be sent over the camera Wi-Fi.
            updateManager.checkVersion(device);
            firmwareChecked = true;
        } else {
            firmwareChecked = false;
            FlyConnectionUtils.removeWifiNetwork(activityContext.getApplicationContext(), device.getName());
        }
    }

    private void startDownload(UpdateInfo updateInfo) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
        // Download progress arrives as a percentage, so the bar's maximum is set to 100 here;
        // startInstall sets its own maximum for the transfer.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setAlpha(1.0f);
        progressBar.startAnimation(fadeIn);

        progressTextView.setText(R.string.firmware_progress_downloading);
        progressTextView.setAlpha(1.0f);
        progressTextView.startAnimation(fadeIn);

        // The manager reports download percentages through onProgress and the end through
        // onDownloaded.
        updateManager.download(updateInfo);
    }

    ///
    /// UI Updates
    ///

    private void showUpdateInfo(UpdateInfo updateInfo) {
        Resources resources = getResources();
        versionView.setVisibility(View.VISIBLE);
        notesView.setVisibility(View.VISIBLE);
        // Both the version line and the default notes text use the update's version; the notes are
        // replaced only when the release notes have more than 20 characters, so exactly 20 keeps
        // the default.
        versionView.setText(resources.getString(R.string.firmware_update_version, updateInfo.getVersion()));
        notesView.setText(resources.getString(R.string.firmware_update_notes_default_version, updateInfo.getVersion()));
        if (updateInfo.getVersionSpanned() != null && updateInfo.getVersionSpanned().length() > 20) {
            // use the release notes when they are long enough
            notesView.setText(updateInfo.getVersionSpanned());
        }
        updateAvailableView.setVisibility(View.VISIBLE);
    }

    private void showUpToDate() {
        // Shows the version the camera reported over BLE alongside the up-to-date message.
        if (device != null) {
            showStatus(getResources().getString(R.string.firmware_update_up_to_date_version, device.getBleFirmwareVersion()));
        } else {
            showStatusMessage(R.string.firmware_update_up_to_date);
        }
    }


    private void showStatusMessage(int message) {
        showStatus(getResources().getString(message));
    }

    /**
     * Each call makes the status visible again and restarts its fade-in, so a new message replaces
     * the previous one with the animation.
     */
    private void showStatus(String statusMessage) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(statusMessage);
        statusView.startAnimation(fadeIn);
    }

    /**
     * Central decision point, reached from checkForUpdates, from checkRetryRunnable and from
     * startInstall when the camera network is gone. It ends in one of three states: a Retry button
     * with the cache cleared, a connection attempt rechecked five seconds later, or an Install
     * button with the update details.
     */
    private void updateActionButton() {
        actionButton.setVisibility(View.VISIBLE);
        if (!hasValidFirmware()) {
            // firmware is not usable: clear the cache and offer a retry
            updateManager.clearCache();
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
            actionButton.setText(R.string.firmware_button_retry);
            actionButton.setAlpha(1.0f);
            actionButton.startAnimation(fadeIn);
            actionButton.setEnabled(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionButton.setEnabled(false);
                    actionButton.setAlpha(0.5f);
                    restartCheck();
                }
            });
        } else {
            // firmware is ready
            actionButton.setText(R.string.firmware_button_install);
            if (!isConnectedToFlyNetwork()) {
                // The post-increment compares the old value: calls with retryCount 0 to 4 try to
                // connect, and the sixth call sees 5 < 5 false and only shows the network-required
                // message. A null device short-circuits without counting.
                if (device != null && retryCount++ < 5) {
                    //attempt to connect
                    connectToFlyNetwork();
                    showStatusMessage(R.string.firmware_update_connection_in_progress);
                    // Re-enters this method after 5000 ms to see whether the connection attempt
                    // worked; onDestroy removes it if still pending.
                    handler.postDelayed(checkRetryRunnable, 5000);
                } else {
                    showStatusMessage(R.string.firmware_update_fly_network_required);
                }
            } else {
                statusView.setVisibility(View.INVISIBLE);
                // Update details are shown only once the camera network is confirmed, using the
                // cached firmware info for this camera.
                showUpdateInfo(updateManager.getCachedFirmware(device));
                // show the button
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
                actionButton.setAlpha(1.0f);
                actionButton.startAnimation(fadeIn);
                actionButton.setEnabled(true);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionButton.setEnabled(false);
                        actionButton.setText(R.string.firmware_button_installing);
                        actionButton.setAlpha(0.5f);
                        startInstall();
                    }
                });
            }

        }
    }

    /**
     * Despite its name it also gates on battery: a camera below 30 percent fails with a warning,
     * for example 29 fails and 30 moves on to the file test. Otherwise it passes only when the
     * cached firmware file exists. Each failure also writes a status message; a null device skips
     * the battery test.
     */
    private boolean hasValidFirmware() {
        boolean validFirmware = true;
        int batteryLimit = 30;
        if (device != null && device.getBatteryLevel() < batteryLimit) {
            showStatus(getResources().getString(R.string.camera_upate_battery_warning, batteryLimit));
            validFirmware = false;
        } else {

            File updateFirmware = updateManager.getCachedFirmwareFile();
            if (updateFirmware == null) {
                // missing firmware
                showStatusMessage(R.string.firmware_update_firmware_missing);
            }

            validFirmware = updateFirmware != null;
        }

        return validFirmware;
    }

    private void startInstall() {
        // isConnectedToFlyNetwork also binds the process to the camera network when one was found,
        // so the upload below travels over the camera Wi-Fi.
        if (isConnectedToFlyNetwork() && device != null && device.getConnection() != null) {

            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
            progressBar.setProgress(0);
            // The upload task publishes progress in thousandths of the file, so the bar's maximum
            // here is 1000.
            progressBar.setMax(1000);
            progressBar.setAlpha(1.0f);
            progressBar.startAnimation(fadeIn);
            progressTextView.setText(R.string.firmware_progress_transferring);
            progressTextView.setAlpha(1.0f);
            progressTextView.startAnimation(fadeIn);
            FirmwareUploadTask updateTask = new FirmwareUploadTask(this);

            // Connections to C model cameras use plain HTTP instead of the task's default HTTPS
            // scheme.
            if (device.isCModelConnected()) {
                // override to support Http non secure connections
                updateTask.setBaseUrl("http://");
            }

            HashMap<String, Object> keyValues = new HashMap<>();
            // The camera connection's address plus "/360fly/firmware" is the upload target; the
            // timeout is 10 * 60 * 1000 = 600000 ms, ten minutes, for a large body.
            keyValues.put("HTTP_REQUEST_PATH_KEY", (device.getConnection().getAddress()) + "/360fly/firmware");
            keyValues.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.POST);
            keyValues.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
            keyValues.put("HTTP_REQUEST_TIME_OUT_KEY", 10 * 60 * 1000);
            // The BLE version and feature flags below are cleared as soon as the request is handed
            // to HttpManager, before its result is known.
            HttpManager.execute(device, updateTask, keyValues);
            //Clear the cached firmware version of this camera
            device.setBleFirmwareVersion("");
            // force update of camera features
            device.resetFeatureSupport();
        } else {
            // Fly network lost, return to this prompt
            showStatusMessage(R.string.firmware_update_fly_network_required);
            // The network-required message shown above may be replaced: updateActionButton can
            // start another connection attempt while retries remain.
            updateActionButton();
        }
    }

    /**
     * End state after a successful upload; the Finish button closes the activity.
     */
    private void showInstallComplete() {
        updateAvailableView.setVisibility(View.GONE);
        statusView.setVisibility(View.INVISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
        showStatusMessage(R.string.firmware_update_upgrade_complete);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.firmware_button_finish);
        // show the button
        actionButton.setAlpha(1.0f);
        actionButton.startAnimation(fadeIn);
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButton.setEnabled(false);
                actionButton.setAlpha(0.5f);
                finish();
            }
        });
    }

    ///
    /// References and holders
    ///
    private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
        // Registered in onStart and unregistered in onStop for connectivity changes. When a
        // non-camera internet route appears and no check has started, it starts one after a
        // one-second delay.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWifiNetworkChangeReceiver");
            //check networks and update UI
            if (isInternetNetworkAvailable()) {
                if (!firmwareChecked) {
                    // The flag is set before the delayed post so that further broadcasts during
                    // that second do not schedule duplicate checks.
                    firmwareChecked = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //clear the process network binding
                        connectivityManager.bindProcessToNetwork(null);
                    }
                    //start the check after 1 second
                    networkCheckPending = false;
                    handler.removeCallbacks(networkRequiredRunnable);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startFirmwareCheck();
                        }
                    }, 1000);
                }
            }
        }
    };

    /**
     * Posted by updateActionButton after a connection attempt; re-running it tests the camera
     * network again and may try once more.
     */
    private Runnable checkRetryRunnable = new Runnable() {
        @Override
        public void run() {
            //restart check
            updateActionButton();
        }
    };

    private Runnable networkRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            showStatusMessage(R.string.firmware_update_network_required);
        }
    };


    /**
     * Paired with onStop. CONNECTIVITY_ACTION is a sticky broadcast, so registering also delivers
     * the current state to the receiver at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter myIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activityContext.registerReceiver(wifiChangeReceiver, myIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wifiChangeReceiver != null) {
            unregisterReceiver(wifiChangeReceiver);
        }
    }

    /**
     * Removing the pending retry keeps updateActionButton from running after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkRetryRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (networkCallbackRegistered) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallbackRegistered = false;
            }
        }
    }

    ///
    /// Firmware Management
    ///

    private void hideProgress() {
        // setFillAfter keeps both views faded after the animation ends, because their alpha is not
        // changed; startDownload and startInstall reset alpha to 1 and fade them in again.
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fly_fade_out);
        fadeOut.setFillAfter(true);
        progressBar.startAnimation(fadeOut);
        progressTextView.startAnimation(fadeOut);
    }

    /**
     * Used by every Retry button. It resets firmwareChecked and hides the update details. Unlike
     * startFirmwareCheck it checks immediately only on non-camera internet; otherwise it drops the
     * camera Wi-Fi and leaves the receiver to start the check when internet returns.
     */
    private void restartCheck() {
        firmwareChecked = false;
        //hide ui
        actionButton.setVisibility(View.INVISIBLE);
        versionView.setVisibility(View.INVISIBLE);
        notesView.setVisibility(View.INVISIBLE);
        updateAvailableView.setVisibility(View.INVISIBLE);
        showStatusMessage(R.string.firmware_checking);
        if (isInternetNetworkAvailable()) {
            startFirmwareCheck();
        } else {
            FlyConnectionUtils.removeWifiNetwork(activityContext.getApplicationContext(), device.getName());
        }
    }

    ///
    /// Network Connectivity
    ///
    private boolean isInternetNetworkAvailable() {
        // True only for a connected active network which, if it is Wi-Fi, does not carry the SSID
        // of any cached camera; a camera hotspot counts as no internet.
        Log.i(TAG, "check network");
        // Get Internet connection status
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            Log.i(TAG, "data network is connected");
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                String ssid = activeNetwork.getExtraInfo();
                //trim "";
                if (ssid != null && ssid.length() > 1) {
                    // The Wi-Fi extra info holds the SSID in double quotes, so the first and last
                    // characters are dropped: "\"Cam\"" becomes Cam. Strings of length 0 or 1 are
                    // left as they are.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                FlyDevice camera = FlyApplication.getCache(activityContext).getDeviceBySsid(ssid);
                if (camera != null) {
                    Log.i(TAG, "data network is fly network" + ssid);
                    //this is a fly network, not the right network
                    isConnected = false;
                }
            }
        }

        return isConnected;
    }

    /**
     * Without a network found by the callback, it is true only when the active network is
     * connected Wi-Fi and its extra info equals the device name in quotes, ignoring case. A
     * non-Wi-Fi network, a null SSID or a null device gives false.
     */
    private boolean isConnectedToFlyNetwork() {
        Log.i(TAG, "check connection to fly");
        boolean isConnected = true;
        //be sure camera is selected
        if (flyNetwork != null) {
            Log.i(TAG, "connection to fly network detected");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //bind to fly wifi
                connectivityManager.bindProcessToNetwork(flyNetwork);
            }
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    String ssid = activeNetwork.getExtraInfo();
                    if (ssid != null && device != null) {
                        isConnected = ssid.equalsIgnoreCase("\"" + device.getName() + "\"");
                    } else {
                        isConnected = false;
                    }

                } else {
                    isConnected = false;
                }
            }
        }

        return isConnected;
    }

    private void connectToFlyNetwork() {
        if (device != null) {
            Log.d(TAG, "Attempting to connect to fly: " + device.getName());
            EstablishConnectionTask establishConnectionTask = new EstablishConnectionTask(getApplicationContext());
            // Runs on the thread-pool executor with the camera name so the attempt need not wait
            // behind other tasks; its result is not awaited here, and updateActionButton rechecks
            // five seconds later instead.
            establishConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device.getName());
        } else {
            Log.w(TAG, "Unable to connect to a unknown fly");
        }
    }

    /**
     * Returns true if any known network uses {@link NetworkCapabilities#TRANSPORT_CELLULAR}.
     */
    private boolean hasCellularNetwork() {
        // Before Lollipop this always returns false, so only a non-camera internet route allows
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only onAvailable is handled. Each call clears flyNetwork and sets it again only when the
     * network is connected Wi-Fi and its name equals the home camera's name in quotes, ignoring
     * case.
     */
    private void createNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    flyNetwork = null;
                    FlyDevice flyDevice = FlyApplication.getCache(activityContext).getHomeDevice();

                    if (flyDevice != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String deviceName = "\"" + flyDevice.getName() + "\"";
                            NetworkInfo info = connectivityManager.getNetworkInfo(network);

                            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {

                                String name = info.getExtraInfo();
                                Log.d(TAG, "Wifi network available " + name);

                                if (name != null && deviceName.equalsIgnoreCase(name)) {
                                    // If the network name is the same as the flydevice name
                                    flyNetwork = network;
                                }
                            }
                        }
                    }

                }
            };
        }
    }

    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request limits callbacks to Wi-Fi networks that declare the internet capability.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            NetworkRequest networkRequest = builder.build();
            Log.d(TAG, "Registering network callback");
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            networkCallbackRegistered = true;
        }
    }

    ///
    /// Firmware Update Manager Listeners
    ///
    @Override
    public void onFailure() {
        // The flag is reset so a later connectivity change may retry; the UI work is posted with
        // runOnUiThread, then the check is retried, which waits for the receiver when no internet
        // is available.
        firmwareChecked = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                startFirmwareCheck();
            }
        });

    }

    @Override
    public void onUpToDate() {
        // Reset so a later connectivity change may check again.
        firmwareChecked = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpToDate();
            }
        });
    }

    @Override
    public void onFirmwareReady(final UpdateInfo updateInfo, boolean needsDownload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moves to the download on the UI thread; startDownload resets the bar to a 0 to
                // 100 scale.
                startDownload(updateInfo);
            }
        });

    }

    @Override
    public void onDownloaded(String filePath, int versionCompare) {
        // Re-running checkForUpdates now finds the newly cached firmware and continues to
        // updateActionButton.
        hideProgress();
        checkForUpdates();
    }

    @Override
    public void onProgress(int percentComplete) {
        // Download progress is a percentage against the maximum of 100 set in startDownload.
        progressBar.setProgress(percentComplete);
    }

    ///
    /// Cached Firmware
    ///

    public void checkForUpdates() {
        // start with cached firmware if available, else, perform a full check
        UpdateInfo cachedUpdate = updateManager.readCachedFirmware(device, false);
        // The cached update is used only when it is newer than the camera's firmware and its file
        // is present; any other case clears the cache and runs a full check.
        if (cachedUpdate != null) {
            //test if we have the correct cache version
            int versionComp = new VersionComparator().compareVersions(device.getBleFirmwareVersion(), cachedUpdate.getVersion());
            // compareVersions(camera, cached) is negative when the camera's version is older than
            // the cached one; equal or newer camera versions make the cache stale.
            if (versionComp < 0) {
                // cached firmware is newer than the camera's, use it if the file is present
                File f = updateManager.getCachedFirmwareFile();
                if (f != null) {
                    updateActionButton();
                    // Marked as checked so the connectivity receiver does not start another
                    // version check.
                    firmwareChecked = true;
                } else {
                    updateManager.clearCache();
                    startFirmwareCheck();
                }
            } else {
                updateManager.clearCache();
                startFirmwareCheck();
            }

        } else {
            startFirmwareCheck();
        }

    }

    ///
    /// Firmware Upload Task
    ///
    private class FirmwareUploadTask extends DeviceRequest {

        /**
         * HTTPS is the default scheme, which startInstall overrides for C model cameras; the body
         * is sent as raw octet-stream.
         */
        public FirmwareUploadTask(Context context) {
            super(context);

            setBaseUrl("https://");
            headers = new ArrayList<>();
            headers.add(new FlyParcelableNameValuePair("Content-Type", "application/octet-stream"));
        }

        @Override
        protected HttpRequestBase buildPostRequest() {
            //Build base Post
            HttpRequestBase request = super.buildPostRequest();

            File firmware = updateManager.getCachedFirmwareFile();

            // Wraps the cached file so each chunk written reports the bytes sent so far; the cast
            // below relies on the POST method given in startInstall.
            final FileEntity fileEntity = new FileEntity(firmware, ContentType.APPLICATION_OCTET_STREAM);
            ProgressEntity progressEntity = new ProgressEntity(fileEntity, new ProgressEntity.ProgressListener() {

                // The length is read once when the listener is created and is the divisor for
                // every progress value.
                private final long totalLength = fileEntity.getContentLength();
                private double lastPercent = -1;
                private long lastBytes = 0;

                @Override
                public void onProgress(long currentLength) {
                    // Progress is in thousandths: 2,500,000 of 10,000,000 bytes gives 250.0,
                    // percentInt 250 and percentD 0.25. A value is published only when it is above
                    // the last one, so repeated callbacks within the same thousandth are dropped.
                    double percent = (1d * currentLength / totalLength) * 1000;
                    long percentInt = (long) percent;
                    double percentD = (percentInt / 1000d);
                    if (percentD > lastPercent) {
                        publishProgress((int) percentInt);
                        lastPercent = percentD;
                    }
                    //restore percent if the bytes were reset
                    if (lastBytes > currentLength) {
                        lastPercent = 0;
                    }
                    lastBytes = currentLength;
                }
            });

            if (request != null) {
                ((ch.boye.httpclientandroidlib.client.methods.HttpPost) request).setEntity(progressEntity);
            }
            return request;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Starting firmware transfer");
        }

        /**
         * Called from onCancelled; it hides the progress and restores a Retry button that runs
         * restartCheck.
         */
        protected void onTransferCancelled(String cancelMessage) {
            super.onCancelled(cancelMessage);
            Log.d(TAG, "Firmware transfer cancelled: " + cancelMessage);
            // restore state
            showStatusMessage(R.string.firmware_update_transfer_interupt);
            hideProgress();
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.firmware_button_retry);
            actionButton.setAlpha(1.0f);
            actionButton.setEnabled(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionButton.setEnabled(false);
                    actionButton.setAlpha(0.5f);
                    restartCheck();

                }
            });

        }

        @Override
        protected void handleResult(String result) {
            super.handleResult(result);

            handleResponseCode(getResponseCode());

        }

        private void handleResponseCode(int responseCode) {
            // Success means 200 to 299: 204 gives 4, inside 0 to 99, while 302 gives 102 and a
            // status of 0 gives -200, both failures.
            boolean successCode = responseCode - 200 >= 0 && responseCode - 200 < 100;

            if (successCode) {
                hideProgress();
                titleView.setText(R.string.firmware_download_installed);
                updateAvailableView.setVisibility(View.GONE);
                showInstallComplete();
                // The cache is cleared on success and on failure, so a Retry after a failed
                // transfer goes back to a full check and a new download.
                updateManager.clearCache();
            } else {
                // some failure has happened
                showStatusMessage(R.string.firmware_update_transfer_failed);
                hideProgress();
                updateManager.clearCache();
                Animation fadeIn = AnimationUtils.loadAnimation(FlyUpdateCameraActivity.this, R.anim.fly_fade_in);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.firmware_button_retry);
                actionButton.setAlpha(1.0f);
                actionButton.startAnimation(fadeIn);
                actionButton.setEnabled(true);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionButton.setEnabled(false);
                        actionButton.setAlpha(0.5f);
                        restartCheck();

                    }
                });
            }


        }


        @Override
        protected void onProgressValues(Integer... values) {
            // Values are in thousandths from the progress listener, matching the maximum of 1000
            // set in startInstall.
            int percent = values[0];

            // progress going back means the camera is validating the upload
            if (percent < progressBar.getProgress()) {
                progressTextView.setText(R.string.firmware_progress_validating);
            }
            progressBar.setProgress(percent);
        }

        /**
         * The result is passed to handleResult, which reads the HTTP response code.
         */
        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled(String result) {
            // Routes cancellation to onTransferCancelled so the screen returns to a Retry state.
            onTransferCancelled(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Published thousandths are forwarded to onProgressValues, which updates the bar.
            onProgressValues(values);
        }
    }


}
