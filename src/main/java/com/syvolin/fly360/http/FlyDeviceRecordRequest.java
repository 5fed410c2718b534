/*
 * Polls the camera's recording state and stores the recording time on the shared device object,
 * then reports through broadcasts and the listener. The timestamp is reset to zero as the response
 * starts and set from the body when one arrives. On success the raw body is handed to the
 * listener.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.DurationParser;

import java.io.IOException;

public class FlyDeviceRecordRequest extends DeviceRequest {
    /**
     * This is not really a result. Storing info from record callback.
    */
    private String lastResult;

    public FlyDeviceRecordRequest(Context context) {
        super(context);
    }

    @Override
    public boolean buildGetRequest() {
        return true;
    }

    @Override
    protected void onBodyReceived(String body) {
        // Any received body marks the request a success, even one whose duration fails to parse;
        // such a parse failure cancels the task instead.
        result = "SUCCESS";
        lastResult = body;
        // A 204 reply has no duration to parse, so the timestamp is set to zero.
        if (getResponseCode() == 204) {
            device.setTimestamp(0L);
        }
        else if (body != null && !body.isEmpty()) {
            try {
                device.setTimestamp(DurationParser.parse(body));
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
        }
    }

    @Override
    protected void onResponseStart() {
        super.onResponseStart();

        device.setTimestamp(0L);

        FlyDeviceManager.sendBroadcast(context, "flyListChanged");
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        // Only on success does the listener get the raw body kept in lastResult.
        if(result.equals("SUCCESS")) {
            FlyDeviceManager.sendBroadcast(context, "flyListChanged");

            Intent intent = new Intent("BROADCAST_RECORD_REQUEST_FINISHED_ACTION");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if(listener != null) {
                listener.onResult(lastResult);
            }
        } else if(result.equals("SERVER_ERROR")) {
            cancel(true);
        }
    }
}
