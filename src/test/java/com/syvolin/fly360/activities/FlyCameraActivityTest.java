package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera screen on the home camera's Wi-Fi: it sets the camera's clock and activation flag, and
 * with a wrong camera password stored the camera refuses it and the password dialog asks again.
 */
public class FlyCameraActivityTest extends CameraAppTest {

    @Test
    public void wrongCameraPasswordOpensThePasswordDialog() throws Exception {
        String key = "cameraPW_" + camera.state().name();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(key, "wrong-pass").commit();
        FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cameraScreen.getString(R.string.password_incorrect), shadowOf(dialog).getTitle().toString());

        ((EditText) shadowOf(dialog).getView()).setText(camera.state().wifiPassword());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(camera.state().wifiPassword(), prefs.getString(key, null));
    }

    @Test
    public void theCameraScreenSetsTheCameraClockAndActivatesTheCamera() throws Exception {
        int clock = answered("POST /360fly/time -> 200");
        int activation = answered("PUT /360fly/preferences -> 200");
        openCameraScreen(startMainScreen());
        assertTrue(waitFor(() -> answered("POST /360fly/time -> 200") > clock
                && answered("PUT /360fly/preferences -> 200") > activation, 15000));
    }

    private int answered(String request) {
        return Collections.frequency(camera.state().requests(), request);
    }
}
