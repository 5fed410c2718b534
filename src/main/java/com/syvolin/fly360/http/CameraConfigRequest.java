/*
 * Reads or changes the camera's recording settings over HTTP. A non-null settings object is sent
 * as JSON with PUT, and a null one turns the call into a DELETE. The body that comes back is
 * parsed into settings and handed to the listener on success.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.http.model.RecordingSettings;
import com.syvolin.fly360.http.settings.ProfileJson;

import java.util.HashMap;

public class CameraConfigRequest extends DeviceRequest {
    private RecordingSettings cameraConfig;

    public CameraConfigRequest(Context context, RecordingSettings newCameraConfig) {
        super(context);
        this.cameraConfig = newCameraConfig;
    }

    @Override
    protected void parseParameters(HashMap<String, Object>... params) {
        // The method and JSON body go into the first parameter map before super.parseParameters
        // runs, so the base call receives them. params must hold at least one map.
        if(cameraConfig != null) {
            String jsonString = ProfileJson.toJson(cameraConfig);
            Log.d("DeviceConfigRequest", "Updating camera config: " + jsonString);
            params[0].put("HTTP_REQUEST_JSON_KEY", jsonString);
            params[0].put("HTTP_REQUEST_METHOD_KEY", HTTPMethod.PUT);
        } else {
            params[0].put("HTTP_REQUEST_METHOD_KEY", HTTPMethod.DELETE);
        }
        super.parseParameters(params);
    }

    public String buildPutRequest() {
        return "/360fly/camera/config";
    }

    @Override
    protected void onBodyReceived(String body) {
        Log.d("DeviceConfigRequest", "/camera/config: " + body);
        cameraConfig = ProfileJson.parseProfile(body);
        Log.d("DeviceConfigRequest", "/camera/config: " + cameraConfig.getProfile());
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        if(listener != null && "SUCCESS".equals(result)) {
            listener.onResult(cameraConfig);
        }
    }
}
