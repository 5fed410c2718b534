/*
 * Fetches the camera's status over HTTP, parses it into a DeviceStatus and copies changed values
 * onto the shared device object. When the response starts, the device status is marked unknown and
 * an unfinished-status intent is broadcast. A fully applied body sets the result to success, and
 * handleResult then broadcasts finished or server error and counts down a latch if one is set. Any
 * parse failure cancels the task, and onCancelled then broadcasts a failed status.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.DeviceStatus;
import com.syvolin.fly360.utils.FormatUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.concurrent.CountDownLatch;

public class FlyDeviceStatusRequest extends DeviceRequest {
    private CountDownLatch statusLatch;

    public FlyDeviceStatusRequest(Context context) {
        super(context);
        setBaseUrl("http://");
    }

    @Override
    public boolean buildGetRequest() {
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onResponseStart() {
        // device may be null here, and then the unknown status and its broadcast are skipped.
        if(device != null) {
            device.setStatus(FlyDevice.FlyDeviceStatus.UNKNOWN);

            Intent intent = new Intent("BROADCAST_STATUS_DID_NO_FINISH_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("FlyDeviceStatusRequest", "Fly device status onCancelled() called");

        Intent intent = new Intent("BROADCAST_CAMERA_STATUS_FAILED_ACTION");
        // Broadcasts the Intent to receivers in this app.
        intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        super.cancel(true);
    }

    @Override
    protected void onBodyReceived(String body) {
        DeviceStatus state = new DeviceStatus();

        try {
            state.parse(body);

            // Each field is compared before it is set, so a broadcast goes out only on a real
            // change.
            if(device.getStatusCode() != state.getCamMode()) {
                Log.d("FlyDeviceStatusRequest", "HTTP channel: power status changed");
                device.setCameraStatus(state.getCamMode());
                FlyDeviceManager.sendBroadcast(context, "FLY_HTTP_STATUS_CHANGED_ACTION");
            }

            if(device.getBatteryLevel() != state.getBatteryLevel()) {
                Log.d("FlyDeviceStatusRequest", "HTTP channel: battery status changed");
                device.setBatteryLevel(state.getBatteryLevel());
                // A battery change is broadcast only for a level from 0 to 19. A drop from 30 to
                // 25 updates the device quietly, while a drop to 15 broadcasts.
                if (device.getBatteryLevel() < 20 && device.getBatteryLevel() >= 0) {
                    FlyDeviceManager.sendBroadcast(context, "FLY_HTTP_STATUS_CHANGED_ACTION");
                }
            }

            // GPS status is tracked only on devices that support the MR3SETTINGS feature.
            if (device.isFeatureSupported(FlyDevice.FlyFeature.MR3SETTINGS)) {
                if (device.getGpsStatus() != state.getGpsStatus()) {
                    Log.d("FlyDeviceStatusRequest", "HTTP channel: gps status changed");
                    device.setGpsStatus(state.getGpsStatus());
                    FlyDeviceManager.sendBroadcast(context, "FLY_HTTP_STATUS_CHANGED_ACTION");
                }
            }

            NumberFormat format = NumberFormat.getInstance();
            double totalStorageBytes = 0.0;
            // Total storage is read from the model string using the locale number format. An
            // absent value, "?" or unparseable text leaves it at zero, which skips the storage
            // update below.
            if (null != device.getModel() && !device.getModel().equals("?")) {
                try {
                    totalStorageBytes = format.parse(device.getModel())
                            .doubleValue();
                } catch (ParseException e) {
                    Log.w("FlyDeviceStatusRequest", "Unable to determine storage capacity", e);
                }
            }
            double storageUsage = state.getStorageUsage();
            if (totalStorageBytes > 0 && storageUsage >= 0) {
                // storageUsage is a percentage, so 64 total at 25 percent gives 16 used.
                double usedStorageBytes = (totalStorageBytes * storageUsage / 100.0);
                String string = FormatUtils.getNumberFormat().format(usedStorageBytes);
                if (!device.getStorageStatus().equals(string)) {
                    Log.d("FlyDeviceStatusRequest", "HTTP channel: memory status changed");
                    device.setStorageStatus(string);
                    // A broadcast follows only when two units or fewer remain free; 64 total at 97
                    // percent used leaves 1.92 and broadcasts.
                    if ((totalStorageBytes - usedStorageBytes) <= 2) {
                        FlyDeviceManager.sendBroadcast(context, "FLY_HTTP_STATUS_CHANGED_ACTION");
                    }
                }
            }

            // Success is set only after every field is applied, so a failure partway through
            // leaves the earlier fields updated but cancels the task.
            result = "SUCCESS";
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
            cancel(true);
        }
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        if(this.result.equals("SUCCESS")) {
            FlyDeviceManager.sendBroadcast(context, "flyListChanged");

            Intent intent = new Intent("BROADCAST_STATUS_FINISHED_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if(this.result.equals("SERVER_ERROR")) {
            Intent intent = new Intent("FLY_DEVICE_REQUEST_SERVER_ERROR_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // A waiting thread, if any, is released whatever the result was.
        if(this.statusLatch != null) {
            this.statusLatch.countDown();
        }
    }
}
