// Stand-in for SweetBlue's BleDeviceState (com.idevicesinc.sweetblue, not served here): the link states
// a stand-in BleDevice goes through (connect -> CONNECTING, CONNECTED, INITIALIZED; loss -> DISCONNECTED).
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    INITIALIZED
}
