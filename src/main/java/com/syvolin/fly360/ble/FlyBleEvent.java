/*
 * Carries one Bluetooth state change, set at construction and read through getType.
 */
package com.syvolin.fly360.ble;

public class FlyBleEvent {

	public static enum Type {
		BLE_TURNING_ON, BLE_TURNED_ON, BLE_TURNED_OFF
	};

	private Type type;

	public FlyBleEvent(Type t) {
		this.type = t;
	}

	public Type getType() {
		return this.type;
	}

}
