/*
 * Reads the camera's recording configuration with a GET, parses it into RecordingSettings and
 * announces the read with a local broadcast. The body is parsed in onBodyReceived and stored in
 * config, which handleResult hands to the listener only when the result is SUCCESS.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.http.model.RecordingSettings;
import com.syvolin.fly360.http.settings.ProfileJson;

import java.util.HashMap;

public class DeviceConfigRequest extends DeviceRequest {

    private RecordingSettings config = null;

    public DeviceConfigRequest(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult((String) result);
    }

    @Override
    protected void parseParameters(HashMap<String, Object>... args) {
        // Forces GET before the parent adds its default header, overwriting any method the caller
        // put in the first map; args must hold at least one map or the index fails.
        args[0].put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        super.parseParameters(args);
    }

    public String buildPutRequest() {
        return "/360fly/camera/config";
    }

    @Override
    protected void onBodyReceived(String result) {
        Log.d("DeviceConfigRequest", "/camera/config: " + result);

        this.config = ProfileJson.parseProfile(result);

        Intent intent = new Intent("com.syvolin.fly360.http.BROADCAST_DEVICE_CONFIG_READ_ACTION");
        // Sent as soon as the body is parsed, before handleResult runs, so receivers hear of the
        // read even when the listener later gets nothing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);

        if (listener != null && "SUCCESS".equals(result)) {
            listener.onResult(config);
        }
    }
}
