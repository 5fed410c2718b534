// Stand-in for SweetBlue's BleDeviceConfig (com.idevicesinc.sweetblue, not served here), with the
// fields the app sets under their mangled names: an (reconnect filter), i and h (two options the
// stand-in keeps but does not act on).
package com.idevicesinc.sweetblue;

public class BleDeviceConfig extends BleNodeConfig {
    public BleNodeConfig.ReconnectFilter an = null;
    public boolean i = true;
    public boolean h = false;
}
