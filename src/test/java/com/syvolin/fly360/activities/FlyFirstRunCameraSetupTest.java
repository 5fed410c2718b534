/*
 * Runs the first-run flow against a Bluetooth LE camera. startPairing opens the set-up screen,
 * presses its step button and builds the pairing screen from the intent that button starts. The
 * tests then check three cases: a bonded, connected home camera and the screens that follow it; a
 * camera with a weak signal that is left unbonded; and the name and password form, which keeps its
 * next button disabled while the two passwords differ.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera's first set-up over Bluetooth LE: pairing bonds with the camera close by, makes it the
 * home camera and opens the main screen, which opens the camera screen; the name and password step
 * writes both to the camera.
 */
public class FlyFirstRunCameraSetupTest extends BleCameraAppTest {

    private FlyFirstRunCameraPairActivity startPairing() {
        FlyFirstRunCameraSetUpActivity setup = Robolectric.buildActivity(FlyFirstRunCameraSetUpActivity.class).setup().get();
        setup.findViewById(R.id.step_button).performClick();
        return Robolectric.buildActivity(FlyFirstRunCameraPairActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pairingMakesTheCameraCloseByTheHomeCameraAndOpensTheCameraScreen() throws Exception {
        startPairing();
        // Pairing happens asynchronously, so waitFor gives it up to 30 seconds to set a connected
        // home camera.
        assertTrue(waitFor(() -> homeCamera() != null && homeCamera().getBleConnection().isConnected(), 30000));
        assertTrue(camera.ble().isBonded());
        String mac = camera.state().macAddress();
        // The home camera id is the last 11 characters of the camera's MAC address; for example,
        // 11:22:33:44:55:66 gives 33:44:55:66.
        assertEquals(mac.substring(mac.length() - 11), FlyApplication.getCache(app).getHomeCameraId());

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(FlyMainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with FIRST_RUN_FROM_SETUP_EXTRA set, and when it is built
        // with that flag it starts the camera screen.
        assertTrue(main.getBooleanExtra("FIRST_RUN_FROM_SETUP_EXTRA", false));
        FlyMainActivity mainScreen = Robolectric.buildActivity(FlyMainActivity.class, main).setup().get();
        Intent cameraScreen = shadowOf(mainScreen).getNextStartedActivity();
        assertEquals(FlyCameraActivity.class.getName(), cameraScreen.getComponent().getClassName());
    }

    @Test
    public void aCameraFarAwayIsNotPaired() throws Exception {
        // A signal of -70 is the weak one this test treats as far away, and pairing is expected to
        // skip that camera.
        camera.ble().setRssi(-70);
        startPairing();
        // Three seconds of looper time give pairing the chance to act before the checks show that
        // nothing was bonded or stored.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(camera.ble().isBonded());
        assertNull(homeCamera());
        assertNull(FlyApplication.getCache(app).getHomeCameraId());
    }

    @Test
    public void theNameAndPasswordStepWritesBothToTheCamera() throws Exception {
        startMainScreenOverBle();
        FlyFirstRunCameraNamePasswordActivity screen = Robolectric.buildActivity(FlyFirstRunCameraNamePasswordActivity.class,
                new Intent(app, FlyFirstRunCameraNamePasswordActivity.class).putExtra("device_id", homeCamera().getMacAddress()))
                .setup().get();
        ((EditText) screen.findViewById(R.id.name_edit)).setText("RidgeCam");
        ((EditText) screen.findViewById(R.id.password_edit)).setText("ridge2017");
        ((EditText) screen.findViewById(R.id.retype_password_edit)).setText("ridge2016");
        // passwords that differ keep the next step closed
        assertFalse(screen.findViewById(R.id.set_name_pw_next_button).isEnabled());
        ((EditText) screen.findViewById(R.id.retype_password_edit)).setText("ridge2017");
        assertTrue(screen.findViewById(R.id.set_name_pw_next_button).isEnabled());
        // so does a password changed after its retype
        ((EditText) screen.findViewById(R.id.password_edit)).setText("ridge2018");
        assertFalse(screen.findViewById(R.id.set_name_pw_next_button).isEnabled());
        ((EditText) screen.findViewById(R.id.password_edit)).setText("ridge2017");
        assertTrue(screen.findViewById(R.id.set_name_pw_next_button).isEnabled());

        screen.findViewById(R.id.set_name_pw_next_button).performClick();
        // Waits for the password to reach the camera, then checks the name directly.
        assertTrue(waitFor(() -> "ridge2017".equals(camera.state().wifiPassword()), 30000));
        assertEquals("RidgeCam", camera.state().name());
        // The password is also kept in the default shared preferences, under cameraPW_ followed by
        // the new name.
        assertEquals("ridge2017", PreferenceManager.getDefaultSharedPreferences(app).getString("cameraPW_RidgeCam", null));
        // Finishing the step starts the main screen with the first-run flag.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("FIRST_RUN_FROM_SETUP_EXTRA", false));
    }
}
