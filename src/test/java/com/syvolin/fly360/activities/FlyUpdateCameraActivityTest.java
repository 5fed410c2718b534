/*
 * Exercises the camera firmware update screen against the emulated camera held in the inherited
 * camera field, with cloud work driven through CloudServices. Setup puts the camera on 2.6.3 with
 * lower update times. Teardown restores the version, update times, battery level and USB state,
 * since later tests rely on the camera being back in that state. openUpdateScreen starts the main
 * screen and waits until the cached home device has read the camera's battery, and optionally its
 * versions. It then adds mobile data and builds the update activity for that device's MAC address.
 * Tests poll with shows, which runs started cloud requests before reading a view, and afterwards
 * check the camera's request log and the firmware cache.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.FirmwareManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The camera update screen, opened from the camera settings on the camera's Wi-Fi with mobile data:
 * it asks the cloud for a newer firmware (the cloud stand-in holds 2.7.0, the camera runs 2.6.3),
 * downloads it, uploads it to the camera and the camera then reports the new version.
 */
public class FlyUpdateCameraActivityTest extends CameraAppTest {
    private FlyMainActivity main;
    private FlyDevice home;

    @Before
    public void cameraOnOlderFirmware() {
        // Empties CloudServices.run before each test, so work recorded by an earlier test is not
        // carried into this one.
        CloudServices.run.clear();
        camera.state().setFirmwareVersion("2.6.3");
        // These are lower than the 10_000 and 3_000 that cameraAsBefore restores after each test.
        camera.state().setUpdateTimes(1500, 500);
    }

    @After
    public void cameraAsBefore() {
        camera.state().setFirmwareVersion("2.6.3");
        camera.state().setUpdateTimes(10_000, 3_000);
        camera.state().setBatteryLevel(85);
        camera.state().setUsbPlugged(false);
    }

    /** The update screen as the camera settings open it, once the main screen knows the camera's battery. */
    private FlyUpdateCameraActivity openUpdateScreen() throws Exception {
        return openUpdateScreen(false);
    }

    /** The same, after the camera screen has read the camera's versions when cameraScreen holds. */
    private FlyUpdateCameraActivity openUpdateScreen(boolean cameraScreen) throws Exception {
        main = startMainScreen();
        home = FlyApplication.getCache(app).getHomeDevice();
        if (cameraScreen) {
            openCameraScreen(main);
            // With the camera screen opened, the home device's BLE firmware version must equal
            // what the camera reports before the update screen is built.
            assertTrue(waitFor(() -> camera.state().softwareVersion().equals(home.getBleFirmwareVersion()), 30000));
        }
        // The update screen is built only once the cached battery level matches the camera's. The
        // 29 percent test depends on this to see its warning.
        assertTrue(waitFor(() -> home.getBatteryLevel() == camera.state().batteryLevel(), 30000));
        // Adds a mobile data network alongside the camera's Wi-Fi, over which the firmware is
        // fetched from the cloud.
        CloudServices.addMobileData(app);
        Intent intent = new Intent(app, FlyUpdateCameraActivity.class).putExtra("device_id", home.getMacAddress());
        return Robolectric.buildActivity(FlyUpdateCameraActivity.class, intent).setup().get();
    }

    private boolean shows(FlyUpdateCameraActivity screen, int id, String text) {
        // Each poll first runs the cloud requests started so far, so their answers can reach the
        // screen before its text is compared.
        CloudServices.runStarted(app);
        return text.equals(((TextView) screen.findViewById(id)).getText().toString());
    }

    private int firmwareUploads() {
        // Counts the accepted firmware uploads by their exact entry in the camera's request log.
        // Zero means no image reached the camera.
        return Collections.frequency(camera.state().requests(), "POST /360fly/firmware -> 202");
    }

