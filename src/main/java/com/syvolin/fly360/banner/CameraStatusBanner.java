/*
 * Shows a colored status banner over the activity that reflects the home camera's state as read
 * from the application cache. refreshStatus picks one banner by a fixed priority: power and update
 * states, then low or full storage, then recording, low battery and USB camera. It also polls the
 * camera's recording endpoint and asks for its USB mode, whose reply can change the banner later.
 * Lifecycle callbacks register an EventBus listener and two local broadcast receivers in onStart
 * and remove them in onStop; each of them calls back into refreshStatus or the recording
 * chronometer.
 */
package com.syvolin.fly360.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyDeviceRecordRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.ResultCallback;
import com.syvolin.fly360.http.UsbRequest;
import com.syvolin.fly360.http.model.CameraMode;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraStatusBanner extends StatusBannerActivity {
    private TextView bannerText;
    private FrameLayout bannerLayout;
    /**
     * When true, showBanner does nothing, but hideBanner still hides the banner.
     */
    private boolean suppressed = false;
    private boolean timerRunning = false;
    private Chronometer mChronometer = null;
    /**
     * Wall-clock time in ms of the last recording poll; starting at 0 lets the first poll go out
     * at once.
     */
    private long lastRequestTime = 0L;
    private DeviceEventListener deviceEventListener = new DeviceEventListener();
    /**
     * Atomic because the USB mode callback clears it; it is set before a request is launched and
     * cleared only in onResult, so at most one request is in flight.
     */
    private AtomicBoolean usbRequestPending = new AtomicBoolean(false);
    /**
     * True when refreshStatus found nothing to show; the trigger check and the later USB mode
     * callback read it to decide whether to show or hide.
     */
    private boolean statusPending = false;
    /**
     * Set to the activity itself so the anonymous record receiver can reach the cache.
     */
    private Context context = null;

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public synchronized TextView getBannerText() {
        return bannerText;
    }

    public synchronized void setBannerText(TextView bannerText) {
        this.bannerText = bannerText;
    }

    public synchronized FrameLayout getBannerLayout() {
        return bannerLayout;
    }

    public synchronized void setBannerLayout(FrameLayout bannerLayout) {
        this.bannerLayout = bannerLayout;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FlyCameraStatusBanner", "onStart");
        // Views are bound before the listeners are registered, so any refresh they trigger finds
        // the layout; the refreshStatus call at the end draws the initial state.
        setBannerLayout((FrameLayout)findViewById(R.id.fly_status_banner));
        setBannerText((TextView)findViewById(R.id.fly_status_banner_text));
        mChronometer = (Chronometer)findViewById(R.id.fly_record_chronometer);
        EventBus.getDefault().register(this.deviceEventListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mFlyHTTPStatusChangedReceiver, new IntentFilter("FLY_HTTP_STATUS_CHANGED_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mRecordTimerReceiver, new IntentFilter("BROADCAST_RECORD_REQUEST_FINISHED_ACTION"));
        refreshStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("FlyCameraStatusBanner", "onStop");
        // Matches the registrations in onStart, so no refresh or timer callback reaches the
        // activity after it stops.
        EventBus.getDefault().unregister(this.deviceEventListener);
        if (this.mFlyHTTPStatusChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mFlyHTTPStatusChangedReceiver);
        }

        if (this.mRecordTimerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mRecordTimerReceiver);
        }

    }
    public CameraStatusBanner(){
            context = this;
    }

    /**
     * Does nothing until onStart has bound the layout; with no cached home device, the banner is
     * hidden.
     */
    public synchronized void refreshStatus() {
        if (getBannerLayout() != null) {
            FlyDevice device = FlyApplication.getCache(this).getHomeDevice();
            if (device == null) {
                hideBanner();
            }
            else
            {
                // A device whose Wi-Fi type needs a connection but has none gets no banner.
                if(device.getWifiType().requiresConnection() && device.getConnection() == null){
                    hideBanner();
                }
                else {
                    // Stays -1 unless both strings parse and the total is positive, which skips
                    // the storage branch below.
                    float remainingStorage = -1;
                    if (!device.getStorageStatus().equals("?") && !device.getModel().equals("?")) {
                        // The storage status string is parsed as used space and the model string
                        // as total, in the default locale; used "30" and total "32" give 2
                        // remaining.
                        NumberFormat f = NumberFormat.getInstance();
                        try {
                            float usedStorage = f.parse(device.getStorageStatus()).floatValue();
                            float totalStorage = f.parse(device.getModel()).floatValue();
                            if (totalStorage > 0) {
                                remainingStorage = totalStorage - usedStorage;
                            }
                        } catch (ParseException e) {
                            Log.w("FlyCameraStatusBanner", "Unable to determine memory remaining", e);
                        }
                    }

                    // Recording counts as charging here, so a low battery is never shown while
                    // recording or charging.
                    boolean charging = device.isRecording() || device.isCharging();
                    // Branches are tested in order and the first match wins; storage sits before
                    // code 4, so low or full memory outranks the recording banner.
                    if (device.getStatusCode() == 0) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_black_75, R.string.fly_status_off);
                        statusPending = false;
                    } else if (device.getStatusCode() == 1) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_blue, R.string.fly_status_booting);
                        statusPending = false;
                    } else if (device.getStatusCode() == 6) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_yellow, R.string.fly_status_firmware_updating);
                        statusPending = false;
                    } else if (device.getStatusCode() == 5) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_yellow, R.string.fly_status_usb_active);
                        statusPending = false;
                    } else if (remainingStorage >= 0.0F && remainingStorage <= 2) {
                        if (remainingStorage > 0.0F) {
                            this.stopChronometer();
                            this.showBanner(R.color.fly_color_red, R.string.fly_status_low_memory);
                            statusPending = false;
                        } else {
                            this.stopChronometer();
                            this.showBanner(R.color.fly_color_red, R.string.fly_status_memory_full);
                            statusPending = false;
                        }
                    } else if (device.getStatusCode() == 4) {
                        // While recording, battery 15 with neither flag set shows low battery
                        // instead of recording; a negative level never does.
                        if (!charging && device.getBatteryLevel() < 20.0 && device.getBatteryLevel() >= 0) {
                            this.showBanner(R.color.fly_color_magenta, R.string.fly_status_low_battery);
                        } else {
                            this.showBanner(R.color.fly_color_red, R.string.fly_status_recording);
                        }
                        statusPending = false;

                        FlyDevice flyDevice = FlyApplication.getCache(this).getHomeDevice();
                        if (flyDevice != null && flyDevice.getConnection() != null) {
                            FlyDeviceRecordRequest request = new FlyDeviceRecordRequest(this.getApplicationContext());
                            HashMap parameters = new HashMap();
                            parameters.put("HTTP_REQUEST_PATH_KEY", flyDevice.getConnection().getBaseUrl() + "/360fly/camera/recording");
                            parameters.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                            parameters.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", flyDevice.getMacAddress());

                            try {
                                // Poll the recording state at most once every 10 seconds
                                long currentRequestTime = System.currentTimeMillis();
                                // The timestamp is updated before execute, so a send that throws
                                // still waits the full interval before retrying.
                                if (this.lastRequestTime + 10000L < currentRequestTime) {
                                    this.lastRequestTime = currentRequestTime;
                                    HttpManager.execute(device, request, parameters);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (!charging && device.getBatteryLevel() < 20.0 && device.getBatteryLevel() >= 0) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_magenta, R.string.fly_status_low_battery);
                        statusPending = false;
                    } else if (device.getStatusCode() == 7) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_yellow, R.string.fly_status_usb_camera);
                        statusPending = false;
                    } else {
                        // No state matched, so the banner is hidden and marked pending for the
                        // trigger check and the USB callback.
                        this.hideBanner();
                        statusPending = true;
                    }

                    // A trigger banner only replaces the hidden state, never a banner chosen
                    // above.
                    if (device.getTrigger() != null && statusPending) {
                        this.stopChronometer();
                        this.showBanner(R.color.fly_color_yellow, R.string.fly_status_triggered_recording);
                        statusPending = false;
                    }

                    // Asked on every refresh with a connection, unless an earlier request is still
                    // pending.
                    if (device.getConnection() != null && !usbRequestPending.get()) {
                        usbRequestPending.set(true);
                        final UsbRequest usbRequest = new UsbRequest(this);
                        HashMap params = new HashMap();
                        params.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + usbRequest.buildPutRequest());
                        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
                        usbRequest.setListener(new ResultCallback<CameraMode>() {
                            public void onResult(CameraMode result) {
                                Log.d("FlyCameraStatusBanner", "Received usb mode: " + result.getMode());
                                usbRequestPending.set(false);
                                // Mode 2 shows the USB camera banner over whatever is displayed;
                                // other modes only hide the banner if the last refresh had nothing
                                // to show.
                                if (result.getMode() == 2) {
                                    stopChronometer();
                                    showBanner(R.color.fly_color_yellow, R.string.fly_status_usb_camera);

                                } else if (statusPending) {
                                    hideBanner();
                                }

            }
        });
        usbRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{params});
    }

}
}
}
}

