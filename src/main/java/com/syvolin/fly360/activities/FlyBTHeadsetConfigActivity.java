/*
 * Lists Bluetooth devices reported by a camera and lets the user connect, disconnect or forget
 * them through the camera's HTTP API. onCreate builds two fixed groups, paired then available,
 * backed by a map from group title to device list that the expandable list adapter reads. It then
 * looks up the camera from the device_id extra and calls loadDevices. loadDevices issues a GET
 * scan and refills both groups by bonded state, while setDeviceConnected and forgetDevice issue
 * PUT and DELETE requests whose callbacks reload the list. Each request runs on the AsyncTask
 * thread pool and is skipped entirely when the camera has no connection.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.BluetoothHeadsetConfigAdapter;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.http.BluetoothScanRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.ResultCallback;
import com.syvolin.fly360.http.model.BluetoothDeviceModel;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FlyBTHeadsetConfigActivity extends CameraStatusBanner {

    private ExpandableListView deviceList;
    private Context context = null;
    private FlyDevice device = null;
    /**
     * Group titles in display order; each title is also the key for its device list in
     * childDevices.
     */
    List<String> groups;
    /**
     * Stays empty until the first scan result arrives, after which each group title maps to that
     * group's device list.
     */
    HashMap<String, List<BluetoothDeviceModel>> childDevices;
    BluetoothHeadsetConfigAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the view
        setContentView(R.layout.activity_fly_bt_headset_config);
        this.context = this;
        this.deviceList = (ExpandableListView) findViewById(R.id.fly_bt_headset_list);
        this.groups = new ArrayList<>();
        this.childDevices = new HashMap<>();
        // The order of these two adds fixes position 0 as paired and 1 as available, which the
        // child click listener and loadDevices index by.
        this.groups.add(getString(R.string.fly_bt_paired_devices));
        this.groups.add(getString(R.string.fly_bt_available_devices));
        this.adapter = new BluetoothHeadsetConfigAdapter(this,
                                                                                             groups,
                                                                                             childDevices);
        deviceList.setAdapter(adapter);

        LinearLayout itemLayout = (LinearLayout) findViewById(R.id.wifi_freq_config);
        if (itemLayout != null) {
            ViewUtils.applyTypeface(itemLayout, FlyApplication.getTypeface(this.context.getApplicationContext()));
        }

        // set up the toolbar and its title appearance
        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_camera_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(context, R.style.XLargeText);
        }
        setSupportActionBar(toolbar);

        // show the back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // send screen view to Google Analytics
        GoogleAnalyticsUtils.sendScreenView(this, "Camera/Settings/Info");

        // get the intent that represents this activity in order to obtain the device ID
        // and get the device from the global cache
        Intent intent = getIntent();
        // The launching intent must carry a device_id extra, which is used to look up the camera
        // in the global cache.
        String deviceId = intent.getExtras().getString("device_id");
        this.device = FlyApplication.getCache(this).getDevice(deviceId);

        this.deviceList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id) {
                // Returning true consumes a tap on an expanded group, so it cannot be collapsed by
                // tapping. Returning false lets the list expand a collapsed group.
                if (parent.isGroupExpanded(groupPosition))
                    return true;
                return false;
            }
        });

        this.deviceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // A paired device toggles its connection. If it is connected, a disconnect request
                // is sent; otherwise it is marked connected locally first so the redraw shows the
                // new state before the camera answers. Available devices are always asked to
                // connect.
                if (groupPosition == 0) {
                    if (FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                            .get(childPosition).isConnected()) {
                        setDeviceConnected(FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                                .get(childPosition).getId(), false,
                                groupPosition, childPosition);
                    } else {
                        //connect to the device
                        FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                                .get(childPosition).setConnected(true);
                        setDeviceConnected(FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                                .get(childPosition).getId(), true,
                                groupPosition, childPosition);
                    }
                } else if (groupPosition == 1) {
                    // connect to the selected available device
                    FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                            .get(childPosition).setConnected(true);
                    setDeviceConnected(FlyBTHeadsetConfigActivity.this.childDevices.get(FlyBTHeadsetConfigActivity.this.groups.get(groupPosition))
                            .get(childPosition).getId(), true,
                            groupPosition, childPosition);
                }
                // Redraws with any local flag change; returning false leaves the click to the
                // list's default handling.
                FlyBTHeadsetConfigActivity.this.adapter.notifyDataSetChanged();
                return false;
            }
        });
        // The first scan starts last because loadDevices reads the device set just above.
        loadDevices();
    }
    /**
     * These lifecycle overrides and onBackPressed below only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the camera for a Bluetooth scan and replaces both group lists with the results.
     */
    private void loadDevices() {
        if (device.getConnection() != null) {

            // Launch the asynchronous task to get camera device property and bind it to the UI
            this.adapter.showGroupSpinner();
            BluetoothScanRequest request = new BluetoothScanRequest(this);
            HashMap<String, Object> params = new HashMap<>();
            String path = device.getConnection().getBaseUrl() + request.buildPutRequest();
            params.put("HTTP_REQUEST_PATH_KEY", path);
            params.put("HTTP_REQUEST_METHOD_KEY",
                    FlyAsyncRequest.HTTPMethod.GET);
            // Timeout is in milliseconds, so the camera has 20 seconds to answer.
            params.put("HTTP_REQUEST_TIME_OUT_KEY", 20000);
            request.setListener(new ResultCallback<Collection<BluetoothDeviceModel>>() {
                @Override
                public void onResult(Collection<BluetoothDeviceModel> devices) {

                    adapter.hideGroupSpinner();
                    // A null result leaves the current group lists unchanged.
                    if (devices != null) {
                        List<BluetoothDeviceModel> devs = new ArrayList<>(devices);
                        List<BluetoothDeviceModel> pairDevs = new ArrayList<>();
                        List<BluetoothDeviceModel> unpairDevs = new ArrayList<>();
                        // Each device goes to exactly one group by bonded state; for example,
                        // three results with two bonded yield two paired entries and one
                        // available.
                        for(BluetoothDeviceModel d : devs) {
                            if (d.isBonded()) {
                                pairDevs.add(d);
                            } else {
                                unpairDevs.add(d);
                            }
                            Log.d("FlyBTHeadsetConfig", "Scanned devices: connect:"+
                                    d.isConnected() + " bonded:" + d.isBonded() + " id:" +
                                    d.getId() + " name: " + d.getName());

                        }
                        // Whole lists are replaced, so connected flags set locally by a click are
                        // overwritten by the camera's reported state.
                        childDevices.put(groups.get(0), pairDevs);
                        childDevices.put(groups.get(1), unpairDevs);
                        adapter.hideGroupSpinner();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            Log.d("FlyBTHeadsetConfig", params.toString());
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // queuing behind them.
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{params});
        }
    }

    public void setDeviceConnected(int id, final boolean connect, final int groupPosition,
                                   final int childPosition) {
        if (device.getConnection() != null) {

            BluetoothScanRequest request = new BluetoothScanRequest(this);
            HashMap<String, Object> params = new HashMap<>();

            // The device id is appended as the last path segment; for example, id 7 gives the base
            // URL, the request path, then "/7".
            String path = device.getConnection().getBaseUrl() + request.buildPutRequest() + "/" + Integer.toString(id);
            params.put("HTTP_REQUEST_PATH_KEY", path);
            params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
            params.put("HTTP_REQUEST_TIME_OUT_KEY", 20000);
            JSONObject json = new JSONObject();
            try {
                // The body becomes {"connected":true} or {"connected":false}. An exception here is
                // only logged, and the request is still sent.
                json.put("connected", connect);
            } catch(Exception e) {
                Log.d("FlyBTHeadsetConfig", e.getMessage());
            }

            params.put("HTTP_REQUEST_JSON_KEY", json.toString());
            request.setListener(new ResultCallback<BluetoothDeviceModel>() {
                @Override
                public void onResult(BluetoothDeviceModel device) {
                    if (device != null) {
                        Log.d("FlyBTHeadsetConfig", "setdeviceconnected: connect:"+
                                device.isConnected() + " bonded:" + device.isBonded() + " id:" +
                                device.getId() + " name: " + device.getName());
                    }

                    // Rescans after every response, including a null one, so the list shows the
                    // camera's actual state.
                    loadDevices();
                }
            });

            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{params});
        }
    }

    public void forgetDevice(final int groupPosition,
                                   final int childPosition) {
        if (device.getConnection() != null) {

            BluetoothScanRequest request = new BluetoothScanRequest(this);
            HashMap<String, Object> params = new HashMap<>();

            // Get the Id from selected device
            int id = childDevices.get(groups.get(groupPosition)).get(childPosition).getId();
            String path = device.getConnection().getBaseUrl() + request.buildDeleteRequest() + "/" + Integer.toString(id);
            params.put("HTTP_REQUEST_PATH_KEY", path);
            params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
            params.put("HTTP_REQUEST_TIME_OUT_KEY", 20000);

            request.setListener(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    Log.d("FlyBTHeadsetConfig", "Forget this device:");
                    // The callback ignores the result value and removes the entry at childPosition
                    // from the paired group, whichever groupPosition was passed, then rescans.
                    childDevices.get(groups.get(0)).remove(childPosition);
                    adapter.notifyDataSetChanged();
                    // reload the devices
                    loadDevices();
                }
            });

            Log.d("FlyBTHeadsetConfig", params.toString());
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap[]{params});

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns to the parent activity declared for this one, using the support
                // library's navigation helper.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
