/*
 * Reads the camera's GPS state number and maps it to a FlyDeviceGPSStatus constant, which
 * handleResult passes to the listener on SUCCESS.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.FlyDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsStatusRequest extends DeviceRequest {

    private static final String TAG4 = GpsStatusRequest.class.getSimpleName();

    /**
     * Stays null until a valid state arrives, so the listener can receive null if the status is
     * SUCCESS but the state was out of range.
     */
    FlyDevice.FlyDeviceGPSStatus gpsStatus;

    public GpsStatusRequest(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult((String) result);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);

        Log.d(TAG4, result);

        if (listener != null && "SUCCESS".equals(result)) {
            listener.onResult(gpsStatus);
        }
    }

    @Override
    protected void onBodyReceived(String line) {
        // The parent's body handling runs first; this method only adds the enum lookup.
        super.onBodyReceived(line);

        try
        {
            JSONObject jsonObject = new JSONObject(line);
            int statusId = jsonObject.getInt("state");
            FlyDevice.FlyDeviceGPSStatus[] states = FlyDevice.FlyDeviceGPSStatus.values();
            // The number is used as an ordinal, so 0 gives the first constant; a value below 0, or
            // equal to or above the number of constants, only logs a warning.
            if (statusId >= 0 && statusId < states.length) {
                gpsStatus = states[statusId];
            } else {
                Log.w(TAG4, "Unknown GPS state: " + statusId);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG4, e.getLocalizedMessage());
        }
    }
}
