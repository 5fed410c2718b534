package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyMainActivity;

import org.junit.After;
import org.junit.Test;

/**
 * The live view the Camera tab opens for the home camera seen over Bluetooth LE: its record button
 * records, and takes a photo in still mode, over BLE.
 */
public class BleLiveViewFragmentTest extends BleCameraAppTest {

    /** The camera's card as it starts, for the next tests. */
    @After
    public void cameraCardAsItStarts() {
        camera.state().resetMedia(4);
    }

    /**
     * The camera screen with the phone's Wi-Fi off and the BLE link dropped: it opens its BLE live
     * view, which connects again (until the next status refresh shows a camera reached over BLE
     * only as disabled, as CameraFragmentFactory has it).
     */
    private FlyCameraActivity bleLiveView() throws Exception {
        FlyMainActivity main = startMainScreenOverBle();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        camera.ble().loseLink();
        assertTrue(waitFor(() -> homeCamera().getBleConnection().isDisconnected(), 30000));
        FlyCameraActivity screen = openCameraScreen(main);
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BleLiveViewFragment
                && homeCamera().getBleConnection().isConnected(), 30000));
        return screen;
    }

    @Test
    public void recordButtonStartsAndStopsRecordingOverBle() throws Exception {
        FlyCameraActivity screen = bleLiveView();
        int media = camera.state().media().size();
        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().mode() == 4, 30000));
        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().mode() == 3, 30000));
        assertEquals(media + 1, camera.state().media().size());
    }

    @Test
    public void stillModeTakesAPhotoOverBle() throws Exception {
        FlyCameraActivity screen = bleLiveView();
        int media = camera.state().media().size();
        screen.findViewById(R.id.fly_mode_button).performClick();
        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().media().size() == media + 1, 30000));
    }
}
