/*
 * Reads camera tuning data within a session. An OPTIONS response is parsed as the available
 * settings and any other method's response as the current state, and both are written into the
 * device object. Result becomes success only when a device exists and parsing succeeds.
 * handleResult then broadcasts a finished tuning intent, or cancels the task on a server error.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.CameraSettingsParser;
import com.syvolin.fly360.http.settings.CameraStateParser;

import java.io.IOException;

public class TuningRequest extends SessionRequest {

    public TuningRequest(Context context) {
        super(context);
    }

    @Override
    protected void onBodyReceived(String body) {
        if(method == HTTPMethod.OPTIONS) {
            CameraSettingsParser settings = new CameraSettingsParser();
            try {
                // Without a device nothing is parsed, and result is left as it was.
                if(device != null) {
                    settings.parse(body, device);
                    result = "SUCCESS";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            CameraStateParser settings = new CameraStateParser();
            try {
                if(device != null) {
                    settings.parse(body, device);
                    result = "SUCCESS";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        switch (result) {
            case "SUCCESS":
                FlyDeviceManager.sendBroadcast(context, "flyListChanged");

                Intent intent = new Intent("BROADCAST_TUNING_REQUEST_FINISHED_ACTION");
                // Broadcasts the Intent to receivers in this app.
                if (device != null) {
                    // The loaded device's MAC address is preferred over deviceId when naming the
                    // device in the intent.
                    intent.putExtra("FLY_DEVICE_ID_EXTRA", device.getMacAddress());
                } else {
                    intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case "SERVER_ERROR":
                cancel(true);
                break;
            // Any other result still sends the finished intent with deviceId, so receivers learn
            // the request ended even when nothing was parsed.
            default:
                intent = new Intent("BROADCAST_TUNING_REQUEST_FINISHED_ACTION");
                // Broadcasts the Intent to receivers in this app.
                intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
        }
    }
}
