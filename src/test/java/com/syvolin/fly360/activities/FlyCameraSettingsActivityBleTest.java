/*
 * Tests camera-settings writes sent over Bluetooth LE to the home camera after the main screen is
 * brought up over BLE. Each test opens settings through openSettings and acts through a switch, a
 * dialog or the change-password screen. It then waits until the camera's own state shows the
 * change, and some tests also check the UI or the stored passwords. The rename tests pass true
 * when starting the main screen.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.standin.camera.CameraStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera settings' Bluetooth LE parts: power off and on, Wi-Fi on/off, rename, password change and reset
 * of the camera's connection, written to the home camera over BLE.
 */
public class FlyCameraSettingsActivityBleTest extends BleCameraAppTest {

    /**
     * Opens settings for the home camera by its MAC address. Idles the main looper so work posted
     * during setup has run before the test reads any views.
     */
    private FlyCameraSettingsActivity openSettings() {
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", homeCamera().getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void powerAndWifiSwitchesTurnTheCameraOffOverBle() throws Exception {
        startMainScreenOverBle();
        FlyCameraSettingsActivity settings = openSettings();
        Switch power = settings.findViewById(R.id.power_switch);
        Switch wifi = settings.findViewById(R.id.wifi_switch);
        // Both switches start on, matching a powered camera with Wi-Fi on.
        assertTrue(power.isChecked());
        assertTrue(wifi.isChecked());

        wifi.performClick();
        // Waiting until the switch is enabled again, as well as for the camera to report Wi-Fi
        // off, means isChecked is read only after the switch is usable again.
        assertTrue(waitFor(() -> !camera.ble().isWifiOn() && wifi.isEnabled(), 30000));
        assertFalse(wifi.isChecked());

        power.performClick();
        // the switch follows the camera's status notification
        assertTrue(waitFor(() -> !camera.state().isPowered() && power.isEnabled(), 30000));
        assertFalse(power.isChecked());
        // The home device's status code must also be 0 once the camera is off.
        assertEquals(0, homeCamera().getStatusCode());

        // A second click turns the camera back on over BLE.
        power.performClick();
        // the camera boots on its own timer, then notifies that it is ready
        assertTrue(waitFor(() -> homeCamera().getStatusCode() == 3, 30000));
        assertTrue(power.isChecked());
    }

    @Test
    public void renameWritesTheNewNameAndMovesTheStoredPassword() throws Exception {
        startMainScreenOverBle(true);
        String oldName = camera.state().name();
        FlyCameraSettingsActivity settings = openSettings();
        settings.findViewById(R.id.fly_name_line).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("TrailCam");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "TrailCam".equals(homeCamera().getName()), 30000));
        assertEquals("TrailCam", camera.state().name());
        // The password kept under the old name's key moves to cameraPW_TrailCam and the old key is
        // removed, so the renamed camera still finds its password.
        assertEquals(CameraStandIn.DEFAULT_PASSWORD,
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("cameraPW_TrailCam", null));
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("cameraPW_" + oldName));
    }

    @Test
    public void renameToTheSameNameWritesNothing() throws Exception {
        startMainScreenOverBle(true);
        String name = camera.state().name();
        FlyCameraSettingsActivity settings = openSettings();
        // The camera is renamed outside the app. If the app wrote the typed old name, the camera's
        // name would change back, so "Changed Elsewhere" remaining shows that nothing was written.
        camera.state().setName("Changed Elsewhere");
        settings.findViewById(R.id.fly_name_line).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this only gives an unwanted write up to 500 ms to happen.
        waitFor(() -> false, 500);
        assertEquals("Changed Elsewhere", camera.state().name());
    }

    @Test
    public void resetConnectionRestoresTheDefaultPassword() throws Exception {
        // A non-default password makes the reset's effect visible.
        camera.state().setWifiPassword("secret-pass");
        startMainScreenOverBle();
        FlyCameraSettingsActivity settings = openSettings();
        settings.findViewById(R.id.fly_reset_camera_connection_line).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reset is confirmed through the dialog's neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> CameraStandIn.DEFAULT_PASSWORD.equals(camera.state().wifiPassword()), 30000));
        // After the reset the camera is also out of station mode.
        assertFalse(camera.ble().isStationMode());
    }

    @Test
    public void changePasswordWritesANewPasswordTypedTwiceOverBleAndShowPasswordShowsIt() throws Exception {
        startMainScreenOverBle();
        FlyCameraSettingsActivity settings = openSettings();
        settings.findViewById(R.id.fly_password_line).performClick();
        FlyChangePasswordActivity screen = Robolectric.buildActivity(FlyChangePasswordActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText password = screen.findViewById(R.id.password_edit);
        EditText retype = screen.findViewById(R.id.retype_password_edit);
        password.setText("harbor-lights");
        // The retyped password differs by one character, so the screen shows
        // passwords_dont_match_error.
        retype.setText("harbor-light");
        screen.findViewById(R.id.change_password_button).performClick();
        assertEquals(app.getString(R.string.passwords_dont_match_error), ((TextView) screen.findViewById(R.id.change_password_error)).getText().toString());

        retype.setText("harbor-lights");
        screen.findViewById(R.id.change_password_button).performClick();
        // The screen finishes once the camera holds the new password.
        assertTrue(waitFor(() -> "harbor-lights".equals(camera.state().wifiPassword()) && screen.isFinishing(), 30000));
        // the settings show the password now kept for the camera
        settings.findViewById(R.id.fly_show_password_line).performClick();
        // The show-password dialog's message is the password stored for the camera.
        assertEquals("harbor-lights", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
