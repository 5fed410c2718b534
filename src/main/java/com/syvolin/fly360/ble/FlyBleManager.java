/*
 * Wraps a SweetBlue BleManager that scans for cameras, keeps the app's device cache in step with
 * what they advertise, and connects to the saved home camera. The constructor builds the manager
 * with a state listener. When Bluetooth comes on while an activity is visible, that listener
 * starts a 9-second scan; when Bluetooth goes off, it disconnects the home device. It posts a
 * FlyBleEvent for each of these changes. startScan checks BLE support, adapter state and location
 * permission, then passes scanFilter and a discovery listener; each accepted advertisement is
 * parsed by AdRecord into a FlyDevice that is created or refreshed in the cache and announced on
 * the EventBus. During initial setup a nearby camera is bonded, saved to preferences and made the
 * home device.
 */
package com.syvolin.fly360.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FirstRunCameraConnectActivity;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.handlers.ActivityVisibilityHandler;
import com.syvolin.fly360.utils.FormatUtils;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.utils.Interval;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.Set;

public class FlyBleManager {

    /**
     * Shared by every callback below for cache lookups, preferences, toasts and starting
     * activities.
     */
    private Context context;

    private static final String LOGTAG = "FlyBleManager";

    /**
     * MAC that saveCameraInfo never records.
     */
    private String defaultAddress = "AA:BB:CC:DD:EE:FF";

    /**
     * Created once in the constructor by BleManager.get; startScan and stopScan both go through
     * it.
     */
    private BleManager bleManager;

    public FlyBleManager(Context context) {
        this.context = context;

        com.idevicesinc.sweetblue.BleManagerConfig config = new com.idevicesinc.sweetblue.BleManagerConfig();
        config.A = false;
        config.g = false;
        config.i = false;
        config.E = false;
        config.L = false;

        // From Android N on, any bond with the device named in homeCameraPrefs is removed before
        // the BleManager is built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String homeBleAddr = getHomeDeviceName();
            if(homeBleAddr != null)
                removeBond(homeBleAddr);
        }

        this.bleManager = BleManager.get(context, config);

