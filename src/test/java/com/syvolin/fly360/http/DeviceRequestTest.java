/*
 * Sends real requests through HttpManager to the camera object from CameraAppTest and watches how
 * they end. One test sets a Wi-Fi password on the camera and stores the same one in shared
 * preferences under cameraPW_ plus the device name. It then shows the password is sent only when
 * the request carries the device id. The other test points the camera port at a port with nothing
 * listening and checks which local status broadcasts a FlyDeviceStatusRequest sends.
 */
package com.syvolin.fly360.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Camera requests: which password they send, and a camera that does not answer. */
public class DeviceRequestTest extends CameraAppTest {

    /**
     * Joins the camera's Wi-Fi first, so the cache's home device is the camera the test talks to.
     */
    private FlyDevice home() {
        joinCameraWifi();
        return FlyApplication.getCache(app).getHomeDevice();
    }

    /**
     * Builds the parameter map that HttpManager.execute reads: the full URL (the device's base URL
     * plus path) and GET. Only when asked does it add the device's MAC address as the device id.
     */
    private static HashMap<String, Object> get(FlyDevice device, String path, boolean withDeviceId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + path);
        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        if (withDeviceId) {
            params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
        }
        return params;
    }

    @Test
    public void theCamerasStoredPasswordIsSentOnlyForANamedDevice() throws Exception {
        FlyDevice home = home();
        camera.state().setWifiPassword("secret-123");
        try {
            // commit() writes synchronously, so the password is stored before the request looks it
            // up.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cameraPW_" + home.getName(), "secret-123").commit();
            DiskStatusRequest named = new DiskStatusRequest(app);
            HttpManager.execute(home, named, get(home, "/360fly/storage", true));
            // Polls for up to 30 s until the request has a result, since HttpManager completes it
            // off the test's thread.
            assertTrue(waitFor(() -> !named.getResult().isEmpty(), 30000));
            assertEquals("SUCCESS", named.getResult());

            // no device named: the camera's default password
            DiskStatusRequest anonymous = new DiskStatusRequest(app);
            HttpManager.execute(home, anonymous, get(home, "/360fly/storage", false));
            assertTrue(waitFor(() -> !anonymous.getResult().isEmpty(), 30000));
            // Without a device id the stored password is not used. The camera then rejects the
            // request with 401, reported as SERVER_ERROR.
            assertEquals("SERVER_ERROR", anonymous.getResult());
            assertEquals(401, anonymous.getResponseCode());
        } finally {
            // Restored in finally so later tests do not meet a camera that expects secret-123.
            camera.state().setWifiPassword("00000000");
        }
    }

    @Test
    public void statusOfACameraThatDoesNotAnswerFails() throws Exception {
        FlyDevice home = home();
        // Binding port 0 lets the system pick a free port. Closing the socket at the end of the
        // block leaves that port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            // From here on, HTTP to the camera goes to that closed port.
            System.setProperty("fly360.camera.http.port", String.valueOf(closed.getLocalPort()));
        }
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("BROADCAST_STATUS_DID_NO_FINISH_ACTION");
        filter.addAction("BROADCAST_CAMERA_STATUS_FAILED_ACTION");
        filter.addAction("BROADCAST_STATUS_FINISHED_ACTION");
        // The receiver records every one of the three actions, so the test can check both what
        // arrived and what did not.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        HttpManager.execute(home, new FlyDeviceStatusRequest(app), get(home, "/360fly/status", true));
        assertTrue(waitFor(() -> heard.contains("BROADCAST_CAMERA_STATUS_FAILED_ACTION"), 30000));
        // Checked only once the failed broadcast has arrived, so the did-not-finish broadcast must
        // have been delivered by then.
        assertTrue(heard.contains("BROADCAST_STATUS_DID_NO_FINISH_ACTION"));
        assertFalse(heard.contains("BROADCAST_STATUS_FINISHED_ACTION"));
    }
}
