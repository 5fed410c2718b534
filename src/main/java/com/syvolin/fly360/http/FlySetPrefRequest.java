/*
 * Sends a preference to the device over https. It replaces the response-start hook with an empty
 * body and broadcasts a failure when cancelled.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.FlyDeviceManager;

public class FlySetPrefRequest extends DeviceRequest {
    public FlySetPrefRequest(Context context) {
        super(context);
        setBaseUrl("https://");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Left empty so that the base response-start behavior does not run for this request.
     */
    @Override
    protected void onResponseStart() {
    }

    @Override
    protected void onCancelled() {
        Log.i("FlyDeviceSetPrefRequest", "Fly info onCancelled() called");

        FlyDeviceManager.sendBroadcast(context, "BROADCAST_SET_PREF_REQUEST_FAILED_ACTION");
        super.cancel(true);
    }
}