public synchronized boolean isBannerVisible() {
    // False before onStart has bound the layout.
    return getBannerLayout() != null && getBannerLayout().getVisibility() == View.VISIBLE;
}

protected synchronized void showBanner(int color, int text) {
    // The chronometer is left as it is, so the recording banner keeps its running timer.
    if (getBannerLayout() != null && !isSuppressed()) {
        getBannerLayout().setBackgroundColor(getResources().getColor(color));
        getBannerText().setText(text);
        getBannerLayout().setVisibility(View.VISIBLE);
    }
}

protected synchronized void hideBanner() {
    if (getBannerLayout() != null) {
        getBannerLayout().setVisibility(View.GONE);
        // Hiding always stops the chronometer too.
        this.stopChronometer();
    }
}

private BroadcastReceiver mFlyHTTPStatusChangedReceiver = new BroadcastReceiver() {
    // Any local HTTP status change rebuilds the banner from the cache.
    public synchronized void onReceive(Context context, Intent intent) {
        Log.d("FlyCameraStatusBanner","mFlyHTTPStatusChangedReceiver");
        CameraStatusBanner.this.refreshStatus();
    }
};

private BroadcastReceiver mRecordTimerReceiver = new BroadcastReceiver() {
    public synchronized void onReceive(Context context, Intent intent) {
        Log.d("FlyCameraStatusBanner","mRecordTimerReceiver");
        FlyDevice device = FlyApplication.getCache(CameraStatusBanner.this.context).getHomeDevice();
        // The timer only starts while the home device reports status 4.
        if (device != null && device.getStatusCode() == 4) {
            CameraStatusBanner.this.startTimer(device.getTimestamp());
        }

    }
};

