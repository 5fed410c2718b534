/*
 * Lets the user switch a camera's Wi-Fi between AP and STA mode and, in STA mode, pick a network
 * for it to join. Commands and scans go through a BleWifiConfigManager built on the device's BLE
 * connection. The expandable list is driven by sectionTitles and networkGroups, which the activity
 * edits in place before telling WifiConfigAdapter to refresh. Group 0 holds the two mode rows, and
 * STA mode adds group 1 with the current network and group 2 with scan results. Results come back
 * through the WifiConfigListener callbacks, which update those groups and the connectedSsid and
 * pendingSsid fields. The presenter runs between onStart and onStop.
 */
package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.WifiConfigAdapter;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.dialog.WifiPasswordDialog;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.model.WifiNetwork;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.wifi.BleWifiConfigManager;
import com.syvolin.fly360.wifi.WifiConfigController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlyWifiConfigActivity extends CameraStatusBanner implements WifiConfigController.WifiConfigListener {

    private ExpandableListView listView;

    WifiConfigAdapter adapter;

    /**
     * Rows per section, keyed by section title. The adapter receives this same map and title list,
     * so edits here show after notifyDataSetChanged.
     */
    HashMap<String, List<WifiNetwork>> networkGroups;

    List<String> sectionTitles;

    private FlyDevice device;

    WifiConfigController presenter;

    /**
     * SSID the camera station has joined. It stays empty until read from the device status or
     * reported through onSsidChanged.
     */
    String connectedSsid = "";

    /**
     * SSID of the network last sent to configureNetwork; onStationError ignores errors for any
     * other network.
     */
    String pendingSsid = "";

    WifiPasswordDialog passphraseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_wifi_config);

        listView = (ExpandableListView) findViewById(R.id.fly_wifi_config_list);

        sectionTitles = new ArrayList<>();
        networkGroups = new HashMap<>();

        sectionTitles.add(getString(R.string.wifi_mode));

        List<WifiNetwork> modeList = new ArrayList<>();

        WifiNetwork wifiNetwork = new WifiNetwork();

        // Both mode rows share one WifiNetwork object; only their positions matter, with child 0
        // selecting AP and child 1 STA in the click handler.
        modeList.add(0, wifiNetwork);
        modeList.add(1, wifiNetwork);

        networkGroups.put(sectionTitles.get(0), modeList);

        adapter = new WifiConfigAdapter(this, sectionTitles, networkGroups);

        listView.setAdapter(adapter);


        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Every tap first checks the BLE link, and a lost link closes the screen instead
                // of acting on the tap.
                if (!isDeviceConnected()) {
                    finish();
                }
                else if (groupPosition == 0) {
                    // mode select

                    // setup list with either AP or STA mode
                    switch (childPosition) {
                        // AP mode
                        case 0:
                            // remove connect to and networks sections
                            if (sectionTitles.contains(getString(R.string.wifi_config_networks))) {
                                sectionTitles.remove(getString(R.string.wifi_config_networks));
                            }
                            if (sectionTitles.contains(getString(R.string.wifi_sta_connect_to))) {
                                sectionTitles.remove(getString(R.string.wifi_sta_connect_to));
                            }
                            // With both titles gone only group 0 remains, so group index 2 does
                            // not exist until STA is chosen again. The adapter gets the new mode
                            // before the presenter does.
                            adapter.setMode(WifiConfig.Type.AP);
                            adapter.notifyDataSetChanged();
                            presenter.setWifiMode(WifiConfig.Type.AP);
                            break;
                        // STA mode
                        case 1:
                            setupStaMode();
                            break;
                    }
                } else if (groupPosition == 2) {

                    // network that was tapped
                    WifiNetwork network = adapter.getNetwork(groupPosition, childPosition);

                    // connect to a network if open, else prompt for passphrase
                    if (network.security == 0) {
                        // Status 1 marks the row as connecting; onStationError sets it back to 0
                        // if the attempt fails.
                        adapter.getNetwork(groupPosition, childPosition).status = 1;
                        adapter.notifyDataSetChanged();

                        // Recorded before the request is sent, so that an error callback can be
                        // matched to it.
                        pendingSsid = network.ssid;

                        presenter.configureNetwork(network);
                    } else {
                        promptPassphrase(network);
                    }
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        ViewGroup root = (ViewGroup) findViewById(R.id.wifi_config);
        if (root != null) {
            ViewUtils.applyTypeface(root, FlyApplication.getTypeface(getApplicationContext()));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(getApplicationContext(), R.style.LargeText);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide title
        }

        String deviceId = getIntent().getStringExtra("device_id");
        device = FlyApplication.getCache(this).getDevice(deviceId);

        if (device == null) {
            Log.w("FlyCameraStatusBanner", "Unable to find camera with device id: [" + deviceId + "]");
            finish();
        } else {
            // Created only when the device is found; onStart and onStop then start and stop it.
            presenter = new BleWifiConfigManager(device);

            presenter.setListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isDeviceConnected()) {
            finish();
        }
        if (device != null) {
            // Rebuilds the STA sections when the camera already reports STA, then syncs the
            // adapter with the device's current mode.
            if (device.getWifiType() == WifiConfig.Type.STA) {
                setupStaMode();
            }
            setMode(device.getWifiType());
        }
    }

    private void setupStaMode() {

        // Resets the adapter before any sections are added, and builds the connect-to section only
        // once. It must be added before the networks section so the two sit at group indexes 1 and
        // 2, which the click handler and getNetworks(2) rely on.
        adapter.reset();

        if (!sectionTitles.contains(getString(R.string.wifi_sta_connect_to))) {

            sectionTitles.add(getString(R.string.wifi_sta_connect_to));

            WifiNetwork wifiNetwork = new WifiNetwork();
            List<WifiNetwork> directList = new ArrayList<>();

            // entry for the currently connected network
            wifiNetwork.signal = 0;

            // Station state 3 is the only value that makes the device's station SSID the connected
            // network; otherwise connectedSsid keeps its earlier value.
            int stationState = (int) device.getStatusMap().get("station");

            if (stationState == 3) {
                connectedSsid = device.getStationSsid();
            }

            // With no known SSID the row shows the connected-network label with default status;
            // with one it shows that SSID with status 2.
            if (TextUtils.isEmpty(connectedSsid)) {
                wifiNetwork.ssid = getString(R.string.wifi_config_connected_network);
            } else {
                wifiNetwork.ssid = connectedSsid;
                wifiNetwork.status = 2;
            }

            directList.add(0, wifiNetwork);

            networkGroups.put(sectionTitles.get(1), directList);
        }

        // The networks section is created here without rows; onScanResults fills it.
        if (!sectionTitles.contains(getString(R.string.wifi_config_networks))) {
            sectionTitles.add(getString(R.string.wifi_config_networks));
        }

        adapter.setMode(WifiConfig.Type.STA);
        adapter.notifyDataSetChanged();

        presenter.setWifiMode(WifiConfig.Type.STA);
    }

    private void setMode(WifiConfig.Type mode) {
        adapter.setMode(mode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScanResults(List<WifiNetwork> networks) {
        // update the networks in the station mode adapter

        if (adapter.getMode() == WifiConfig.Type.STA) {

            // Drops the connected network from the scan list, comparing without case, and changes
            // the passed list in place. The index steps back after each removal, so the element
            // that shifts into the freed slot is still checked. For example, removing Home from
            // [A, Home, B] at index 1 next visits B at index 1.
            if (!TextUtils.isEmpty(connectedSsid)) {
                for (int i = 0; i < networks.size(); i++) {
                    if (networks.get(i).ssid.equalsIgnoreCase(connectedSsid)) {
                        networks.remove(i);
                        i--;
                    }
                }
            }
            int position = sectionTitles.indexOf(getString(R.string.wifi_config_networks));

            // The networks title is absent after a switch to AP, so the results are then not
            // stored.
            if (position != -1) {
                networkGroups.put(sectionTitles.get(position), networks);
            }
            adapter.updateNetworks();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStationError(WifiNetwork network, int errorMode) {
        // Errors are acted on only for the network last sent for connection, matched by SSID
        // without case.
        if (network != null && network.ssid.equalsIgnoreCase(pendingSsid)) {

            // set connection status to not connecting
            int position = adapter.getNetworks(2).indexOf(network);
            if (position != -1) {
                network.status = 0;

                adapter.getNetworks(2).set(position, network);
                adapter.notifyDataSetChanged();
            }

            // Codes 2 to 6 show a generic failure toast and 7 an invalid-password toast; any other
            // code only resets the row.
            switch (errorMode) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    Toast.makeText(getApplicationContext(), R.string.wifi_conf_connection_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(getApplicationContext(), R.string.wifi_conf_password_invalid, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSsidChanged(String ssid) {
        Log.d("FlyCameraStatusBanner", "onWifiStationConnected, ssid=" + ssid);

        // Kept so that later scan results filter out this network.
        this.connectedSsid = ssid;

        // update adapter
        adapter.setConnectedSsid(ssid);
    }

    private void promptPassphrase(final WifiNetwork network) {
        // The dialog cannot be dismissed without confirming. On confirm, the password and
        // connecting status are stored on the tapped network object and written back into group 2.
        // pendingSsid is then set and the request goes to the presenter.
        passphraseDialog = WifiPasswordDialog.newInstance(network.ssid, new WifiPasswordDialog.OnPasswordConfirmListener() {
            @Override
            public void onConfirm(String password, int index) {
                int position = adapter.getNetworks(2).indexOf(network);
                network.password = password;
                network.status = 1;
                if (position != -1) {
                    adapter.getNetworks(2).set(position, network);
                }
                pendingSsid = network.ssid;
                presenter.configureNetwork(network);
                adapter.notifyDataSetChanged();
            }
        });

        passphraseDialog.setCancelable(false);
        passphraseDialog.show(getFragmentManager(), "passphrasedialog");
    }

    public void connectNetwork(WifiNetwork network) {
        presenter.forgetNetwork(network);
    }

    private boolean isDeviceConnected() {
        // A missing device counts as disconnected.
        return device != null && device.getBleConnection().isConnected();
    }
}
