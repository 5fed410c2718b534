// Stand-in for SweetBlue's BleManagerState (com.idevicesinc.sweetblue, not served here): the states of
// the phone's Bluetooth adapter as the stand-in BleManager reports them.
package com.idevicesinc.sweetblue;

public enum BleManagerState {
    OFF,
    TURNING_ON,
    ON,
    TURNING_OFF,
    SCANNING
}
