/*
 * Fetches the camera's current state, writes it into the device object and broadcasts that the
 * tuning status request finished, or cancels the task on a server error.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.CameraStateParser;

import java.io.IOException;

public class TuningStatusRequest extends DeviceRequest {

    public TuningStatusRequest(Context context) {
        super(context);
    }

    @Override
    protected void onBodyReceived(String body) {
        CameraStateParser state = new CameraStateParser();
        try {
            if(device != null) {
                state.parse(body, device);
                // Success requires a device and a parse without IOException; otherwise result is
                // left unchanged.
                result = "SUCCESS";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        if(result.equals("SUCCESS")) {
            FlyDeviceManager.sendBroadcast(context, "flyListChanged");

            Intent intent = new Intent("BROADCAST_TUNING_STATUS_REQUEST_FINISHED_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", device.getMacAddress());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if(result.equals("SERVER_ERROR")) {
            // A server error cancels the task and sends no finished intent.
            cancel(true);
        } else {
            Intent intent = new Intent("BROADCAST_TUNING_STATUS_REQUEST_FINISHED_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
