/*
 * Wraps a FlyDevice as a camera connection with BleDevice.NULL as its device, reported as
 * supported.
 */
package com.syvolin.fly360.ble;

import android.content.Context;

import com.syvolin.fly360.FlyDevice;
import com.idevicesinc.sweetblue.BleDevice;

/**
 * Wrapper class around Fly360 BLE camera Devices
 */
public class FlyBleDevice extends BleCameraConnection {

	public FlyBleDevice(Context context, FlyDevice device) {
		super(context, BleDevice.NULL, device);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean connect() {
		// Never connects; always returns false.
		return false;
	}

}
