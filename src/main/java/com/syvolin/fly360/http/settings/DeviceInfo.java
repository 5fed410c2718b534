/*
 * Parses a device-info JSON object into seven string fields. Keys are matched case-insensitively
 * and unknown keys are skipped. Fields whose keys are absent keep their empty-string defaults, or
 * the values from an earlier parse if the same instance is reused.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceInfo {

	private String model            = "";
	private String macAddress       = "";
	private String serial           = "";
	private String softwareVersion  = "";
	private String bleVersion       = "";
	private String hardwareVersion  = "";
	private String name             = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public String getBleVersion() {
		return bleVersion;
	}
	public void setBleVersion(String bleVersion) {
		this.bleVersion = bleVersion;
	}
	public String getSoftwareVersion() {
		return softwareVersion;
	}
	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}

	public void parse(String jsonString) throws IOException {

		InputStream in = new ByteArrayInputStream(jsonString.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			readFrom(reader);
		} finally {
			reader.close();
		}
	}

	private void readFrom(JsonReader reader) throws IOException {
		// Lenient mode lets JsonReader accept slightly malformed JSON from the device instead of
		// throwing.
		reader.setLenient(true);

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Each known key is read with nextString, so a nested object or array under one of
			// these keys throws rather than being skipped.
			if (name.equalsIgnoreCase("model_no")) {
				setModel(reader.nextString());
			} else if (name.equalsIgnoreCase("hw_version")) {
				setHardwareVersion(reader.nextString());
			} else if (name.equalsIgnoreCase("ble_version")) {
				setBleVersion(reader.nextString());
			} else if (name.equalsIgnoreCase("sw_version")) {
				setSoftwareVersion(reader.nextString());
			} else if (name.equalsIgnoreCase("serial_no")) {
				setSerial(reader.nextString());
			} else if (name.equalsIgnoreCase("MAC_address") || name.equalsIgnoreCase("mac_addr")) {
				// only the last 11 characters of the address are kept
				String mac = reader.nextString();
				// For example, "AA:BB:CC:DD:EE:FF" (17 characters) keeps "CC:DD:EE:FF". A value
				// shorter than 11 characters makes substring throw
				// StringIndexOutOfBoundsException.
				setMacAddress(mac.substring(mac.length() - 11));
			} else if (name.equalsIgnoreCase("name")) {
				setName(reader.nextString());
			} else {
				reader.skipValue();
			}

		}
		reader.endObject();

	}

}
