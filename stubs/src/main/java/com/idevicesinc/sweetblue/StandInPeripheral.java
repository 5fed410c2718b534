// Not part of SweetBlue: the hook through which the SweetBlue stand-in finds peripherals. A stand-in
// camera implements it and is listed in META-INF/services/com.idevicesinc.sweetblue.StandInPeripheral
// (java.util.ServiceLoader, public no-argument constructor). None is listed in this module; the
// camera stand-in (stubs/camera, CameraBle) lists the camera's Bluetooth LE side.
package com.idevicesinc.sweetblue;

import java.util.UUID;

public interface StandInPeripheral {

    /** The MAC address the peripheral advertises from; the manager keeps one BleDevice per MAC. */
    String macAddress();

    /** The advertised name. */
    String name();

    /** Signal strength in dBm as a scan would see it. */
    int rssi();

    /** The raw advert bytes (length-type-data structures), read anew at each advert. */
    byte[] scanRecord();

    /** Accepts a connection; notifications and link loss go through the given link. */
    boolean connect(Link link);

    /** Drops the connection (asked by the phone). */
    void disconnect();

    /** Bonds with the phone; true when bonded (also when it already was). */
    boolean bond();

    /** Reads a characteristic; null means the read failed. */
    byte[] read(UUID characteristic);

    /** Writes a characteristic; false means the write failed. */
    boolean write(UUID characteristic, byte[] data);

    /** Enables or disables notifications of a characteristic; false means it failed. */
    boolean setNotify(UUID characteristic, boolean enabled);

    /** The phone side of a connection, handed to the peripheral on connect. */
    interface Link {

        /** A notification of a characteristic whose notifications are enabled. */
        void notify(UUID characteristic, byte[] data);

        /** The link was lost (peripheral off, out of range). */
        void lost();
    }
}
