/*
 * Adds one step after the usual result handling: a SERVER_ERROR status with response code 401
 * sends an authentication error broadcast. Requests that extend this class and call
 * super.handleResult get the same check.
 */
package com.syvolin.fly360.http;

import android.content.Context;

import com.syvolin.library360.utils.FlyConnectionUtils;

public class SessionRequest extends DeviceRequest {

    public SessionRequest(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult((String) result);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        if (result.equals("SERVER_ERROR")
                && getResponseCode() == 401) {
            FlyConnectionUtils.sendAuthErrorBroadcast(context);
        }
    }
}
