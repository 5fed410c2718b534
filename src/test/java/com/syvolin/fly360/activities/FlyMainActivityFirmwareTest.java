package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.syvolin.fly360.CameraAppTest;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's cloud jobs on a Wi-Fi with internet: the firmware check and download for the
 * home camera, and the activation of the cameras the camera screen has queued (once a day).
 */
public class FlyMainActivityFirmwareTest extends CameraAppTest {

    @Before
    public void cameraOnOlderFirmware() {
        // Clears the requests recorded by earlier tests, so lookups by path only see this test's
        // requests.
        CloudServices.run.clear();
        camera.state().setFirmwareVersion("2.6.3");
        // Reports Bluetooth LE on the shadow package manager, a feature the start path may check
        // for.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void cameraAsBefore() {
        // Resets the firmware so that a test which moved it does not change the next test.
        camera.state().setFirmwareVersion("2.6.3");
    }

    private SharedPreferences cameraInfo() {
        return app.getSharedPreferences("camera_info_pref", Context.MODE_PRIVATE);
    }

    /** The main screen on the home Wi-Fi, with the stand-in as the home camera. */
    private ActivityController<FlyMainActivity> startOnHomeWifi() {
        joinCameraWifi();
        CloudServices.joinHomeWifi(app);
        return Robolectric.buildActivity(FlyMainActivity.class).setup();
    }

    @Test
    public void downloadsTheNewerFirmwareForTheHomeCamera() throws Exception {
        startOnHomeWifi();
        // The download goes to the cache's LATEST_FIRMWARE folder, named after the newer version,
        // 2.7.0.
        File image = new File(new File(app.getCacheDir(), "LATEST_FIRMWARE"), "N.A.2.7.0.hex");
        // Waits until a cloud run has started or the image is 49152 bytes long.
        assertTrue(waitFor(() -> CloudServices.runStarted(app) || image.length() == 49152, 30000));
        // A description file with the same version name is written next to the image.
        assertTrue(new File(image.getParentFile(), "N.A.2.7.0.json").isFile());
        // the check waits 5 s for the cloud
        Intent check = CloudServices.runTo("/versionChecks").get(0);
        // Defaults to -1, so the assertion fails when the extra is missing.
        assertEquals(5000, check.getIntExtra("HTTP_REQUEST_TIME_OUT_EXTRA", -1));
    }

    @Test
    public void activatesTheCameraTheCameraScreenQueued() throws Exception {
        joinCameraWifi();
        ActivityController<FlyMainActivity> main = Robolectric.buildActivity(FlyMainActivity.class).setup();
        announceCameraWifi();
        openCameraScreen(main.get());
        // The camera's id in the queue is the last 11 characters of its MAC address; for example,
        // AA:BB:CC:DD:EE:FF gives CC:DD:EE:FF.
        String id = camera.state().macAddress().substring(camera.state().macAddress().length() - 11);
        assertTrue(waitFor(() -> cameraInfo().getString("cameras", "").contains(id)
                && "1".equals(camera.state().preferences().get("IsActivated")), 30000));

        // back on the main screen, at home
        CloudServices.joinHomeWifi(app);
        // Pausing and resuming runs the main screen's resume work again, now on the home Wi-Fi,
        // which is where the activation is sent.
        main.pause().resume();
        // Waits until a cloud run has started or the queue of cameras has been emptied.
        assertTrue(waitFor(() -> CloudServices.runStarted(app) || cameraInfo().getAll().isEmpty(), 30000));
        // The activation request carries its body as a JSON string extra, which is parsed to check
        // the serial and the app version.
        JSONObject sent = new JSONObject(CloudServices.runTo("cameraActivation").get(0).getStringExtra("HTTP_REQUEST_JSON_EXTRA"));
        assertEquals("360FLY4K", sent.getString("serial"));
        assertEquals("Android 1.0", sent.getString("app_version"));
    }

    /** Cameras queued, the last activation sent hoursAgo: the main screen starts at home. */
    private void startWithActivationSent(long hoursAgo) {
        // Queues one camera with a serial that ends in hoursAgo and stores time_sent as the int
        // cast of the current time less hoursAgo hours; 25 hours is 90,000,000 ms.
        cameraInfo().edit().putString("cameras", "4E:5F").putString("4E:5F-serial", "FX4K17000" + hoursAgo)
                .putString("time_sent", String.format("%d", (int) (System.currentTimeMillis() - hoursAgo * 60 * 60 * 1000))).commit();
        startOnHomeWifi();
    }

    @Test
    public void activatesQueuedCamerasOnlyOnceADay() throws Exception {
        startWithActivationSent(1);
        // The activation was sent an hour ago, so no run starts and no activation request appears
        // within 2 s.
        assertFalse(waitFor(() -> CloudServices.runStarted(app) || !CloudServices.runTo("cameraActivation").isEmpty(), 2000));
    }

    @Test
    public void activatesQueuedCamerasADayAfterTheLastActivation() throws Exception {
        startWithActivationSent(25);
        // At 25 hours, more than a day has passed, so the queued camera's activation is sent.
        assertTrue(waitFor(() -> CloudServices.runStarted(app) || !CloudServices.runTo("cameraActivation").isEmpty(), 30000));
    }
}
