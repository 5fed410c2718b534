/*
 * Checks the app's Bluetooth LE path against the camera from BleCameraAppTest. At start the app
 * links to the advertising home camera and copies its name, battery, status, firmware and band
 * into the cached FlyDevice, and the about screen shows that info. Further tests cover Bluetooth
 * turned on after the main screen opened, a link lost from the camera side, and the end of the
 * scan that the camera screen's down arrow starts. Values that arrive through later reads or
 * queries are polled with waitFor for up to 30 s.
 */
package com.syvolin.fly360.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;
import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyAboutCameraActivity;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyMainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bluetooth LE from the program's start: the scan finds the home camera by its advert and
 * connects; the connection reads the camera's info and status and queries its settings.
 */
public class FlyBleManagerTest extends BleCameraAppTest {

    @Test
    public void theScanAtTheStartFindsTheHomeCameraAndConnects() throws Exception {
        // Band 1 is set before the start, so the final signal-strength check shows the band
        // query's reply reached the device.
        camera.ble().setBand(1);
        startMainScreenOverBle();
        FlyDevice home = homeCamera();
        assertTrue(camera.ble().isLinked());
        assertEquals(camera.state().name(), home.getName());
        assertEquals(camera.state().batteryLevel(), (int) home.getBatteryLevel());
        assertEquals(3, home.getStatusCode());
        assertTrue(home.isWifiConnected());
        // The firmware version comes from a later read, so it is polled instead of asserted at
        // once.
        assertTrue(waitFor(() -> camera.state().serial().equals(home.getFirmwareVersion()), 30000));
        assertEquals(camera.state().bleVersion(), home.getBleFirmwareVersion());
        // the about screen shows the camera's info as Bluetooth LE read it
        Intent about = new Intent(app, FlyAboutCameraActivity.class).putExtra("device_id", home.getMacAddress());
        FlyAboutCameraActivity screen = Robolectric.buildActivity(FlyAboutCameraActivity.class, about).setup().get();
        assertTrue(waitFor(() -> "360FLY4K".equals(((TextView) screen.findViewById(R.id.model_value)).getText().toString())
                && camera.state().serial().equals(((TextView) screen.findViewById(R.id.serial_value)).getText().toString()), 30000));
        // the control-point query chain: Wi-Fi band, then chapter duration and trigger
        assertTrue(waitFor(() -> home.getSignalStrength() == 1, 30000));
    }

    @Test
    public void bluetoothTurnedOnWithTheAppVisibleScansAndConnectsTheHomeCamera() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both the enabled flag and the state are set, because the adapter shadow keeps them
        // separately.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        homeCameraOverBle();
        Robolectric.buildActivity(FlyMainActivity.class).setup();
        // Three seconds of main-looper time let any start-up work run; with Bluetooth off the
        // camera must still be unlinked afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(camera.ble().isLinked());

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Changing the shadow sends no broadcast, so the ACTION_STATE_CHANGED the platform would
        // send is sent here by hand.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(waitFor(() -> homeCamera().getBleConnection().isConnected(), 30000));
    }

    @Test
    public void aLostLinkLeavesTheCameraDisconnected() throws Exception {
        startMainScreenOverBle();
        // The link is dropped from the camera side, without the app asking to disconnect.
        camera.ble().loseLink();
        assertTrue(waitFor(() -> homeCamera().getBleConnection().isDisconnected(), 30000));
    }

    @Test
    public void theCameraListScanOfTheCameraScreenEnds() throws Exception {
        FlyMainActivity main = startMainScreenOverBle();
        FlyCameraActivity cameraScreen = openCameraScreen(main);
        // The down arrow starts the camera list scan checked below.
        cameraScreen.findViewById(R.id.camera_down_arrow).performClick();
        BleManager manager = BleManager.get(app);
        assertTrue(manager.is(BleManagerState.SCANNING));
        // Four seconds of main-looper time are enough for that scan to end by itself.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(manager.is(BleManagerState.SCANNING));
    }
}