protected synchronized void startTimer(long startTime) {
    if (this.mChronometer != null) {
        this.mChronometer.setVisibility(View.VISIBLE);
        // Treats startTime as ms already elapsed: setting base to now minus 5000 makes the
        // chronometer show 00:05 and count up.
        this.mChronometer.setBase(SystemClock.elapsedRealtime() - startTime);
        this.mChronometer.start();
        this.setTimerRunning(true);
    }
}

protected synchronized void stopChronometer() {
    if (this.mChronometer != null) {
        // INVISIBLE keeps the chronometer's layout space, unlike the banner's GONE.
        this.mChronometer.setVisibility(View.INVISIBLE);
        this.mChronometer.stop();
        this.setTimerRunning(false);
    }
}

private void setTimerRunning(boolean timerRunning) {
    this.timerRunning = timerRunning;
}


/**
 * Delivered on the main thread by EventBus; only events for station-mode devices of the five
 * listed types refresh the banner, all others are ignored.
 */
public class DeviceEventListener {
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlyDeviceEvent event) {
        if (event.getDevice() != null && event.getDevice().isStationMode()) {
            switch (event.getType()) {
                case BLE_CONNECTED_AND_INITIALIZED:
                case CAMERA_STATUS:
                case CAMERA_BATTERY_STATUS:
                case CAMERA_STORAGE_STATUS:
                case TRIGGERED_RECORDING:
                    CameraStatusBanner.this.refreshStatus();
                    break;
            }
        }

    }
}

}