        // Only entering ON, OFF or TURNING_ON is acted on; other transitions are just logged.
        this.bleManager.setListener_State(new BleManager.StateListener() {
            @Override
            public void onEvent(BleManager.StateListener.StateEvent e) {
                Log.d(LOGTAG, "BleManagerStateEvent, e=" + e);
                if (e.didEnter(BleManagerState.ON)) {
                    if (ActivityVisibilityHandler.isVisible()) {
                        // Runs only while an activity is on screen; with repeat false it lasts
                        // 9000 ms, and initialSetup false means nothing is bonded.
                        startScan(9000, false, false);
                    }

                    EventBus.getDefault().post(new FlyBleEvent(FlyBleEvent.Type.BLE_TURNED_ON));
                } else if (e.didEnter(BleManagerState.OFF)) {
                    // Bluetooth turned off, disconnect the currently connected device, if any
                    FlyDevice currentDevice = FlyApplication.getCache(context).getHomeDevice();
                    // When no home device is set, nothing is disconnected, but unseen devices are
                    // still trimmed.
                    if (currentDevice != null)
                        currentDevice.getBleConnection().disconnect();

                    FlyApplication.getCache(context).trimUnseenDevices();

                    EventBus.getDefault().post(new FlyBleEvent(FlyBleEvent.Type.BLE_TURNED_OFF));
                } else if (e.didEnter(BleManagerState.TURNING_ON)) {
                    EventBus.getDefault().post(new FlyBleEvent(FlyBleEvent.Type.BLE_TURNING_ON));
                }
            }
        });
    }

    /**
     * Returns false without scanning when BLE is missing, there is no adapter, Bluetooth is off or
     * location permission is lacking; the first two cases also show a toast. Otherwise it starts
     * the scan and returns true at once, and results arrive later in the discovery listener.
     * repeat overrides timeout, so startScan(9000, true, false) never times out.
     */
    public boolean startScan(final int timeout, final boolean repeat, final boolean initialSetup) {
        Log.d(LOGTAG, "startScan, timeout=" + timeout + ", repeat=" + repeat + ", initialSetup=" + initialSetup);

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            Log.e(LOGTAG, "startScan, BLE not support");
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            Log.e(LOGTAG, "startScan, BT Service not available, BLE not supported");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.e(LOGTAG, "startScan, bluetooth is disabled");
            return false;
        }

        // BLE scanning needs location permission on Android M and later; see
        // hasLocationPermission.
        if (!hasLocationPermission()) {
            Log.e(LOGTAG, "startScan, aborting, no location permissions");
            return false;
        }

        Interval duration = repeat ? Interval.INFINITE : Interval.millis(timeout);

        // scanFilter decides first, so the listener only sees advertisements it acknowledged.
        bleManager.startScan(duration, scanFilter, new BleManager.DiscoveryListener() {
            @Override
            public void onEvent(BleManager.DiscoveryListener.DiscoveryEvent e) {
                Log.d(LOGTAG, "onDiscoveryEvent: " + e);

                // DISCOVERED and REDISCOVERED are handled the same way; other lifecycle events are
                // ignored.
                if (e.was(BleManager.DiscoveryListener.LifeCycle.DISCOVERED) || e.was(BleManager.DiscoveryListener.LifeCycle.REDISCOVERED)) {
                    FlyDeviceManager cache = FlyApplication.getCache(context);

                    // The MAC comes from the advertisement payload, not from the BleDevice, and it
                    // is the key into the device cache.
                    AdRecord adScanRecord = new AdRecord(e.device().getScanRecord());
                    String mac = adScanRecord.getMacAddress();


                    String nameFromAdvertiser = e.device().getName_native();

                    Log.v(LOGTAG, "discovered " + nameFromAdvertiser + " (" + mac + ")");

                    // Advertisements without a parsable MAC are dropped, matching the check in
                    // scanFilter.
                    if(mac != null) {
                        mac = mac.trim();

                        // Looked up by the trimmed MAC; a miss creates a new FlyDevice, and
                        // BLE_DEVICE_FOUND is posted once it is cached.
                        FlyDevice foundDevice = cache.getDevice(mac);

                        boolean newDevice = foundDevice == null;

                        if (newDevice) {
                            // create device
                            foundDevice = new FlyDevice(context);
                            foundDevice.setMacAddress(context, mac);

                            BleCameraConnection bleDevice = new BleCameraConnection(context, e.device(), foundDevice);
                            foundDevice.setBleConnection(bleDevice);
                        } else {
                            // A cached device may have no connection, so one is attached before
                            // the calls below use it.
                            if(foundDevice.getBleConnection() == null) {
                                Log.e(LOGTAG, "found null FlyBleDevice");
                                foundDevice.setBleConnection(new BleCameraConnection(context, e.device(), foundDevice));
                            }

                            if(foundDevice.getBleConnection().isSupported())
                                Log.d(LOGTAG, "found empty device, need to replace");

                            // If the native device differs from the one the connection wraps, the
                            // connection is rebuilt around the new one. The exception is a device
                            // in station mode whose connection is unsupported, which throws
                            // instead.
                            if(!e.device().equals(foundDevice.getBleConnection().getBleDevice())) {
                                if(foundDevice.isStationMode() && ! foundDevice.getBleConnection().isSupported())
                                    throw new RuntimeException("BleDevice changed upon subsequent discovery!");

                                BleCameraConnection bleDevice = new BleCameraConnection(context, e.device(), foundDevice);
                                foundDevice.setBleConnection(bleDevice);
                            }
                        }

                        // Every sighting refreshes the name, the timestamp and the advertised
                        // status fields, so the cache mirrors the latest advertisement.
                        foundDevice.setName(nameFromAdvertiser);
                        foundDevice.updateLastUpdate();

                        foundDevice.setBatteryLevel(adScanRecord.getBatteryLevel());
                        foundDevice.setCameraStatus(adScanRecord.getCameraStatus());
                        foundDevice.setStatusMap(adScanRecord.getProperties());
                        foundDevice.setWifiConnected(adScanRecord.isWifiReady());
                        foundDevice.setStorageSpace(adScanRecord.getStorageSpace());

                        foundDevice.setModel(String.valueOf(adScanRecord.getTotalSpace()));

                        float totalSpace = adScanRecord.getTotalSpace();
                        // getStorageSpace is treated as a percentage of getTotalSpace; for
                        // example, 25 and 64 give 25 × 64 / 100 = 16.0, which FormatUtils then
                        // formats.
                        float usedSpace = (float) (adScanRecord.getStorageSpace() * totalSpace / 100.0);
                        foundDevice.setStorageStatus(FormatUtils.getNumberFormat().format(usedSpace));

                        cache.trimUnseenDevices();

                        // during initial setup, bond with a camera that is close by
                        if (initialSetup && e.device().getRssi() >= -50) {
                            // Scanning stops before bonding, so later advertisements cannot reach
                            // this branch again.
                            bleManager.stopScan();
                            final FlyDevice foundCamera = foundDevice;
                            foundDevice.getBleConnection().getBleDevice().bond(new BleDevice.BondListener() {
                                @Override
                                public void onEvent(BleDevice.BondListener.BondEvent e) {
                                    Log.d(LOGTAG, "onBondEvent, e=" + e);

                                    com.idevicesinc.sweetblue.BleDevice.BondListener.Status status = e.status();

                                    // ALREADY_BONDING_OR_BONDED counts as success, so running
                                    // setup again with an already bonded camera still makes it the
                                    // home device and connects.
                                    if (status == com.idevicesinc.sweetblue.BleDevice.BondListener.Status.ALREADY_BONDING_OR_BONDED || status == com.idevicesinc.sweetblue.BleDevice.BondListener.Status.SUCCESS) {
                                        FlyApplication.getCache(context).setHomeDevice(foundCamera);
                                        FlyApplication.getCache(context).setHomeCameraName(foundCamera.getName());

                                        foundCamera.getBleConnection().connect();

                                        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_FOUND_DURING_INITIAL_SETUP, foundCamera));
                                    } else {
                                        Log.e(LOGTAG, "unexpected bond status=" + status);
                                    }
                                }
                            });

                            // Station mode and the saved camera info are set right away, without
                            // waiting for the bond result.
                            foundDevice.setStationMode(true);

                            // save for future discovers
                            saveCameraInfo(mac, foundDevice);

                            if("base".equalsIgnoreCase("china")) {
                                Intent i = new Intent(context, FirstRunCameraConnectActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("SETUP_CAMERA_NAME", nameFromAdvertiser);
                                context.startActivity(i);
                            } else {
                                Intent i = new Intent(context, FlyMainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("FIRST_RUN_FROM_SETUP_EXTRA", true);
                                context.startActivity(i);
                            }
                        } else if(foundDevice.getMacAddress().equals(cache.getHomeCameraId())) {
                            foundDevice.setStationMode(true);
                            FlyApplication.getCache(context).setHomeCameraName(foundDevice.getName());

                            Log.d(LOGTAG, "found home device, " + foundDevice.getName() + ", connect");
                            foundDevice.getBleConnection().connect();
                        }

                        // addDevice runs for every sighting, new or known; CAMERA_SEEN is posted
                        // each time, BLE_DEVICE_FOUND only the first time.
                        FlyApplication.getCache(context).addDevice(foundDevice);

                        if(newDevice)
                            EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.BLE_DEVICE_FOUND, foundDevice));

                        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_SEEN, foundDevice));
                    }
                }
            }
        });
        return true;
    }


    /**
     * Keeps a comma-separated MAC list under "cameras" in camera_info_pref, plus one key per field
     * prefixed by the MAC. The list check is a substring match, so a MAC already present is not
     * appended again; for example, "" becomes "A", then "A,B". Per-device fields are rewritten on
     * every call, and apply() writes them asynchronously.
     */
    private void saveCameraInfo(String macAddress, FlyDevice device) {
        if (!macAddress.equals(defaultAddress)) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "camera_info_pref", 0);
            SharedPreferences.Editor pEditor = sharedPref.edit();

            String cameras = sharedPref.getString("cameras", "");
            if (!cameras.contains(macAddress)) {
                if (!cameras.isEmpty()) {
                    cameras += ",";
                }
                cameras += macAddress;
                pEditor.putString("cameras", cameras);
            }

            pEditor.putString(macAddress + "-serial", device.getSerialNumber());
            pEditor.putString(macAddress + "-IP_address",device.getIpAddress());
            pEditor.putString(macAddress + "-firmware_version",device.getFirmwareVersion());
            pEditor.putString(macAddress + "-software_version",device.getBleFirmwareVersion());

            String userAgent = "";
            pEditor.putString(macAddress + "-user_agent_string", userAgent);

            pEditor.putBoolean(macAddress + "-is_activated", device.isPaired());

            pEditor.apply();
        }
    }

    /**
     * Stops whatever scan is running, including an endless one started with repeat.
     */
    public void stopScan() {
        Log.d(LOGTAG, "stopScan");
        bleManager.stopScan();
    }


    /**
     * Checks run in order and any failure returns Please.ignore(). Only a record with the expected
     * device type, user id "fec3", a MAC in the record and a non-empty e.macAddress() reaches
     * Please.acknowledge().
     */
    private com.idevicesinc.sweetblue.BleManagerConfig.ScanFilter scanFilter = new com.idevicesinc.sweetblue.BleManagerConfig.ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {
            AdRecord scanRecord = new AdRecord(e.scanRecord());

            // is device
            if (scanRecord.getDeviceType() != (int) 0x12) {
                return Please.ignore();
            }

            String userIdHex = scanRecord.getUuid();
            //inspect user id
            if (userIdHex == null) {
                return Please.ignore();
            } else if (!"fec3".equals(userIdHex)) {
                return Please.ignore();
            }

            String deviceMac = scanRecord.getMacAddress();

            if (deviceMac == null) {
                return Please.ignore();
            }

            // Inspect the device mac as well
            if (e.macAddress().length() == 0) {
                return Please.ignore();
            }

            return Please.acknowledge();
        }
    };


    /**
     * Before Android M, permissions are granted at install, so only from M on is coarse location
     * actually checked.
     */
    public boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Unbonds every bonded device whose name matches, ignoring case, and skips devices that report
     * no name. BluetoothDevice.removeBond is not public API, so it is looked up by reflection, and
     * any failure is only logged.
     */
    public void removeBond(String bleDeviceName) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            // bonded devices may report no name
            if(device.getName() != null && device.getName().equalsIgnoreCase(bleDeviceName)) {
                try {
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the name stored by saveHomeDeviceName, or null if none was saved; the constructor
     * passes it to removeBond.
     */
    public String getHomeDeviceName() {
        Log.d(LOGTAG, "readFlyBleDeviceNameFromSharedPref");
        SharedPreferences mPrefs = context.getSharedPreferences("homeCameraPrefs",0);

        return mPrefs.getString("homeCameraBleDevice", null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    public void saveHomeDeviceName(String bleDeviceName) {
        Log.d(LOGTAG, "writeFlyBleDeviceNameToSharedPref");
        SharedPreferences mPrefs = context.getSharedPreferences("homeCameraPrefs",0);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString("homeCameraBleDevice", bleDeviceName).apply();
    }

}
