/*
 * Parses a device-status JSON object whose top-level keys cam_status, power, battery, storage and
 * gps each hold a nested object. Known child keys fill fields. Unknown keys at either level are
 * skipped, and keys are matched case-insensitively. Numeric fields start at -1, the booleans at
 * false and GPS at OFF, so an untouched default shows that its key never appeared. Fields are not
 * reset between calls, so a second parse on the same instance keeps earlier values for absent
 * keys.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;
import android.util.Log;

import com.syvolin.fly360.FlyDevice.FlyDeviceGPSStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceStatus {
	
	private int camMode = -1;
	private int powerMode = -1;
	/**
	 * The battery level is read with nextInt at 491 and then widened to double, so a fractional
	 * level such as 57.5 would throw NumberFormatException.
	 */
	private double batteryLevel = -1.0;
	private double storageUsage = -1.0;
	
	private boolean umsEnabled = false;
	private boolean cameraError = false;
	
	private int chargeMode = -1;
    private int batteryStatus = -1;
    
    private long storageCapacity = -1;
    private long storageAvailable = -1;
    
    private FlyDeviceGPSStatus gpsStatus = FlyDeviceGPSStatus.OFF;
    
	public void setPowerMode(int powerMode) {
		this.powerMode = powerMode;
	}
	
	public double getStorageUsage() {
		return storageUsage;
	}

	public void setStorageUsage(double storageUsage) {
		this.storageUsage = storageUsage;
	}

	public int getCamMode() {
		return camMode;
	}
	
	public double getBatteryLevel() {
		return batteryLevel;
	}
     
	private void setUmsEnabled(boolean umsEnabled) {
		this.umsEnabled = umsEnabled;
	}
	
	private void setCameraError(boolean cameraError) {
		this.cameraError = cameraError;
	}
	
	private void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	private void setBatteryStatus(int batteryStatus) {
		this.batteryStatus = batteryStatus;
	}
	
	private void setStorageCapacity(long storageCapacity) {
		this.storageCapacity = storageCapacity;
	}
	
	private void setStorageAvailable(long storageAvailable) {
		this.storageAvailable = storageAvailable;
	}
	
	public FlyDeviceGPSStatus getGpsStatus() {
		return gpsStatus;
	}

	private void setGpsStatus(FlyDeviceGPSStatus gpsStatus) {
		this.gpsStatus = gpsStatus;
	}
	
	public void parse(String jsonString) throws IOException {
		
		// The whole raw payload is written to the verbose log on every call.
		Log.v("FlyDeviceStatusParser", "Parsing device status: " + jsonString);
		
		InputStream in = new ByteArrayInputStream(jsonString.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

		try {
			readFrom(reader);
		} finally {
			reader.close();
		}
	}

	private void readFrom(JsonReader reader) throws IOException {
		reader.setLenient(true);

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equalsIgnoreCase("cam_status")) {
				// Each nested section needs a JSON object. Any other token type makes beginObject
				// throw IllegalStateException, which ends the parse.
				reader.beginObject();
				while (reader.hasNext()) {
					String childName = reader.nextName();
					if (childName.equalsIgnoreCase("mode")) {
						// The camera mode goes straight into the field; power mode at 480 goes
						// through its setter.
						camMode = reader.nextInt();
					} else if (childName.equalsIgnoreCase("ums")) {
						setUmsEnabled(reader.nextBoolean());
					} else if (childName.equalsIgnoreCase("error")) {
						setCameraError(reader.nextBoolean());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equalsIgnoreCase("power")) {
				reader.beginObject();
				while (reader.hasNext()) {
					String childName = reader.nextName();
					if (childName.equalsIgnoreCase("mode")) {
						setPowerMode(reader.nextInt());
					} else {
						reader.skipValue();
					} 
				}
				reader.endObject();
			} else if (name.equalsIgnoreCase("battery")) {
				reader.beginObject();
				while (reader.hasNext()) {
					String childName = reader.nextName();
					if (childName.equalsIgnoreCase("level")) {
						batteryLevel = reader.nextInt();
					} else if (childName.equalsIgnoreCase("charge_mode")) {
						setChargeMode(reader.nextInt());
					} else if (childName.equalsIgnoreCase("status")) {
						setBatteryStatus(reader.nextInt());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equalsIgnoreCase("storage")) {
				reader.beginObject();
				while (reader.hasNext()) {
					String childName = reader.nextName();
					if (childName.equalsIgnoreCase("usage")) {
						// Usage is read as a double, but capacity and available are read as whole
						// longs.
						setStorageUsage(reader.nextDouble());
					} else if (childName.equalsIgnoreCase("capacity")) {
						setStorageCapacity(reader.nextLong());
					} else if (childName.equalsIgnoreCase("available")) {
						setStorageAvailable(reader.nextLong());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equalsIgnoreCase("gps")) {
				reader.beginObject();
				while (reader.hasNext()) {
					String childName = reader.nextName();
					if (childName.equalsIgnoreCase("status")) {
						// The status is an index into FlyDeviceGPSStatus.values(), so reordering
						// the enum changes the mapping. An out-of-range index keeps the previous
						// status.
						int gpsIndex = reader.nextInt();
						if (gpsIndex >= 0 && gpsIndex < FlyDeviceGPSStatus.values().length) {
							setGpsStatus(FlyDeviceGPSStatus.values()[gpsIndex]);
						}
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
    	  
}
