package com.syvolin.fly360;

/**
 * Posted on the default EventBus by FlyDevice and carries that live instance, so subscribers read
 * current state from the device itself.
 */
public class FlyDeviceEvent {
    private Type type;
    private FlyDevice device;

    /**
     * Defines all the type of events that can occur for a change of state
     */
    public enum Type {
        /**
         * Device status update
         */
        CAMERA_STATUS,

        /**
         * Storage status update
         */
        CAMERA_STORAGE_STATUS,

        /**
         * Wifi status update
         */
        CAMERA_WIFI_STATUS,

        /**
         * Battery status update
         */
        CAMERA_BATTERY_STATUS,

        /**
         * Profile change or refresh
         */
        CAMERA_PROFILE,

        /**
         * BLE Connected and Initialized
         */
        BLE_CONNECTED_AND_INITIALIZED,

        /**
         * BLE Disconnected from Camera
         */
        BLE_DISCONNECTED,

        /**
         * BLE device detected
         */
        BLE_DEVICE_FOUND,

        /**
         * When camera found during initial setup
         */
        CAMERA_FOUND_DURING_INITIAL_SETUP,

        /**
         * Camera has been seen
         */
        CAMERA_SEEN,

        /**
         * Camera is no longer seen
         */
        CAMERA_UNSEEN,

        /**
         * GPS status update
         */
        GPS_STATUS,

        /**
         * SSID for camera (if we detect one)
         */
        STATION_SSID,

        /**
         * Device has been launched in station mode
         */
        STATION_ESTABLISHED,

        /**
         * Device has started or stopped triggered recording
         */
        TRIGGERED_RECORDING;
    }

    /**
     * Initializes a new device status event
     *
     * @param type   Type of event
     * @param device Device that generated the event
     */
    public FlyDeviceEvent(Type type, FlyDevice device) {
        // Neither argument is checked; toString needs a non-null device.
        this.type = type;
        this.device = device;
    }

    /**
     * Returns the type of this event.
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the device associated with this event.
     */
    public FlyDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        // The leading "" forces string concatenation, so a null type prints "null".
        return "" + type + ", " + getDevice().getName();
    }
}
