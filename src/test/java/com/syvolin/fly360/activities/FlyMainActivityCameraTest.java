package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.standin.camera.CameraState;

import org.junit.Test;

/** The main screen on the home camera's Wi-Fi: it finds the camera and polls its status into the banner. */
public class FlyMainActivityCameraTest extends CameraAppTest {

    @Test
    public void cameraStatusIsPolledIntoTheBanner() throws Exception {
        // Set before the main screen starts, so the first poll already reports the low battery.
        camera.state().setBatteryLevel(15);
        try {
            FlyMainActivity main = startMainScreen();
            View banner = main.findViewById(R.id.fly_status_banner);
            TextView text = main.findViewById(R.id.fly_status_banner_text);
            // Polling is periodic, so the test waits up to 30 s for the banner to show instead of
            // checking once.
            assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 30000));
            assertEquals(main.getString(R.string.fly_status_low_battery), text.getText().toString());
            FlyDevice home = FlyApplication.getCache(main).getHomeDevice();
            // A battery of 15 gives the home device status code 3, which the banner shows as low
            // battery.
            assertEquals(3, home.getStatusCode());
            assertEquals(15, home.getBatteryLevel(), 0);

            camera.state().setUsbPlugged(true);
            // A plugged USB cable changes the banner on a later poll, which the test waits for by
            // its text.
            assertTrue(waitFor(() -> text.getText().toString().equals(main.getString(R.string.fly_status_usb_active)), 30000));
        } finally {
            camera.state().setUsbPlugged(false);
            camera.state().setBatteryLevel(85);
        }
    }

    @Test
    public void aFullCardShowsMemoryFull() throws Exception {
        CameraState state = camera.state();
        long capacity = state.capacityBytes();
        // These are the used bytes that belong to no listed media item; for example, 5000 used
        // bytes with media of 3000 bytes leaves 2000.
        long otherFiles = state.usedBytes() - state.media().stream().mapToLong(CameraState.Media::storedBytes).sum();
        try {
            FlyMainActivity main = startMainScreen();
            TextView text = main.findViewById(R.id.fly_status_banner_text);
            FlyDevice home = FlyApplication.getCache(main).getHomeDevice();
            // Waits for the first polled status, so the memory-full text can only come from the
            // fill below.
            assertTrue(waitFor(() -> home.getStatusCode() == 3, 30000));
            // Used bytes equal to the capacity make the card full.
            state.setStorage(capacity, capacity);
            assertTrue(waitFor(() -> main.getString(R.string.fly_status_memory_full).equals(text.getText().toString()), 30000));
        } finally {
            // Puts the card back with the non-media figure worked out before the test started.
            state.setStorage(capacity, otherFiles);
        }
    }
}
