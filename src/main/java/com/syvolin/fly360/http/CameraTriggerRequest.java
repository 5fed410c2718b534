/*
 * Sends camera trigger requests to the device and passes the trigger state parsed from the
 * response body to the listener.
 */
package com.syvolin.fly360.http;

import android.content.Context;

import com.syvolin.fly360.http.model.FlyCameraTrigger;
import com.google.gson.Gson;

public class CameraTriggerRequest extends DeviceRequest {
    private FlyCameraTrigger cameraTrigger = null;

    public CameraTriggerRequest(Context context) {
        super(context);
    }

    public String buildPutRequest() {
        return "/360fly/camera/trigger";
    }

    @Override
    protected void onBodyReceived(String body) {
        Gson gson = new Gson();
        cameraTrigger = gson.fromJson(body, FlyCameraTrigger.class);
    }

    @Override
    protected void handleResult(String result) {
        // A DELETE answered with 204 has no body, so it still counts as success. The listener then
        // gets whatever cameraTrigger holds, which is null when nothing was parsed.
        if(method == HTTPMethod.DELETE && getResponseCode() == 204) {
            result = "SUCCESS";
        }

        if(listener != null && "SUCCESS".equals(result)) {
            listener.onResult(cameraTrigger);
        }
    }
}
