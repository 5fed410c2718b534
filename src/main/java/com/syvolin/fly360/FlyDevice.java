package com.syvolin.fly360;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.syvolin.fly360.entities.StringEntity;
import com.syvolin.fly360.ble.BleCameraConnection;
import com.syvolin.fly360.ble.FlyBleDevice;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.model.FlyCameraTrigger;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.protocol.SettingsParser;
import com.syvolin.fly360.utils.VersionNumber;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Model class for the 360fly camera.
 */
public class FlyDevice implements Comparable {
    /**
     * Entries are looked up by setting index; getIcon and getSettingKey do no bounds check, so a
     * bad index throws, unlike the getSetting* accessors which return -1.
     */
    public static final String[] settingKeys = new String[]{
            "saturation", "max_iso_sensitivity", "brightness", "ae_compensation", "contrast", "ae_lock"};
    // NOTE: these must be kept in sync with settingKeys
    public static final int[] settingIcons = new int[]{R.drawable.fly_saturation, R.drawable.fly_iso, R.drawable.fly_brightness, R.drawable.fly_exposure, R.drawable.fly_contrast};

    /**
     * Minimum BLE firmware version for Live View while camera is recording.
     */
    private static final VersionNumber LIVE_VIEW_VERSION = new VersionNumber("1.1.1");

    /**
     * Minimum version for camera tuning (settings)
     */
    private static final VersionNumber CAMERA_TUNING_VERSION = new VersionNumber("1.2.2");

    /**
     * Minimum version for variable frame rates
     */
    private static final VersionNumber VARIABLE_FPS_VERSION = new VersionNumber("1.0.0");

    /**
     * Minimum version for photo support
     */
    private static final VersionNumber PHOTO_SUPPORT_VERSION = new VersionNumber("1.0.0");

    /**
     * Minimum version for triggered recording support
     */
    private static final VersionNumber TRIGGERED_RECORD_VERSION = new VersionNumber("1.8.20");

    /**
     * Minimum version for chapter record support
     */
    private static final VersionNumber CHAPTER_RECORD_VERSION = new VersionNumber("1.8.20");

    /**
     * Minimum version for USB mode, which includes supporting UMS (USB Mass Storage)
     */
    private static final VersionNumber USB_MODE_VERSION = new VersionNumber("1.8.20");

    /**
     * Minimum version to start version 3 of the mode settings format
     */
    private static final VersionNumber MR3_SETTINGS_VERSION = new VersionNumber("2.6.0");

    private String name;
    private String model;
    private String storageStatus;
    private int storageSpace;

    private String macAddress;
    private double batteryLevel;
    private boolean usbMode;
    private String serialNumber;
    private String firmwareVersion;
    private String hardwareVersion;
    private String boardRevision;
    private String bleFirmwareVersion;
    private WifiConfig.Type wifiType;

    /**
     * Current status of the device, at last update time
     */
    private FlyDeviceStatus status;

    /**
     * Current camera status code (from BLE)
     */
    private int cameraStatus;

    /**
     * True if camera is connected to a wifi source
     */
    private boolean wifiConnected;

    /**
     * True if the device has been marked as paired
     */
    private boolean paired;

    private boolean wifiEnabled;

    private boolean stationEnabled;

    /**
     * True if camera is connected in station mode
     */
    private boolean stationMode;

    /**
     * Current connection (or null if not available) to camera web API
     */
    private StringEntity connection;

    /**
     * Current bluetooth connection
     */
    private BleCameraConnection bleConnection;

    private int profileIndex;
    private int zoomLevel;
    private int signalStrength;
    private int lastUpdate;
    private long timestamp;
    private boolean gpsAvailable;
    private FlyDeviceGPSStatus gpsStatus;
    private boolean gpsEnabled;
    private Hashtable<String, Integer> statusMap;
    private boolean ready;
    private boolean initialized;
    private boolean connected;

    /**
     * List of camera setting values
     */
    private SettingSlot[] cameraSettings;

    // Just use the default as a starting point
    private FlyCameraProfile profile = FlyCameraProfile.DEFAULT_PROFILE;

