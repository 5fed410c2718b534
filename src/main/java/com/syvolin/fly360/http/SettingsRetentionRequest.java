/*
 * Asks the device whether it keeps its settings, and on success passes the boolean from the
 * reply's settingsRetention field to the listener.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRetentionRequest extends DeviceRequest {

    private static final String TAG = SettingsRetentionRequest.class.getSimpleName();
    private boolean settingsRetention;

    public SettingsRetentionRequest(Context context) {
        super(context);
    }

    @Override
    protected void handleResult(final String result) {
        super.handleResult(result);
        Log.d(TAG, result);

        if (null != listener && "SUCCESS".equals(result)) {
            listener.onResult(settingsRetention);
        }
    }

    @Override
    protected void onBodyReceived(String body) {
        super.onBodyReceived(body);

        // A body that is not JSON, lacks the key or holds a non-boolean value is only logged. The
        // flag then stays false unless an earlier reply set it.
        try {
            final JSONObject jsonObject = new JSONObject(body);
            settingsRetention = jsonObject.getBoolean("settingsRetention");
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
