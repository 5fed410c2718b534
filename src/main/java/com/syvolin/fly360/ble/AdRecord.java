/*
 * Decodes one BLE advertisement packet into camera status fields. The constructor walks the
 * packet's length-type-data structures. A manufacturer-specific structure (type 0xFF, read as -1)
 * goes through the read helpers, which take values from fixed offsets in its payload, and a
 * service UUID structure goes through formatUuid. The results are kept in fields and in the
 * properties table for the getters.
 */
package com.syvolin.fly360.ble;

import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * AdRecord Structure
 */
public class AdRecord {
    
    private int recordLength;
    private int wifiState;
    private int deviceType;
    private int batteryLevel;
    private int signalStrength;
    /**
     * Holds bytes 7 to 13 from parseWifiStatus; empty when no manufacturer structure was decoded.
     */
    private Hashtable<String, Integer> properties;
    private boolean wifiReady;
    private int storageSpace;
    private int totalSpace;

	private String uuid = null;
	private String address = null;

	public boolean isWifiReady() {
        return wifiReady;
    }

    public void setWifiReady(boolean wifiReady) {
        this.wifiReady = wifiReady;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Hashtable<String, Integer> getProperties() {
        return properties;
    }

    /**
     * Returns the bytes 5 and 6 value stored by setSignalStrength.
     */
    public int getCameraStatus() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * Storage in use, as a percentage of the total (byte 14 of the Fly data).
     */
    public int getStorageSpace() {
        return storageSpace;
    }

    /**
     * Total storage of the camera (byte 15 of the Fly data).
     */
    public int getTotalSpace() {
        return totalSpace;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getWifiState() {
        return wifiState;
    }

    public void setWifiState(int wifiState) {
        this.wifiState = wifiState;
    }

    /**
	 * Decodes a Fly360 AD packet.
	 * 
	 * @param scanData
	 *            advertisement packet data
	 */
	public AdRecord(byte[] scanData) {
        properties = new Hashtable<String, Integer>();

		int index = 0;
		while (index < scanData.length) {
			// The length counts the type byte plus the data; a zero length ends parsing.
			int length = scanData[index++];
			if (length == 0)
				break;

			int type = scanData[index];
			if (type == 0)
				break;

			// E.g. a length of 3 read at index 0 puts the type at 1 and the data in bytes 2 and 3.
			byte[] data = Arrays.copyOfRange(scanData, index + 1, index + length);

			// One try covers all these steps, so an exception leaves the later fields at their
			// defaults, e.g. when readSignalStrength gets a payload under seven bytes.
			if (type == -1) {
			    try {
			        this.address = formatAddress(data);
			        this.setWifiState(readWifiState(data));
			        this.setDeviceType(readDeviceType(data));
			        this.setBatteryLevel(readBatteryLevel(data));
			        this.setSignalStrength(readSignalStrength(data));
			        this.parseWifiStatus(data);
			        this.setRecordLength(data.length);
			        // Masking maps the signed byte to 0..255.
			        this.storageSpace = readByteAt(data, 14) & 0xFF;
			        this.totalSpace = readByteAt(data, 15) & 0xFF;
                } catch (Exception e) {
                    Log.d("AdRecord", "Exception while parsing Ad record");
                }
			} else if (type == 2 || type == 6) {
				// Types 2 and 6 list service UUIDs; if several such structures appear, the last
				// one wins. Data {0xc3, 0xfe} becomes "fec3".
				uuid = formatUuid(data);
			}

			// Index already sits past the length byte, and length covers the type byte, so this
			// lands on the next length byte.
			index += length;
		}
	}

	/**
	 * Gets the service UUID from the advertisement.
	 * 
	 * @return UUID as string
	 */
	public String getUuid() {
		return uuid;
	}

	public String getMacAddress() {
		return address;
	}

	/**
	 * Converts UUID from little endian to a string.
	 * 
	 * @param uuid
	 *            UUID in little endian format
	 * @return UUID as a standard formatted string
	 */
	public static String formatUuid(byte[] uuid) {
		StringBuilder builder = new StringBuilder();
		// Walks the bytes from last to first to undo little-endian order; for 16 bytes, the dashes
		// after indexes 12, 10, 8 and 6 give the 8-4-4-4-12 layout.
		for (int i = uuid.length - 1; i >= 0; --i) {
			builder.append(String.format("%02x", uuid[i]));
			if (i == (uuid.length - 4) || i == (uuid.length - 6) || i == (uuid.length - 8) || i == (uuid.length - 10))
				builder.append("-");
		}

		return builder.toString();
	}

	public static String formatAddress(byte[] address) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < address.length; ++i) {
		    // Keeps only the last four bytes, as upper-case hex with colons; the final colon is
		    // trimmed below.
		    if ( i >= (address.length - 4)) {
		        builder.append(String.format("%02X:", address[i]));
		    }
		    
		}

		
		String addr = builder.toString();
		return addr.substring(0, addr.length() - 1);
	}
    
    public int readWifiState(byte[] data) {
        return readByteAt(data, 2);
    }
    public int readDeviceType(byte[] data) {
        return readByteAt(data, 3);
    }
    public int readBatteryLevel(byte[] data) {
        return readByteAt(data, 4);
    }
    public static int readSignalStrength(byte[] data) {
        // Little-endian: 0x34 then 0x12 give 0x1234, which is 4660.
        return (int)((data[5] & 0xFF) + ((int)(data[6] & 0xFF) << 8));
    }
    
    /**
     * Returns the signed byte at ix, or 0 when ix is out of range, so fields beyond a short
     * payload read as zero.
     */
    public int readByteAt(byte[] data, int ix) {
        int i = 0;
        try {
            for (byte b : data) {
                if (i == ix) {
                    return (int) b;
                }
                i++;
            }
        } catch(Exception e) {
            Log.w("AdRecord", "Out of bounds exception for older BLE devices");
        }
        return 0;
    }
    
    public void parseWifiStatus(byte[] data) {
        getProperties().put("wifiStatus", readByteAt(data, 7));
        // Ready only when byte 7 is 2; a missing byte reads as 0, which gives false.
        if (readByteAt(data, 7) == 0x02) {
            setWifiReady(true);
        }else {
            setWifiReady(false);
        }
        getProperties().put("ap", readByteAt(data, 8));
        
        getProperties().put("station", readByteAt(data, 9));
        
        getProperties().put("stationConnection", readByteAt(data, 10));
        
        getProperties().put("wifiError", readByteAt(data, 11));
        getProperties().put("apError", readByteAt(data, 12));
        getProperties().put("stationError", readByteAt(data, 13));
    }
}