    // Per-feature support flags: -1 unknown, 0 unsupported, 1 supported
    private int[] featureSupport;

    private String stationSsid = "";

    /**
     * Last position the camera reported over BLE, as formatted text ("?" when it has no fix)
     */
    private String latitude = "?";
    private String longitude = "?";

    //FlyCameraTrigger
    public FlyCameraTrigger cameraTrigger;


    /**
     * Casts, so comparing with anything other than a FlyDevice throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareDevices((FlyDevice) o);
    }

    /**
     * featureSupport is indexed by ordinal. A constant with no case in updateFeatureSupport stays
     * -1, so it is recomputed on every query and always reads as unsupported.
     */
    public enum FlyFeature {
        /**
         * Live View While Recording
         */
        LIVE_VIEW_WHILE_RECORDING,

        /**
         * Ability to adjust camera settings
         */
        CAMERA_TUNING,

        /**
         * Resolutions support variable frame rates (fractional frame rate)
         */
        VARIABLE_FPS,

        /**
         * Supports photos (still images)
         */
        PHOTO_SUPPORT,

        /**
         * Supports triggered recording
         */
        TRIGGERED_RECORD,

        /**
         * Supports chaptered records
         */
        CHAPTER_RECORD,

        /**
         * Supports UMS (USB Mass Storage)
         */
        USB_MODE,

        /**
         * Supports mode settings v3 format
         */
        MR3SETTINGS;
    }

    private Map<String, List<FlyModeSetting>> modeSettingsByName;

    private SparseArray<FlyModeSetting> modeSettings;
    /**
     * Current trigger
     */
    private FlyCameraTrigger trigger;


    /**
     * Creates a device with default values and loads its mode settings
     */
    public FlyDevice(final Context context) {
        // -1 means unknown; hasFlag reports no flags for a negative status.
        status = FlyDeviceStatus.UNKNOWN;
        cameraStatus = -1;
        cameraStatus = -1;
        lastUpdate = 0;
        batteryLevel = -1;
        wifiConnected = false;
        signalStrength = -1;
        storageSpace = -1;
        wifiEnabled = false;
        stationEnabled = false;
        stationMode = false;
        gpsAvailable = false;
        paired = false;
        ready = false;
        // With this default MAC, hasCModelSuffix reads 'D' at offset 9, so a new device counts as
        // a non-C model until setMacAddress is called.
        macAddress = "AA:BB:CC:DD:EE:FF";
        gpsStatus = FlyDeviceGPSStatus.OFF;
        timestamp = 0;
        gpsEnabled = false;
        connection = null;
        name = "360fly";
        model = "?";
        wifiType = WifiConfig.Type.AP;
        storageStatus = "?";
        usbMode = false;
        batteryLevel = -1;
        wifiEnabled = false;
        serialNumber = "N.A.";
        firmwareVersion = "N.A.";
        hardwareVersion = "N.A.";
        boardRevision = "N.A.";
        batteryLevel = -1;
        bleFirmwareVersion = "N.A.";
        bleConnection = null;
        cameraSettings = null;
        profileIndex = 1;
        zoomLevel = 0;

        statusMap = new Hashtable<>();

        // one slot per setting icon
        cameraSettings = new SettingSlot[5];

        for (int i = 0; i < cameraSettings.length; i++) {
            cameraSettings[i] = new SettingSlot();
        }

        featureSupport = null;

        // Loads selections for the default MAC; setMacAddress reloads them for the real address.
        loadModeSettings(context);

        cameraTrigger = null;
        trigger = null;
    }

    public int getNumCameras() {
        // Non-C models expose one slot fewer; see adjustIndex for how indices are shifted.
        return isNonCModel() ? 4 : 5;
    }

    public int adjustIndex(int index) {
        // Non-C models skip slot 1: indices 0, 1, 2, 3 map to 0, 2, 3, 4. Zero and negative
        // indices pass through unchanged.
        if (isNonCModel() && index > 0) return index + 1;
        return index;
    }

