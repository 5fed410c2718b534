/*
 * Keeps the app's list of camera devices, the home camera saved in SharedPreferences, and the
 * discovery session that looks for that camera. The constructor rebuilds the home device from the
 * stored id and registers it through addDevice. The discovery listener uses the same entry point
 * for each reported service whose device id matches the home id. addDevice drops stale entries and
 * merges by MAC address. Once a device has a connection value, it sends local "networkChanged" and
 * "newHTTPChannel" broadcasts. Most methods lock the manager, and FlyDeviceEvent notices go out
 * over EventBus when a station is found or a camera is dropped.
 */
package com.syvolin.fly360;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.b.a.b;
import com.syvolin.fly360.entities.StringEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages the Fly device connections and handles auto discovery.
 */
public class FlyDeviceManager {
    /**
     * Every device the manager knows, looked up by MAC address through getDevice. It is wrapped in
     * Collections.synchronizedList, so single list calls are atomic even from code that does not
     * hold the manager's lock.
     */
    private List<FlyDevice> devices = null;
    private Context context = null;
    /**
     * Built by startDiscovery with discoveryListener and started with a(); stopDiscovery calls b()
     * on it. A fresh instance replaces it on each start.
     */
    private com.b.a.a_2 discovery;
    /**
     * In-memory copy of the "HOME_CAMERA" preference. While it is null the discovery listener adds
     * nothing, because equalsIgnoreCase(null) is false.
     */
    private String homeCameraId;
    /**
     * Gates startDiscovery and stopDiscovery so that each running period creates one session and
     * stops it once.
     */
    private AtomicBoolean discoveryRunning;

    public FlyDeviceManager(Context context) {
        // The application context is kept so that preferences, broadcasts and system services
        // outlive any Activity passed in.
        this.context = context.getApplicationContext();
        devices = Collections.synchronizedList(new ArrayList<FlyDevice>());
        discoveryRunning = new AtomicBoolean();

        homeCameraId = loadHomeCameraId();

        // Immediately create home device
        if (homeCameraId != null) {
            FlyDevice d = FlyDevice.create(this.context);
            d.setMacAddress(this.context, homeCameraId);
            // Station mode makes getHomeDevice return this device, and it keeps trimUnseenDevices
            // from ever dropping it.
            d.setStationMode(true);
            String name = getHomeCameraName();
            if (name != null) {
                d.setName(name);
            }
            // Gives the home device the library's default camera host before it is added. Because
            // it now has a connection, addDevice broadcasts it immediately.
            resetToDefaultAddress(d);
            addDevice(d);
        }
    }

    private String loadHomeCameraId() {
        SharedPreferences preferences = context.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE);
        String cameraId = preferences.getString("HOME_CAMERA", null);

