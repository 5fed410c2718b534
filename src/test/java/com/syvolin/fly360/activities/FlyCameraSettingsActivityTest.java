package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.CameraTriggerRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.standin.camera.CameraState;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Camera settings opened from the camera screen on the camera's Wi-Fi: they show what the camera
 * reports and change settings retention, chaptering (also through the chapter settings screen),
 * GPS, USB mode and triggered recording on the camera over HTTP, and forget the camera.
 */
public class FlyCameraSettingsActivityTest extends CameraAppTest {

    private int answered(String request) {
        return Collections.frequency(camera.state().requests(), request);
    }

    @Test
    public void forgettingTheCameraClearsTheHomeCamera() throws Exception {
        FlyDevice home = FlyApplication.getCache(startMainScreen()).getHomeDevice();
        assertTrue(waitFor(() -> home.getStatusCode() == 3, 30000));
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", home.getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();

        settings.findViewById(R.id.fly_forget_line).performClick();
        assertNull(FlyApplication.getCache(app).getHomeDevice());
        assertTrue(app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsAreReadFromAndWrittenToTheCamera() throws Exception {
        CameraState state = camera.state();
        state.setGpsState(0);
        // the user keeps GPS off, so the live view does not turn it on over Bluetooth LE
        app.getSharedPreferences("GPSSetting", Context.MODE_PRIVATE).edit().putInt("GPSSetting", 0).commit();
        boolean retention = state.settingsRetention();
        int chapter = state.maxChapterDuration();
        FlyMainActivity main = startMainScreen();
        FlyDevice home = FlyApplication.getCache(main).getHomeDevice();
        assertTrue(waitFor(() -> home.getStatusCode() == 3 && home.getGpsStatus() == FlyDevice.FlyDeviceGPSStatus.OFF, 30000));
        FlyCameraActivity cameraScreen = openCameraScreen(main);
        // the camera screen asks the camera who it is
        assertTrue(waitFor(() -> state.serial().equals(home.getFirmwareVersion()), 30000));
        cameraScreen.findViewById(R.id.action_fly_camera_settings_toolbar_icon).performClick();
        Intent intent = shadowOf(cameraScreen).getNextStartedActivity();
        int reads = answered("GET /360fly/settings -> 200");
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> answered("GET /360fly/settings -> 200") > reads, 30000));

        CompoundButton retentionSwitch = settings.findViewById(R.id.settings_retention_switch);
        CompoundButton chapterSwitch = settings.findViewById(R.id.enable_chaptering_switch);
        CompoundButton gpsSwitch = settings.findViewById(R.id.gps_switch);
        CompoundButton usbSwitch = settings.findViewById(R.id.usb_mode_switch);
        CompoundButton audioSwitch = settings.findViewById(R.id.triggered_record_audio_switch);
        // the switches show what the camera reports (the GPS one follows the status the app polls)
        assertTrue(waitFor(() -> retention == retentionSwitch.isChecked() && (chapter > 0) == chapterSwitch.isChecked()
                && !gpsSwitch.isChecked(), 30000));

        retentionSwitch.performClick();
        chapterSwitch.performClick();
        gpsSwitch.performClick();
        usbSwitch.performClick();
        assertTrue(waitFor(() -> state.settingsRetention() != retention && state.gpsState() == 1
                && state.maxChapterDuration() == (chapter > 0 ? 0 : 240) && state.usbMode() == 2, 30000));
        // the switch takes its next change once the camera has answered
        assertTrue(waitFor(() -> home.getProfileIndex() == 2, 30000));
        usbSwitch.performClick();
        assertTrue(waitFor(() -> state.usbMode() == 1, 30000));

        // the switches follow each status change the app takes, even within the trigger's half-second
        // wait before it is sent, and so drop a choice not yet sent: the GPS change is let through
        // first, and a choice dropped by a later change is made again, as the user would
        assertTrue(waitFor(() -> home.getGpsStatus() == FlyDevice.FlyDeviceGPSStatus.ON, 30000));
        try {
            boolean set = waitFor(() -> {
                if (!audioSwitch.isChecked()) {
                    audioSwitch.performClick();
                }
                return home.getTrigger() != null;
            }, 30000);
            assertTrue("trigger requests: " + state.requests().stream().filter(r -> r.contains("trigger")).toList(), set);
            assertEquals("audio", state.trigger().get("type"));
        } finally {
            CameraTriggerRequest off = new CameraTriggerRequest(app);
            HashMap<String, Object> params = new HashMap<>();
            params.put("HTTP_REQUEST_PATH_KEY", home.getConnection().getBaseUrl() + off.buildPutRequest());
            params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
            HttpManager.execute(home, off, params);
            waitFor(() -> state.trigger() == null, 30000);
            state.setGpsState(0);
        }
    }

    @Test
    public void theChapterSettingsLineOpensChapteringThatSwitchesItOnTheCamera() throws Exception {
        CameraState state = camera.state();
        int chapter = state.maxChapterDuration();
        FlyDevice home = FlyApplication.getCache(startMainScreen()).getHomeDevice();
        assertTrue(waitFor(() -> home.getStatusCode() == 3, 30000));
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", home.getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.fly_chapter_settings_line).performClick();
        FlyChapterSettingsActivity chapters = Robolectric.buildActivity(FlyChapterSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        CompoundButton chaptering = chapters.findViewById(R.id.enable_chaptering_switch);
        chaptering.performClick();
        assertTrue(waitFor(() -> state.maxChapterDuration() == (chapter > 0 ? 0 : 240) && chaptering.isEnabled(), 30000));
        assertEquals(state.maxChapterDuration(), home.getZoomLevel());
    }
}
