/*
 * Reads or sets the camera's USB mode, parsing the reply into a CameraMode for the listener.
 */
package com.syvolin.fly360.http;

import android.content.Context;

import com.syvolin.fly360.http.model.CameraMode;
import com.google.gson.Gson;

public class UsbRequest extends DeviceRequest {
    private CameraMode usbInfo = new CameraMode();

    public UsbRequest(Context context) {
        super(context);
    }

    public String buildPutRequest() {
        return "/360fly/usb";
    }

    @Override
    protected void onBodyReceived(String body) {
        Gson gson = new Gson();
        usbInfo = gson.fromJson(body, CameraMode.class);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        if (listener != null && "SUCCESS".equals(result)) {
            // A reply without a mode is reported as mode 1. When no body was parsed, the default
            // empty CameraMode is reported the same way.
            if (usbInfo.getMode() == null) {
                usbInfo.setMode(1);
            }
            listener.onResult(usbInfo);
        }
    }
}