        return cameraId;
    }

    private void saveHomeCameraId(String cameraId) {
        // Writes only when the id actually changes. The field updates at once, while apply()
        // stores the value asynchronously.
        if (homeCameraId == null || !homeCameraId.equals(cameraId)) {
            homeCameraId = cameraId;
            SharedPreferences preferences = context.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("HOME_CAMERA", cameraId);
            editor.apply();
        }
    }

    /**
     * The name lives in the same preferences file as the id, so clearHomeCamera erases it as well.
     */
    public String getHomeCameraName() {
        SharedPreferences preferences = context.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE);
        String name = preferences.getString("HOME_CAMERA_NAME", null);

        return name;
    }

    public void setHomeCameraName(String name) {
        SharedPreferences preferences = context.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("HOME_CAMERA_NAME", name);
        editor.apply();
    }


    /**
     * Returns the live list, not a copy. Code iterating it outside this class must synchronize on
     * the returned list, as Collections.synchronizedList requires.
     */
    public synchronized List<FlyDevice> getDevices() {
        return devices;
    }

    /**
     * Linear scan with a case-insensitive MAC comparison. Returns the first match, or null when
     * nothing matches.
     */
    public synchronized FlyDevice getDevice(String deviceId) {
        for (FlyDevice device : devices) {
            if (device.getMacAddress().equalsIgnoreCase(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Matches against each device's display name, ignoring case. A null or empty name logs an
     * error and returns null.
     */
    public synchronized FlyDevice getDeviceBySsid(String name) {
        if (devices == null || name == null || name.isEmpty()) {
            Log.e("FlyDeviceManager", "Device list is empty or name is empty");
            return null;
        }

        Iterator<FlyDevice> deviceIterator = devices.iterator();
        FlyDevice temp;
        while (deviceIterator.hasNext()) {
            temp = deviceIterator.next();

            if (temp.getName() != null && temp.getName().equalsIgnoreCase(name)) {
                return temp;
            }
        }

        return null;
    }

    /**
     * The incoming device is stamped as seen, then stale entries are trimmed before the lookup. An
     * old listed copy with the same MAC, no connection and no station mode is therefore removed,
     * and this instance is added in its place.
     */
    public synchronized void addDevice(FlyDevice flyDevice) {
        flyDevice.updateLastUpdate();

        // Drop devices that have not been seen recently
        trimUnseenDevices();

        // Check to see if we have this device in our list of devices, if no add it. If it has
        // check to see if it has a ip address and if so update
        FlyDevice device = getDevice(flyDevice.getMacAddress());
        // For a MAC already listed, the incoming instance is discarded. Only its connection is
        // copied onto the listed one, which is also marked Wi-Fi connected and USB mode, so
        // holders of the listed object see the change.
        if (device == null) {
            //device doesn't exist in list
            devices.add(flyDevice);
            device = flyDevice;
        } else if (flyDevice.getConnection() != null) {
            //device exists in list, but has ip address, update instance in list
            Log.d("FlyDeviceManager", "HTTPChannel matched with deviceID: " + flyDevice.getMacAddress());
            device.setConnection(flyDevice.getConnection());
            device.setWifiConnected(true);
            device.setUsbMode(true);
        }


        // if device address has been populated, send the update now
        if (device.getConnection() != null) {
            notifyNetworkChanged(device);
        }
    }

    /**
     * Demotes the cached home device and calls startStreaming on its BLE connection. It then wipes
     * the whole "homeCameraPrefs" file, saved name included, using commit(), which writes
     * synchronously. The device itself stays in the list.
     */
    public synchronized void clearHomeCamera() {
        FlyDevice current = FlyApplication.getCache(context).getHomeDevice();
        if (current != null) {
            current.setStationMode(false);
            current.getBleConnection().startStreaming();
        }

        homeCameraId = null;

        SharedPreferences preferences = context.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Sends a local broadcast with no extras. It reaches only receivers in this process that
     * registered with LocalBroadcastManager.
     */
    public static synchronized void sendBroadcast(Context context, String action){
        Intent intent = new Intent(action);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends "networkChanged" first. The HTTP channel broadcast that follows is skipped inside
     * broadcastHttpChannel when the device has no connection.
     */
    public synchronized void notifyNetworkChanged(FlyDevice device) {
        sendBroadcast(context, "networkChanged");

        // broadcast the device's http channel
        broadcastHttpChannel(context, device);
    }

    /**
     * Returns the first station-mode device in list order, or null when there is none.
     */
    public synchronized FlyDevice getHomeDevice() {

        if (devices == null || devices.isEmpty()) {
            Log.d("FlyDeviceManager", "getHomeFlyDevice, returning null");
            return null;
        }

        for (FlyDevice device : devices) {
            if (device.isStationMode()) {
                return device;
            }
        }

        return null;
    }

    public synchronized String getHomeCameraId() {
        return homeCameraId;
    }

    /**
     * For a new MAC, it saves the id and demotes the first other station-mode device, restarting
     * that device's streaming; the loop stops after one. It then marks the given device as station
     * and calls connect on its BLE connection. For the current home MAC nothing changes, but a
     * RuntimeException is thrown if getHomeDevice returns an instance that is not equal to this
     * one.
     */
    public synchronized void setHomeDevice(FlyDevice device) {
        Log.d("FlyDeviceManager", "setHomeFlyDevice, " + device.getName());

        if (!device.getMacAddress().equals(homeCameraId)) {
            // update stored paired camera
            saveHomeCameraId(device.getMacAddress());
            for (FlyDevice other : devices) {
                // The new home device may already be marked (FlyBleManager marks it when it asks to bond).
                if(other != device && other.isStationMode()) {
                    other.setStationMode(false);
                    other.getBleConnection().startStreaming();
                    break;
                }
            }

            device.setStationMode(true);
            // And update home camera.
            device.getBleConnection().connect();
        } else {
            if (!getHomeDevice().equals(device)) {
                throw new RuntimeException("setHomeFlyDevice, called with same device id, but different instances, " + device);
            }
        }
    }

    /**
     * Strips connection, pairing and USB mode from every listed device that had a connection or
     * USB mode. It then gives only selectedDevice the host from FlyConnectionUtils. selectedDevice
     * need not be in the list yet, as in the constructor.
     */
    public synchronized void resetToDefaultAddress(FlyDevice selectedDevice) {
        for (FlyDevice device : devices) {
            if (device.getConnection() != null || device.isUsbMode()) {
                device.setConnection(null);
                device.setPaired(false);
                device.setUsbMode(false);
            }
        }

        StringEntity ip = new StringEntity();
        ip.setValue(com.syvolin.library360.utils.FlyConnectionUtils.getCameraHost());

        selectedDevice.setConnection(ip);
        selectedDevice.setUsbMode(true);
    }

    /**
     * Same clearing loop as resetToDefaultAddress, without assigning a new address. Cleared
     * devices that are not in station mode become candidates for trimUnseenDevices.
     */
    public synchronized void clearDeviceAddresses() {
        for (FlyDevice device : devices) {
            if (device.getConnection() != null || device.isUsbMode()) {
                device.setConnection(null);
                device.setPaired(false);
                device.setUsbMode(false);
            }
        }
    }

    /**
     * Binds the app's sockets to the given network (null releases the binding), from API 23.
     */
    public void bindNetwork(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(network);
        }
    }

    /**
     * Static so it can be called without a manager. The extras carry the connection value and the
     * MAC address, and the call does nothing when either the device or its connection is null.
     */
    public static synchronized void broadcastHttpChannel(Context context, FlyDevice flyDevice) {
        if (flyDevice != null && flyDevice.getConnection() != null) {
            Intent intent = new Intent("newHTTPChannel");
            intent.putExtra("FLY_DEVICE_IP_ADDRESS_EXTRA", flyDevice.getConnection().getValue());
            intent.putExtra("FLY_DEVICE_ID_EXTRA", flyDevice.getMacAddress());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Each reported service becomes a new device. service.a.a supplies the connection value,
     * service.a.b the host name, and service.c.a the "deviceid" entry. Only a device whose id
     * equals the home camera id, ignoring case, is registered. All other services are logged and
     * dropped.
     */
    private final com.b.a.a_2.a_3 discoveryListener = new com.b.a.a_2.a_3() {
        @Override
        public void a(Map<String, b.c> serviceMap) {
            // Copies the values, so the loop works on a snapshot rather than on the map it was
            // given.
            List<b.c> services = new ArrayList<>(serviceMap.values());

            for (final b.c service : services) {
                Log.w("FlyDeviceManager", service.c.b);

                FlyDevice device = FlyDevice.create(context);

                StringEntity ip = new StringEntity();
                device.setConnection(ip);
                ip.setValue(service.a.a);
                Log.e("FlyDeviceManager", "FlyIP:" + ip.getValue());
                device.setUsbMode(true);

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String connectedSsid = wifiInfo.getSSID().replace("\"", "");

                String hostName = service.a.b;
                // The host name must contain ".local", and the name is everything before it; for
                // example "cam1.local." yields "cam1".
                String name = hostName.substring(0, hostName.indexOf(".local"));

                // 17-character device ids lose their first 6 characters
                String deviceId = service.c.a.get("deviceid").trim();
                // For example, a 17-character id keeps its last 11 characters. Ids of any other
                // length are used as given after trimming.
                if (deviceId.length() == 17) {
                    deviceId = deviceId.substring(6);
                }

                // If the home device is already listed, addDevice copies this connection onto it,
                // and the listed instance keeps its station mode. Either way STATION_ESTABLISHED
                // carries this new instance.
                if (deviceId.equalsIgnoreCase(getHomeCameraId())) {
                    device.setMacAddress(context, deviceId);
                    device.setName(name);
                    device.setPaired(false);

                    addDevice(device);
                    EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.STATION_ESTABLISHED, device));
                }
            }
        }
    };

    /**
     * Start camera discovery
     */
    public synchronized void startDiscovery() {
        // getAndSet makes starting idempotent: a call while a session is running returns without
        // creating another one.
        if (!discoveryRunning.getAndSet(true)) {
            discovery = new com.b.a.a_2(context, "_360fly._tcp", discoveryListener, 5000);
            discovery.a();
        }
    }

    /**
     * Stop camera discovery
     */
    public synchronized void stopDiscovery() {
        // Nothing is stopped when no session was ever created or the flag is already false. The
        // stopped instance stays referenced until the next start replaces it.
        if (discovery != null) {
            if (discoveryRunning.getAndSet(false)) {
                discovery.b();
            }
        }
    }

    /**
     * Marks every device as just seen, so a trimUnseenDevices call within the next 5000 ms removes
     * none of them.
     */
    public synchronized void resetDevices() {
        for (FlyDevice device : devices) {
            device.updateLastUpdate();
        }
    }

    /**
     * A device is removed only when all three conditions hold: last update more than 5000 ms ago,
     * not in station mode, and no connection. For example, an unconnected device last seen 6000 ms
     * ago is removed, but the same device with a connection is kept.
     */
    public synchronized void trimUnseenDevices() {
        List<FlyDevice> currentDevices = devices;
        List<FlyDevice> devicesToRemove = new ArrayList<>();

        for (FlyDevice device : currentDevices) {
            if (((int) System.currentTimeMillis() - device.getLastUpdate()) > 5000 && !device.isStationMode() && device.getConnection() == null) {
                devicesToRemove.add(device);
                Log.d("FlyDeviceManager", "trimUnseenDevices, removing " + device.getName());
            }
        }

        // Collecting first and removing afterwards avoids changing the list while the loop above
        // iterates it.
        for (FlyDevice device : devicesToRemove) {
            devices.remove(device);
        }

        // Events are posted after removal, so a subscriber that queries the manager no longer
        // finds the device.
        for (FlyDevice device : devicesToRemove) {
            EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_UNSEEN, device));
        }
    }
}
