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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The camera screen with a wrong camera password stored: the camera refuses it and the password dialog asks for the right one. */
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
        assertTrue(camera.state().requests().contains("OPTIONS /360fly/camera/tuning -> 401"));

        ((EditText) shadowOf(dialog).getView()).setText(camera.state().wifiPassword());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(camera.state().wifiPassword(), prefs.getString(key, null));
    }
}