    public int getIcon(int index) {
        return settingIcons[index];
    }

    public String getSettingKey(int index) {
        return settingKeys[index];
    }

    public int getSettingValue(int index) {
        // -1 means both "out of range" and "never set", since new slots start at -1.
        return (index < 0 || index >= cameraSettings.length) ? -1 : cameraSettings[index].getValue();
    }

    public void setSettingValue(int index, int value) {
        if (0 <= index && index < cameraSettings.length) {
            cameraSettings[index].setValue(value);
        }
    }

    public int getSettingDefault(int index) {
        return (index < 0 || index >= cameraSettings.length) ? -1 : cameraSettings[index].getDefaultValue();
    }

    public void setSettingDefault(int index, int value) {
        if (0 <= index && index < cameraSettings.length) {
            cameraSettings[index].setDefaultValue(value);
        }
    }

    public int getSettingMaximum(int index) {
        return (index < 0 || index >= cameraSettings.length) ? -1 : cameraSettings[index].getMaximum();
    }

    public void setSettingMaximum(int index, int value) {
        if (0 <= index && index < cameraSettings.length) {
            cameraSettings[index].setMaximum(value);
        }
    }

    public int getSettingStep(int index) {
        return (index < 0 || index >= cameraSettings.length) ? -1 : cameraSettings[index].getStep();
    }

    public void setSettingStep(int index, int value) {
        if (0 <= index && index < cameraSettings.length) {
            cameraSettings[index].setStep(value);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Returns timestamp as milliseconds from epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set the timestamp, which is expected to be milliseconds from epoch
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * True if device has been marked as paired (registered)
     */
    public boolean isPaired() {
        return paired;
    }

    /**
     * Set the device paired status
     */
    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    /**
     * Returns true if camera is acting as a station
     */
    public boolean isStationMode() {
        return stationMode;
    }

    /**
     * Set whether camera is acting as a station
     */
    public void setStationMode(boolean stationMode) {
        this.stationMode = stationMode;
    }

    /**
     * Returns device name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the camera name
     *
     * @param name Camera name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the camera model
     */
    public String getModel() {
        return model;
    }

    /**
     * Set the camera model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the storage status, as a string
     */
    public String getStorageStatus() {
        return storageStatus;
    }

    /**
     * Sets the storage status.  Will dispatch an event if it has changed.
     *
     * @param status New storage status
     */
    public void setStorageStatus(String status) {
        // The event is posted only when the value changes; storageStatus starts as "?".
        if (!storageStatus.equals(status)) {
            storageStatus = status;
            EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_STORAGE_STATUS, this));
        }
    }

    /**
     * Sets the camera storage space left.
     *
     * @param value Storage space
     */
    public void setStorageSpace(int value) {
        storageSpace = value;
    }

    /**
     * Returns battery level
     */
    public double getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Set the battery level
     * @param level New level
     */
    public void setBatteryLevel(double level) {
        batteryLevel = level;
    }

    /**
     * Gets the BLE USB state
     */
    public boolean isUsbMode() {
        return usbMode;
    }

    /**
     * Sets the BLE USB State
     */
    public void setUsbMode(boolean enabled) {
        usbMode = enabled;
    }

    /**
     * Sets the camera status.
     *
     * @param state New state
     */
    public void setStatus(FlyDeviceStatus state) {
        status = state;
    }