    @Test
    public void installsTheCloudsNewerFirmwareAndAboutShowsIt() throws Exception {
        FlyUpdateCameraActivity update = openUpdateScreen();
        Button button = update.findViewById(R.id.camera_update_button);
        // Before anything is pressed, the version row must offer 2.7.0 and the button must read
        // Install.
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_version, update.getString(R.string.firmware_update_version, "2.7.0"))
                && shows(update, R.id.camera_update_button, update.getString(R.string.firmware_button_install)), 30000));
        assertTrue(button.isEnabled());

        button.performClick();
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_status, update.getString(R.string.firmware_update_upgrade_complete)), 30000));
        ProgressBar progress = update.findViewById(R.id.camera_update_dl_progressbar);
        // A completed transfer leaves the progress bar at 1000.
        assertEquals(1000, progress.getProgress());
        // the camera asks for its password before it takes the image: the image goes out twice
        assertTrue(shows(update, R.id.downloadProgressText, update.getString(R.string.firmware_progress_validating)));
        // After a successful install, no downloaded firmware file is left in the cache.
        assertNull(new FirmwareManager(app).getCachedFirmwareFile());
        // The camera must then report 2.7.0 with its mode reading 3.
        assertTrue(waitFor(() -> "2.7.0".equals(camera.state().softwareVersion()) && camera.state().mode() == 3, 30000));

        // Pressed again after completion, the same button closes the screen.
        button.performClick();
        assertTrue(update.isFinishing());
        // the camera screen reads the camera's info again, and About shows the new version
        openCameraScreen(main);
        // Reopening the camera screen makes the home device read the camera again, and only then
        // does About see 2.7.0.
        assertTrue(waitFor(() -> "2.7.0".equals(home.getBleFirmwareVersion()), 30000));
        Intent about = new Intent(app, FlyAboutCameraActivity.class).putExtra("device_id", home.getMacAddress());
        FlyAboutCameraActivity aboutScreen = Robolectric.buildActivity(FlyAboutCameraActivity.class, about).setup().get();
        assertTrue(waitFor(() -> "2.7.0".equals(((TextView) aboutScreen.findViewById(R.id.software_value)).getText().toString()), 30000));
    }

    @Test
    public void refusesTheUpdateUnder30PercentBattery() throws Exception {
        camera.state().setBatteryLevel(29);
        FlyUpdateCameraActivity update = openUpdateScreen();
        // A level of 29 is one below the 30 passed into the warning text. The button switches to
        // Retry instead of Install.
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_status, update.getString(R.string.camera_upate_battery_warning, 30))
                && shows(update, R.id.camera_update_button, update.getString(R.string.firmware_button_retry)), 30000));
        assertNull(new FirmwareManager(app).getCachedFirmwareFile());
        // A refused update downloads and caches nothing, and sends no image to the camera.
        assertEquals(0, firmwareUploads());
    }

    @Test
    public void aCameraOnTheNewestFirmwareIsUpToDate() throws Exception {
        camera.state().setFirmwareVersion("2.7.0");
        // Passing true makes the home device read the camera's 2.7.0 first, so the screen finds
        // nothing newer in the cloud.
        FlyUpdateCameraActivity update = openUpdateScreen(true);
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_status,
                update.getString(R.string.firmware_update_up_to_date_version, "2.7.0")), 30000));
        // With nothing newer available, the update-available view is not shown.
        assertFalse(update.findViewById(R.id.firmwareUpdateAvailable).isShown());
    }

    @Test
    public void anImageTheCameraRefusesOffersARetry() throws Exception {
        FlyUpdateCameraActivity update = openUpdateScreen();
        Button button = update.findViewById(R.id.camera_update_button);
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_button, update.getString(R.string.firmware_button_install)), 30000));
        // plugged into USB, the camera takes no firmware
        camera.state().setUsbPlugged(true);
        button.performClick();
        // A failed transfer shows its status text and offers Retry. The cached image is removed,
        // and the camera stays on 2.6.3.
        assertTrue(waitFor(() -> shows(update, R.id.camera_update_status, update.getString(R.string.firmware_update_transfer_failed))
                && shows(update, R.id.camera_update_button, update.getString(R.string.firmware_button_retry)), 30000));
        assertNull(new FirmwareManager(app).getCachedFirmwareFile());
        assertEquals("2.6.3", camera.state().softwareVersion());
    }
}
