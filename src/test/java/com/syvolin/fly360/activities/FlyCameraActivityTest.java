/*
 * Runs the camera screen against a camera on its own Wi-Fi and reads results both from the UI and
 * from the camera's log of answered requests. answered counts exact request lines in that log.
 * Tests take the count before acting and wait for it to rise, so requests from earlier tests
 * cannot satisfy the check. shown reads the fragment in the container to tell the live view,
 * select-camera and disabled screens apart. Tests that change the camera's password or USB state
 * restore them in finally blocks for later tests.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.fragments.CameraDisabledFragment;
import com.syvolin.fly360.fragments.FlyCameraHTTPLiveViewFragment;
import com.syvolin.fly360.fragments.SelectCameraFragment;
import com.syvolin.standin.camera.CameraStandIn;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera screen on the home camera's Wi-Fi: it sets the camera's clock and activation flag, and
 * with a wrong camera password stored the camera refuses it and the password dialog asks again; a
 * camera with a password of its own connects once the dialog has it.
 */
public class FlyCameraActivityTest extends CameraAppTest {

    @Test
    public void wrongCameraPasswordOpensThePasswordDialog() throws Exception {
        // Stored camera passwords are keyed by cameraPW_ plus the camera's name. Storing a wrong
        // one here makes the camera refuse the connection.
        String key = "cameraPW_" + camera.state().name();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(key, "wrong-pass").commit();
        FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
        // The refusal shows up as an AlertDialog titled password_incorrect.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cameraScreen.getString(R.string.password_incorrect), shadowOf(dialog).getTitle().toString());

        ((EditText) shadowOf(dialog).getView()).setText(camera.state().wifiPassword());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Confirming stores the typed password under the same key, replacing the wrong one.
        assertEquals(camera.state().wifiPassword(), prefs.getString(key, null));
    }

    @Test
    public void aCameraWithItsOwnPasswordConnectsOnceTheDialogHasIt() throws Exception {
        // A password of the camera's own that neither the stored value nor the default matches.
        camera.state().setWifiPassword("SkyLens2026x");
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("cameraPW_" + camera.state().name(), "wrong-pass").commit();
            FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText input = (EditText) shadowOf(dialog).getView();
            input.setText("Sky");
            // With only three characters typed, the positive button stays disabled.
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            input.setText("SkyLens2026x");
            // The count is taken just before confirming, so only a clock request sent after the
            // new password makes the wait succeed.
            int clock = answered("POST /360fly/time -> 200");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> answered("POST /360fly/time -> 200") > clock
                    && shown(cameraScreen) instanceof FlyCameraHTTPLiveViewFragment, 30000));
        } finally {
            // The default is restored so later tests can connect with it.
            camera.state().setWifiPassword(CameraStandIn.DEFAULT_PASSWORD);
        }
    }

    @Test
    public void theCameraScreenSetsTheCameraClockAndActivatesTheCamera() throws Exception {
        // Both counts are taken before the screen opens, so only new requests pass the wait.
        int clock = answered("POST /360fly/time -> 200");
        int activation = answered("PUT /360fly/preferences -> 200");
        openCameraScreen(startMainScreen());
        assertTrue(waitFor(() -> answered("POST /360fly/time -> 200") > clock
                && answered("PUT /360fly/preferences -> 200") > activation, 30000));
    }

    @Test
    public void withNoCameraKnownTheScreenOffersToSelectOne() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A main screen built directly, without startMainScreen, gives the camera screen no
        // camera, so SelectCameraFragment is expected at once with no waiting.
        FlyMainActivity main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        FlyCameraActivity cameraScreen = openCameraScreen(main);
        assertTrue(shown(cameraScreen) instanceof SelectCameraFragment);
    }

    @Test
    public void aCameraInUsbStorageModeShowsTheDisabledScreen() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A plugged USB cable is expected to put the screen on CameraDisabledFragment. The finally
        // block unplugs it again for later tests.
        camera.state().setUsbPlugged(true);
        try {
            FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
            assertTrue(waitFor(() -> shown(cameraScreen) instanceof CameraDisabledFragment, 30000));
        } finally {
            camera.state().setUsbPlugged(false);
        }
    }

    @Test
    public void theCameraDropDownListsTheCamerasFoundNearby() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // GPS is enabled and coarse location granted before the screen opens.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
        FlyDevice nearby = FlyDevice.create(app);
        nearby.setMacAddress(app, "00:1A:2B:3D:77:01");
        nearby.setName("360FLY4K_7701");
        FlyApplication.getCache(app).addDevice(nearby);
        // The device is added to the cache, and the flyListChanged broadcast plus looper idling
        // let the screen's list pick it up.
        FlyDeviceManager.sendBroadcast(app, "flyListChanged");
        ShadowLooper.idleMainLooper();
        cameraScreen.findViewById(R.id.camera_down_arrow).performClick();
        ListView list = cameraScreen.findViewById(R.id.fly_camera_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // the home camera, reached over the network (station mode), has no row of its own
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).getVisibility());
        // Row 1 is the nearby camera added above.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("360FLY4K_7701", ((TextView) row.findViewById(R.id.camera_name)).getText().toString());
    }

    @Test
    public void theDefaultCameraPasswordBringsAHintToChangeItOnce() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        FlyCameraActivity cameraScreen = openCameraScreen(startMainScreen());
        // The first answered clock request shows the screen has reached the camera.
        assertTrue(waitFor(() -> answered("POST /360fly/time -> 200") > 0, 30000));
        // The hint is posted with a delay. Advancing the main looper 11 seconds runs it without
        // real waiting.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cameraScreen.getString(R.string.show_password_title), shadowOf(hint).getTitle().toString());
        hint.dismiss();

        FlyCameraActivity again = openCameraScreen(startMainScreen());
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // After a second screen opens and the same time passes, the latest dialog is still the
        // dismissed hint, so no second hint appeared.
        assertTrue(ShadowDialog.getLatestDialog() == hint);
    }

    /**
     * The fragment now in fragmentContainer, or null if none has been added.
     */
    private static Fragment shown(FlyCameraActivity cameraScreen) {
        return cameraScreen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Counts exact matches of a line such as "POST /360fly/time -> 200" in the camera's request
     * log.
     */
    private int answered(String request) {
        return Collections.frequency(camera.state().requests(), request);
    }
}
