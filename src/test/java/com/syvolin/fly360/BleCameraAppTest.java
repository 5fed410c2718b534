package com.syvolin.fly360;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.syvolin.fly360.activities.FlyMainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Base of the tests that talk to the camera over Bluetooth LE: the phone has Bluetooth LE, it is on
 * and the app may scan (location permission); the camera stand-in's BLE side (CameraBle, found by
 * the SweetBlue stand-in) starts each test unbonded, in its first Wi-Fi state with its first name and password.
 */
public abstract class BleCameraAppTest extends CameraAppTest {
    private static final String NAME = camera.state().name();
    private boolean adapterWasEnabled;
    private int adapterState;

    @Before
    public void bluetoothOn() {
        camera.ble().disconnect();
        camera.ble().reset();
        camera.ble().setRssi(-45);
        camera.state().setName(NAME);
        camera.state().setWifiPassword(com.syvolin.standin.camera.CameraStandIn.DEFAULT_PASSWORD);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapterWasEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        adapterState = BluetoothAdapter.getDefaultAdapter().getState();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The phone's Bluetooth goes back to how it was, and the camera leaves with its first name and
     * password, on and ready, for the tests that follow.
     */
    @After
    public void cameraOutOfReach() throws Exception {
        // the phone's Bluetooth adapter outlives the test
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(adapterWasEnabled);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(adapterState);
        camera.ble().disconnect();
        camera.ble().reset();
        camera.state().setName(NAME);
        camera.state().setWifiPassword(com.syvolin.standin.camera.CameraStandIn.DEFAULT_PASSWORD);
        camera.state().setPowered(true);
        long end = System.currentTimeMillis() + 30000;
        while (camera.state().mode() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** The stand-in is the home camera, known by the MAC its advert carries. */
    protected void homeCameraOverBle() {
        String mac = camera.state().macAddress();
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit()
                .putString("HOME_CAMERA", mac.substring(mac.length() - 11))
                .putString("HOME_CAMERA_NAME", camera.state().name()).commit();
    }

    /** The main screen started with the stand-in as home camera, once it is connected over BLE. */
    protected FlyMainActivity startMainScreenOverBle() throws Exception {
        return startMainScreenOverBle(false);
    }

    /** The same, with the phone also on the camera's Wi-Fi when onCameraWifi. */
    protected FlyMainActivity startMainScreenOverBle(boolean onCameraWifi) throws Exception {
        homeCameraOverBle();
        if (onCameraWifi) {
            joinCameraWifi();
        }
        FlyMainActivity main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        if (onCameraWifi) {
            announceCameraWifi();
        }
        if (!waitFor(() -> homeCamera() != null && homeCamera().getBleConnection().isConnected(), 30000)) {
            throw new AssertionError("the home camera did not connect over BLE");
        }
        return main;
    }

    protected FlyDevice homeCamera() {
        return FlyApplication.getCache(app).getHomeDevice();
    }
}
