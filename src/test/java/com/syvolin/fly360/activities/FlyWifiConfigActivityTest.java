/*
 * Each test reaches the Wi-Fi screen the way a user does: the main screen starts over Bluetooth
 * LE, the camera settings open for the home camera, and the Wi-Fi line's started intent builds the
 * screen. The screen is an ExpandableListView. Group 0 holds the mode choices: child 0 is access
 * point, child 1 is station. In station mode group 1 shows the connected network and group 2 the
 * networks the camera found. Taps go through performItemClick on flat positions, and each outcome
 * on the camera's Bluetooth LE state is polled with waitFor for up to 30 s.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.syvolin.fly360.BleCameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.WifiConfigAdapter;
import com.syvolin.fly360.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera's Wi-Fi set-up over Bluetooth LE, opened from the camera settings: station mode lists
 * the networks the camera finds, and the camera joins an open one, or a secured one with its password,
 * and forgets the one it joined.
 */
public class FlyWifiConfigActivityTest extends BleCameraAppTest {

    private FlyWifiConfigActivity openWifiConfig() throws Exception {
        startMainScreenOverBle();
        Intent intent = new Intent(app, FlyCameraSettingsActivity.class).putExtra("device_id", homeCamera().getMacAddress());
        FlyCameraSettingsActivity settings = Robolectric.buildActivity(FlyCameraSettingsActivity.class, intent).setup().get();
        // Lets the settings screen finish its start-up work on the main looper before its Wi-Fi
        // line is clicked.
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.fly_wifi_config_line).performClick();
        Intent wifiConfig = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(FlyWifiConfigActivity.class, wifiConfig).setup().get();
    }

    /**
     * The group is expanded first because a collapsed group's children have no flat position. The
     * packed (group, child) position is then turned into the flat index that performItemClick
     * needs, with the child passed as the id. The main looper is idled last so the click's
     * handlers run before the caller checks anything.
     */
    private static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, child);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> foundNetworks(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        // Group 2 of the adapter holds the networks found; only their SSIDs are collected, in list
        // order.
        for (WifiNetwork n : ((WifiConfigAdapter) list.getExpandableListAdapter()).getNetworks(2)) {
            names.add(n.ssid);
        }
        return names;
    }

    /** Types the password; OK is clicked when it is enabled, and the result tells whether it was. */
    private static boolean enterPassword(FlyWifiConfigActivity screen, String password) {
        // The dialog is found by its fragment tag; it only exists once a secured network has been
        // tapped.
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag("passphrasedialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_wifi_ap_password)).setText(password);
        // The enabled state is read after the text is set, so it reflects the dialog's length
        // check on this password; a disabled OK is never clicked.
        boolean enabled = dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
        if (enabled) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        return enabled;
    }

    @Test
    public void stationModeListsTheCameraNetworksJoinsASecuredOneAndForgetsIt() throws Exception {
        FlyWifiConfigActivity screen = openWifiConfig();
        ExpandableListView list = screen.findViewById(R.id.fly_wifi_config_list);
        tapChild(list, 0, 1);
        // The found list fills in after the camera's scan replies, so its size is polled until all
        // three networks are listed.
        assertTrue(waitFor(() -> foundNetworks(list).size() == 3, 30000));
        assertEquals("HomeNet", foundNetworks(list).get(0));
        assertTrue(camera.ble().isStationMode());

        // HomeNet is child 0 of group 2 and is secured, so this tap opens the password dialog
        // instead of joining.
        tapChild(list, 2, 0);
        assertTrue(enterPassword(screen, "fly360home"));
        assertTrue(waitFor(() -> "HomeNet".equals(camera.ble().stationSsid()), 30000));
        // the joined network shows as connected and leaves the list of networks found
        assertTrue(waitFor(() -> "HomeNet".equals(screen.connectedSsid) && !foundNetworks(list).contains("HomeNet"), 30000));

        // a long press on the connected network forgets it
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).performLongClick();
        // An empty station SSID means the camera is no longer joined to any network.
        assertTrue(waitFor(() -> camera.ble().stationSsid().isEmpty(), 30000));
    }

    @Test
    public void aPasswordOfWrongLengthIsNotSentAndAWrongOneIsReported() throws Exception {
        FlyWifiConfigActivity screen = openWifiConfig();
        ExpandableListView list = screen.findViewById(R.id.fly_wifi_config_list);
        tapChild(list, 0, 1);
        assertTrue(waitFor(() -> foundNetworks(list).size() == 3, 30000));
        tapChild(list, 2, 0);
        // 16 characters: the dialog takes 8 to 15 and sends nothing
        assertFalse(enterPassword(screen, "sixteen-chars-pw"));
        // Eleven characters pass the length check, so this password is sent, but the camera
        // rejects it.
        assertTrue(enterPassword(screen, "wrong-pass1"));
        assertTrue(waitFor(() -> screen.getString(R.string.wifi_conf_password_invalid).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals("", camera.ble().stationSsid());
        // After the rejected password the first found network's status is still 0.
        assertEquals(0, ((WifiConfigAdapter) list.getExpandableListAdapter()).getNetwork(2, 0).status);
    }

    @Test
    public void anOpenNetworkIsJoinedWithoutPassword() throws Exception {
        FlyWifiConfigActivity screen = openWifiConfig();
        ExpandableListView list = screen.findViewById(R.id.fly_wifi_config_list);
        tapChild(list, 0, 1);
        assertTrue(waitFor(() -> foundNetworks(list).size() == 3, 30000));
        // Its position is looked up rather than assumed, because the order comes from the camera's
        // scan.
        int open = foundNetworks(list).indexOf("Cafe Guest");
        // No password dialog is involved: tapping an open network sends the join right away.
        tapChild(list, 2, open);
        assertTrue(waitFor(() -> "Cafe Guest".equals(camera.ble().stationSsid()), 30000));
    }

    @Test
    public void accessPointModeLeavesStationMode() throws Exception {
        FlyWifiConfigActivity screen = openWifiConfig();
        ExpandableListView list = screen.findViewById(R.id.fly_wifi_config_list);
        tapChild(list, 0, 1);
        assertTrue(waitFor(() -> camera.ble().isStationMode(), 30000));
        tapChild(list, 0, 0);
        assertTrue(waitFor(() -> !camera.ble().isStationMode(), 30000));
        // Leaving station mode drops the network groups, so only the mode group remains.
        assertEquals(1, ((WifiConfigAdapter) list.getExpandableListAdapter()).getGroupCount());
    }
}