    /**
     * Sets the camera status bitflags
     */
    public void setCameraStatus(int status) {
        // The event is posted only on change; the initial -1 makes the first real status always
        // post.
        if (cameraStatus != status) {
            cameraStatus = status;
            EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_STATUS, this));
        }
    }


    /**
     * True if we are connected to a wireless network
     */
    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Sets state of WiFi connection
     */
    public void setWifiConnected(boolean connected) {
        wifiConnected = connected;
    }

    /**
     * Gets the current profile index
     */
    public int getProfileIndex() {
        return profileIndex;
    }

    /**
     * Sets the current profile index
     */
    public void setProfileIndex(int index) {
        profileIndex = index;
    }

    /**
     * Gets the current zoom level
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets the current zoom level
     */
    public void setZoomLevel(int level) {
        zoomLevel = level;
    }

    /**
     * Returns active connection to Web API or null if not available
     */
    public StringEntity getConnection() {
        return connection;
    }

    /**
     * Sets the Web API connection
     */
    public void setConnection(StringEntity connection) {
        this.connection = connection;
    }

    /**
     * Returns active connection to BLE
     */
    public BleCameraConnection getBleConnection() {
        return bleConnection;
    }

    /**
     * Sets the BLE connection
     */
    public void setBleConnection(BleCameraConnection connection) {
        bleConnection = connection;
    }

    /**
     * MAC address assigned to this camera as a hardware address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Sets the MAC address (hardware address), and updates mode settings
     */
    public void setMacAddress(Context context, String macAddress) {
        // Mode-setting selections are stored per MAC address, so they are reloaded whenever it
        // changes.
        this.macAddress = macAddress;
        loadModeSettings(context);
    }

    /**
     * Returns serial number, as a string.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the camera serial number
     */
    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    /**
     * Returns the camera firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Set the camera firmware version
     */
    public void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    /**
     * Returns the camera hardware version
     */
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Set the camera hardware version
     */
    public void setHardwareVersion(String value) {
        hardwareVersion = value;
    }

    /**
     * Returns the camera circuit board revision
     */
    public String getBoardRevision() {
        return boardRevision;
    }

    /**
     * Set the camera circuit board revision
     */
    public void setBoardRevision(String value) {
        boardRevision = value;
    }

    /**
     * Returns the camera Bluetooth firmware version
     */
    public String getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    /**
     * Set the camera Bluetooth firmware version
     */
    public void setBleFirmwareVersion(String value) {
        bleFirmwareVersion = value;
    }

    /**
     * Updates the last update time with the current time
     */
    public void updateLastUpdate() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative and is not comparable with getTimestamp.
        lastUpdate = (int) System.currentTimeMillis();
    }

    /**
     * Update time reported by updateLastUpdate, or 0 if never updated
     */
    public int getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Returns the WiFi type or NONE if not connected
     */
    public WifiConfig.Type getWifiType() {
        // Hashtable holds no null values, so null here means the key is absent.
        Integer ap = getStatusMap().get("ap");
        Integer sta = getStatusMap().get("station");
        // Disconnected wins over the map. AP is checked before station, so if both are nonzero the
        // type is AP.
        if (!isWifiConnected()) {
            wifiType = WifiConfig.Type.NONE;
        } else if (ap != null && ap != 0) {
            wifiType = WifiConfig.Type.AP;
        } else if (sta != null && sta != 0) {
            wifiType = WifiConfig.Type.STA;
        }
        // If connected but neither flag is nonzero, no branch runs and the previous value is
        // returned, initially AP.
        return wifiType;
    }

    /**
     * Returns last known signal strength, or -1 if not connected/sampled
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Sets the signal strength
     */
    public void setSignalStrength(int value) {
        signalStrength = value;
    }

    /**
     * Returns true if camera has GPS recording enabled
     */
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Sets the GPS recording enabled state
     */
    public void setGpsEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }

    /**
     * Sets the profile for the current camera.
     * <p/>
     * <p>Also sends an event notifying the profile has been retrieved, so make sure
     * this only gets called when the device has the most current and correct
     * information.</p>
     */
    public void setProfile(FlyCameraProfile profile) {
        if (profile != null) {
            // The event is posted even when the same profile is set again, so listeners also see
            // refreshes; null posts nothing.
            if (FlyDevice.this.profile != profile) {
                FlyDevice.this.profile = profile;
            }
            EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_PROFILE, FlyDevice.this));
        } else {
            Log.e("FlyDevice", "null profile, ignoring");
        }
    }

    /**
     * Gets the current (or most recently) known camera profile
     */
    public FlyCameraProfile getProfile() {
        return profile;
    }

    /**
     * Sets the station mode SSID
     *
     */
    public void setStationSsid(String station) {
        stationSsid = station;
        // Posted on every call, even when the SSID is unchanged.
        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.STATION_SSID, this));
    }

    /**
     * Sets the latitude the camera reported, as formatted text, or "?" without a fix
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the longitude the camera reported, as formatted text, or "?" without a fix
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the camera's address on its Web API connection, or null while it has none
     */
    public String getIpAddress() {
        return connection != null ? connection.getIpAddress() : null;
    }

    /**
     * Asks the camera over BLE for its device information again (model, serial number, firmware,
     * hardware and BLE firmware versions); the answers arrive through the connection's default
     * listener, which stores them here.
     */
    public void requestDeviceInfo() {
        bleConnection.getBleDevice().read(new UUID[]{
                GattUuids.modelNumberUuid,
                GattUuids.serialNumberUuid,
                GattUuids.firmwareRevisionUuid,
                GattUuids.hardwareRevisionUuid,
                GattUuids.softwareRevisionUuid
        });
    }

    /**
     * Gets the station mode SSID
     */
    public String getStationSsid() {
        return stationSsid;
    }

    /**
     * Returns whether device has completed initialization
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Set the ready status (if device has been processed and we're done initializing it)
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Create a new ready Fly Device with a BLE connection
     */
    public static FlyDevice create(final Context context) {
        FlyDevice device = new FlyDevice(context);
        // Marked ready before the BLE device is attached; FlyBleDevice receives this device in its
        // constructor.
        device.setReady(true);
        device.setBleConnection(new FlyBleDevice(context, device));
        return device;
    }

    /**
     * Load the mode settings for this camera and the saved selections
     */
    private void loadModeSettings(final Context context) {
        try {
            // On an IO or parse failure, modeSettings falls back to an empty array, so no
            // selections load and modeSettingsByName keeps its previous value.
            modeSettings = SettingsParser.loadSettings(context.getApplicationContext());
            modeSettingsByName = SettingsParser.getSettingsByMode();
        } catch (IOException | JSONException e) {
            modeSettings = new SparseArray<>();
            e.printStackTrace();
        }

        for (int i = 0; i < modeSettings.size(); i++) {
            // The loop walks by position; keyAt(i) gives the key stored for that position.
            FlyModeSetting setting = modeSettings.get(modeSettings.keyAt(i));
            if (setting != null) {
                setting.loadSelection(context.getApplicationContext(), getMacAddress());
            }
        }
    }

    /**
     * Gets the settings and options for a mode
     */
    public List<FlyModeSetting> getModeSettings(String modeKey) {
        // Returns null for a mode key with no entry.
        return modeSettingsByName.get(modeKey);
    }

    /**
     * Gets a specific setting and options for a mode
     */
    public FlyModeSetting getModeSetting(final Context context, int index) {
        // index is a SparseArray key, not a position. The saved selection is reloaded on each call
        // for the current MAC.
        FlyModeSetting mode = modeSettings.get(index);
        if (mode != null) {
            mode.loadSelection(context.getApplicationContext(), getMacAddress());
        }
        return mode;
    }

    /**
     * Returns the camera status without bit flags
     */
    public int getStatusCode() {
        // Keeps the low four bits only (0-15), masking off flags such as 0x4000 (recording) and
        // 0x8000 (charging).
        return cameraStatus & 0xf;
    }

    public boolean isRecording() {
        return hasFlag(cameraStatus, 0x4000);
    }

    public boolean isCharging() {
        return hasFlag(cameraStatus, 0x8000);
    }

    private boolean hasFlag(int status, int flag) {
        // The initial -1 has every bit set and would match any flag, so negative values are
        // excluded to report no flags.
        return status >= 0 && (status & flag) == flag;
    }

    /**
     * Compare two devices.
     * <p/>
     * Devices with a Web API connection come first. Otherwise, when neither
     * BLE connection reports support, the device with the stronger BLE
     * signal comes first.
     */

    public int compareDevices(FlyDevice another) {
        // When both devices have a Web API connection, or neither does, both BLE connections must
        // be non-null.
        if (this == another) {
            return 0;
        } else if (this.getConnection() != null && another.getConnection() == null) {
            return -1;
        } else if (another.getConnection() != null && this.getConnection() == null) {
            return 1;
        } else if (!this.getBleConnection().isSupported() && !another.getBleConnection().isSupported()) {
            // The higher RSSI sorts first.
            return this.getBleConnection().getBleDevice().getRssi() > another.getBleConnection().getBleDevice().getRssi() ? -1
                    : (this.getBleConnection().getBleDevice().getRssi() < another.getBleConnection().getBleDevice().getRssi() ? 1 : 0);
        } else {
            return 0;
        }
    }

    public Hashtable<String, Integer> getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(Hashtable<String, Integer> statusMap) {
        this.statusMap = statusMap;
        // wifiStatus 2 means connected; a missing key or any other value marks Wi-Fi as
        // disconnected. A null map throws.
        if (this.statusMap.containsKey("wifiStatus") &&
                this.statusMap.get("wifiStatus") == 2) {
            setWifiConnected(true);
        } else {
            setWifiConnected(false);
        }
    }

    /**
     * Return true if this is a non-C model camera
     */
    public boolean isNonCModel() {
        // A null MAC makes both isNonCModel and isCModelConnected false.
        return getMacAddress() != null && !hasCModelSuffix();
    }

    /**
     * Return true if this is a C model camera
     */
    public boolean isCModelConnected() {
        return getMacAddress() != null && hasCModelSuffix();
    }

    /**
     * Return true if the MAC address has the character c or C eight places before its end
     */
    public boolean hasCModelSuffix() {
        // For a 17-character MAC such as "AA:BB:CC:DD:EE:FF" the offset is 9, the first character
        // of the fourth octet. Strings shorter than eight characters give a negative offset and
        // return false.
        int offset = getMacAddress().length() - 1 - 7;
        if (offset >= 0 && offset < getMacAddress().length()) {
            char suffix = getMacAddress().charAt(offset);
            if (suffix == 'c' || suffix == 'C') {
                return true;
            }
        }

        return false;
    }

    public boolean isFeatureSupported(FlyFeature feature) {
        // Allocated on the first query with every flag at -1. Any entry still -1 triggers a full
        // recompute, so a device whose serial or BLE version is unknown is rechecked on each call.
        if (featureSupport == null) {
            featureSupport = new int[FlyFeature.values().length];
            Arrays.fill(featureSupport, -1);
            updateFeatureSupport();
        } else if (featureSupport[feature.ordinal()] == -1) {
            updateFeatureSupport();
        }
        return featureSupport[feature.ordinal()] == 1;
    }

    /**
     * Reset the feature support flags so they will be recalculated on next use
     */
    public void resetFeatureSupport() {
        // Keeps the array, so the next isFeatureSupported call recomputes every flag.
        if (featureSupport != null) {
            for (int i = 0; i < featureSupport.length; i++) {
                featureSupport[i] = -1;
            }
        }
    }

    /**
     * Updates feature support by looking at the serial number and BLE firmware version
     */
    private void updateFeatureSupport() {
        String serialNumber = getSerialNumber().trim();
        String firmwareBle = getBleFirmwareVersion().trim();

        // Without both values, only non-C models get live view and tuning. Every other flag stays
        // -1 and reads as unsupported, and C models get nothing.
        if (serialNumber.isEmpty() ||
                serialNumber.equalsIgnoreCase("N.A.") ||
                firmwareBle.isEmpty() ||
                firmwareBle.equalsIgnoreCase("N.A.")) {
            // Missing serial number or BLE firmware version so can't go much further
            // with our logic. Any non-C model is treated as supporting the first two.
            if (isNonCModel()) {
                featureSupport[FlyFeature.LIVE_VIEW_WHILE_RECORDING.ordinal()] = 1;
                featureSupport[FlyFeature.CAMERA_TUNING.ordinal()] = 1;
            }
            return;
        }

        // Keeps digits, dots and hyphens; for example, "v1.8.20" becomes "1.8.20".
        firmwareBle = firmwareBle.replaceAll("[^0-9.-]", "");
        // An exact, case-sensitive match on the trimmed serial: these two give type 1, anything
        // else type 2.
        int hardwareType = serialNumber.equals("360FLYBLK") || serialNumber.equals("TF101") ? 1 : 2;
        int requiredType;
        VersionNumber required, actual = new VersionNumber(firmwareBle);

        for (FlyFeature feature : FlyFeature.values()) {
            switch (feature) {
                case LIVE_VIEW_WHILE_RECORDING:
                    required = LIVE_VIEW_VERSION;
                    requiredType = 1;
                    break;

                case CAMERA_TUNING:
                    required = CAMERA_TUNING_VERSION;
                    requiredType = 1;
                    break;

                case VARIABLE_FPS:
                    required = VARIABLE_FPS_VERSION;
                    requiredType = 2;
                    break;

                case PHOTO_SUPPORT:
                    required = PHOTO_SUPPORT_VERSION;
                    requiredType = 2;
                    break;

                case TRIGGERED_RECORD:
                    required = TRIGGERED_RECORD_VERSION;
                    requiredType = 2;
                    break;

                case CHAPTER_RECORD:
                    required = CHAPTER_RECORD_VERSION;
                    requiredType = 2;
                    break;

                case USB_MODE:
                    required = USB_MODE_VERSION;
                    requiredType = 2;
                    break;

                case MR3SETTINGS:
                    required = MR3_SETTINGS_VERSION;
                    requiredType = 2;
                    break;

                default:
                    continue;
            }

            // Example: type 1 with BLE 1.2.2 gets live view and tuning but none of the type-2
            // features. Type 2 gets live view and tuning at any version, and MR3 settings only
            // from 2.6.0.
            int featureIndex = feature.ordinal();

            // Feature version may depend on the serial number (hardware type), as some
            // features are supported by different firmware versions depending on the type
            if (hardwareType > requiredType) {
                // This is a newer hardware type so it can't have missed any features
                featureSupport[featureIndex] = 1;
            } else if (hardwareType < requiredType) {
                // This is an older hardware type so any feature would be too old
                featureSupport[featureIndex] = 0;
            } else if (actual.compareVersion(required) >= 0) {
                featureSupport[featureIndex] = 1;
            } else {
                featureSupport[featureIndex] = 0;
            }
        }
    }

    public FlyDeviceGPSStatus getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(FlyDeviceGPSStatus gpsStatus) {
        this.gpsStatus = gpsStatus;
        // Posted on every call, even if the status is unchanged.
        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.GPS_STATUS, this));
    }


    public enum FlyDeviceStatus {
        READY,
        ON,
        UMS,
        OFF,
        SLEEPING,
        BOOTING,
        RECORDING,
        FWUPDATE,
        UNKNOWN;
    }

    public enum FlyDeviceGPSStatus {
        OFF,
        ON,
        FIXED;
    }

    public FlyCameraTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(FlyCameraTrigger trigger) {
        // A trigger whose type is blank after trimming is stored as null; the event is posted
        // either way.
        this.trigger = (trigger != null && trigger.getType().trim().isEmpty()) ? null : trigger;
        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.TRIGGERED_RECORDING, this));
    }

    /**
     * Wrapper for a setting value
     */
    private class SettingSlot {
        /**
         * Every field starts at -1, the same value the accessors return for an out-of-range index.
         */
        private int value = -1;
        private int defaultValue = -1;
        private int maximum = -1;
        private int step = -1;

        public SettingSlot() {
            value = -1;
            defaultValue = -1;
            maximum = -1;
            step = -1;
        }

        private int getValue() {
            return value;
        }

        private void setValue(int value) {
            this.value = value;
        }

        private int getDefaultValue() {
            return defaultValue;
        }

        private void setDefaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        private int getMaximum() {
            return maximum;
        }

        private void setMaximum(int maximum) {
            this.maximum = maximum;
        }

        private int getStep() {
            return step;
        }

        private void setStep(int step) {
            this.step = step;
        }
    }

}
