/*
 * Checks the about-camera screen against what the camera itself reports. The test joins the
 * camera's Wi-Fi and sends a GET for /360fly/info for the home device through HttpManager, then
 * waits until that request's result is SUCCESS. Only after that does it open the about screen for
 * the same device and wait for all five value fields to match.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.DeviceInfoRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/** About camera shows the model, serial number and versions the camera reported on /360fly/info. */
public class FlyAboutCameraActivityTest extends CameraAppTest {

    /**
     * True when the TextView with this id shows exactly the given text. getText is turned into a
     * String first so any CharSequence is compared by its content.
     */
    private static boolean shows(FlyAboutCameraActivity about, int id, String text) {
        return text.equals(((TextView) about.findViewById(id)).getText().toString());
    }

    @Test
    public void aboutShowsWhatTheCameraReported() throws Exception {
        joinCameraWifi();
        FlyDevice home = FlyApplication.getCache(app).getHomeDevice();
        // as the camera screen asks for it
        DeviceInfoRequest info = new DeviceInfoRequest(app);
        HashMap<String, Object> params = new HashMap<>();
        // The path is the home camera's IP address followed by the info endpoint. The device id is
        // its MAC address, the same value passed later as device_id.
        params.put("HTTP_REQUEST_PATH_KEY", home.getConnection().getIpAddress() + "/360fly/info");
        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", home.getMacAddress());
        HttpManager.execute(home, info, params);
        assertTrue(waitFor(() -> "SUCCESS".equals(info.getResult()), 30000));

        Intent intent = new Intent(app, FlyAboutCameraActivity.class).putExtra("device_id", home.getMacAddress());
        FlyAboutCameraActivity about = Robolectric.buildActivity(FlyAboutCameraActivity.class, intent).setup().get();
        // Model and hardware are fixed strings, while serial, firmware and software come from the
        // camera's state. firmware_value is compared with the camera's BLE version.
        assertTrue(waitFor(() -> shows(about, R.id.model_value, "360FLY4K")
                && shows(about, R.id.serial_value, camera.state().serial())
                && shows(about, R.id.firmware_value, camera.state().bleVersion())
                && shows(about, R.id.hardware_value, "2.0")
                && shows(about, R.id.software_value, camera.state().softwareVersion()), 30000));
    }
}
