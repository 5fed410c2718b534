// Stand-in for SweetBlue's BleDeviceConfig (com.idevicesinc.sweetblue, not served here), with the
// fields the app sets: reconnectFilter, and i and h under their mangled names (two options the
// stand-in keeps but does not act on).
package com.idevicesinc.sweetblue;

public class BleDeviceConfig extends BleNodeConfig {
    public BleNodeConfig.ReconnectFilter reconnectFilter = null;
    public boolean i = true;
    public boolean h = false;
}
