/*
 * Opens the camera settings for the home camera over Bluetooth LE and follows the band line to the
 * frequency screen. The test checks the starting choice, picks item 1 of the band list, then polls
 * until the camera's band changes.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The camera's Wi-Fi band, 2.4 or 5 GHz, set over Bluetooth LE from the camera settings. */
public class FlyWifiFreqConfigActivityTest extends BleCameraAppTest {

    @Test
    public void choosing5GHzSetsTheCameraBand() throws Exception {
        startMainScreenOverBle();
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", homeCamera().getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.fly_wifi_freq_config_line).performClick();
        FlyWifiFreqConfigActivity screen = Robolectric.buildActivity(FlyWifiFreqConfigActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView bands = screen.findViewById(R.id.bt_freq_list);
        // Item 0 starts checked, so picking item 1 is a real change of band.
        assertEquals(0, bands.getCheckedItemPosition());

        shadowOf(bands).performItemClick(1);
        assertTrue(waitFor(() -> camera.ble().band() == 1, 30000));
        // The device's signal strength follows the band here: it reads 1 once band 1 is set, the
        // same check the Bluetooth LE start test relies on.
        assertEquals(1, homeCamera().getSignalStrength());
    }
}
