package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.FirmwareCheckScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera screen asks the cloud for a newer firmware once it has read the camera's info,
 * downloads it to cache/LATEST_FIRMWARE and prompts: an available update can wait 24 h, a
 * required one cannot.
 */
public class FlyCameraActivityFirmwareTest extends CameraAppTest {

    @Before
    public void cameraOnOlderFirmware() {
        CloudServices.run.clear();
        camera.state().setFirmwareVersion("2.6.3");
        // a phone with Bluetooth LE, or the camera screen closes at once
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void cameraAsBefore() {
        camera.state().setFirmwareVersion("2.6.3");
    }

    private boolean prompted(FlyCameraActivity screen, int title) {
        CloudServices.runStarted(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                && screen.getString(title).equals(shadowOf((AlertDialog) dialog).getTitle().toString());
    }

    @Test
    public void offersTheNewerFirmwareAndLaterPostponesTheOffer() throws Exception {
        FlyCameraActivity screen = openCameraScreen(startMainScreen());
        assertTrue(waitFor(() -> prompted(screen, R.string.firmware_upgrade_available_title), 30000));
        // the cloud's newest image (2.7.0) is in the cache under the camera's model
        File image = new File(new File(app.getCacheDir(), "LATEST_FIRMWARE"), "360FLY4K2.7.0.hex");
        assertTrue(image.isFile());
        assertEquals(49152, image.length());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(FirmwareCheckScheduler.isPromptDue(app));
        // back on the screen within 24 h: no prompt
        screen.checkFirmwareUpgrade();
        assertFalse(prompted(screen, R.string.firmware_upgrade_available_title));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRequiredUpdateCannotWait() throws Exception {
        // a required 2.7.0 already downloaded for this camera (model 360FLY4K, version 2.6.3)
        File dir = new File(app.getCacheDir(), "LATEST_FIRMWARE");
        dir.mkdirs();
        write(new File(dir, "360FLY4K2.7.0.json"), "{\"type\":\"camera\",\"version\":\"2.7.0\",\"required\":true,"
                + "\"release_date\":\"2017-11-08\",\"downloadPath\":\"2.6.3\",\"localPath\":\"360FLY4K\"}");
        write(new File(dir, "360FLY4K2.7.0.hex"), "FLY360FW 2.7.0\n");
        FirmwareCheckScheduler.postponePrompt(app);

        FlyCameraActivity screen = openCameraScreen(startMainScreen());
        FlyDevice home = FlyApplication.getCache(app).getHomeDevice();
        assertTrue(waitFor(() -> "2.6.3".equals(home.getBleFirmwareVersion()), 30000));
        // as on coming back to the screen
        screen.checkFirmwareUpgrade();
        assertTrue(prompted(screen, R.string.firmware_upgrade_required_title));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.firmware_upgrade_available_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
