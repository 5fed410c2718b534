/*
 * Exercises the Bluetooth headset screen over BLE. The test reaches the home camera, opens camera
 * settings and clicks the headset line, then builds the headset screen from the intent that
 * started. The adapter has two groups: 0 lists paired headsets and 1 lists available ones. The
 * test waits for rows to move between the groups and checks the camera's own headset records for
 * connected and bonded.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.BluetoothHeadsetConfigAdapter;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera's Bluetooth headsets, opened from the camera settings on the camera's Wi-Fi: the
 * headsets the camera found are listed as paired or available, one is connected and then forgotten.
 */
public class FlyBTHeadsetConfigActivityTest extends BleCameraAppTest {

    /**
     * Linear search of one group's children by name. Returns -1 when the name is absent, so
     * callers test for >= 0.
     */
    private static int position(BluetoothHeadsetConfigAdapter adapter, int group, String name) {
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            if (adapter.getChildItem(group, i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up the camera's own record of a headset by its name entry. Fails the test with the
     * name instead of returning null, so a missing headset is reported plainly.
     */
    private static Map<?, ?> headset(String name) {
        for (Object h : camera.state().headsets(false)) {
            if (name.equals(((Map<?, ?>) h).get("name"))) {
                return (Map<?, ?>) h;
            }
        }
        throw new AssertionError("no headset " + name);
    }

    @Test
    public void anAvailableHeadsetIsConnectedAndThenForgotten() throws Exception {
        startMainScreenOverBle(true);
        // Camera settings are opened only once the home camera has a connection.
        assertTrue(waitFor(() -> homeCamera().getConnection() != null, 30000));
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", homeCamera().getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.fly_bluetooth_headset_config_line).performClick();
        FlyBTHeadsetConfigActivity screen = Robolectric.buildActivity(FlyBTHeadsetConfigActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ExpandableListView list = screen.findViewById(R.id.fly_bt_headset_list);
        BluetoothHeadsetConfigAdapter adapter = (BluetoothHeadsetConfigAdapter) list.getExpandableListAdapter();
        // Both the available speaker and the paired Fly Headset must be listed before anything is
        // clicked.
        assertTrue(waitFor(() -> position(adapter, 1, "BT Speaker 200") >= 0, 30000));
        assertTrue(position(adapter, 0, "Fly Headset") >= 0);

        // tap the available speaker: the camera pairs and connects it, and the list shows it paired
        list.expandGroup(1);
        int child = position(adapter, 1, "BT Speaker 200");
        // performItemClick takes a flat list position, so the (group 1, child) pair is packed and
        // converted. Group 1 is expanded just before this so the child has a flat position.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), child);
        assertTrue(waitFor(() -> position(adapter, 0, "BT Speaker 200") >= 0, 30000));
        // The camera's record is checked as well as the list, so the row's move to group 0 matches
        // the camera reporting a connection.
        assertEquals(true, headset("BT Speaker 200").get("connected"));

        // forget it from its row's settings button
        int paired = position(adapter, 0, "BT Speaker 200");
        // A row is built straight from the adapter for the paired position, giving a view whose
        // settings button can be clicked.
        View row = adapter.getChildView(0, paired, false, null, list);
        row.findViewById(R.id.bluetooth_headset_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the speaker should be back in the available group and the camera
        // should record it as not bonded.
        assertTrue(waitFor(() -> position(adapter, 1, "BT Speaker 200") >= 0, 30000));
        assertEquals(false, headset("BT Speaker 200").get("bonded"));
    }
}
