/*
 * Holds the GATT service and characteristic UUIDs the app uses and maps their lowercase string
 * forms to readable names. The static block fills the map once, when the class loads. Its keys are
 * UUID.toString values, which are lowercase, plus literal service keys and the short advertised
 * key "fec3", which matches the string AdRecord.formatUuid builds from a two-byte UUID.
 * nameForUuid lowercases its input before the lookup and falls back to the input itself, so it can
 * label any UUID string for display.
 */
package com.syvolin.fly360.ble;

import java.util.HashMap;
import java.util.UUID;

public class GattUuids {

	// Fly360 Service UUIDs
	public static final UUID cameraNameUuid = UUID.fromString("36d25033-5cbc-5ee5-b688-b90fda0300d6");
	/**
	 * The camera characteristics share one form and differ only in the last two hex digits of the
	 * first group.
	 */
	public static final UUID cameraStatusUuid = UUID.fromString("36d25034-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID wifiStatusUuid = UUID.fromString("36d25035-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID recordingTimeUuid = UUID.fromString("36d25036-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID storageUsageUuid = UUID.fromString("36d25037-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID controlPointUuid = UUID.fromString("36d25038-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID passwordUuid = UUID.fromString("36d25039-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID streamDataUuid = UUID.fromString("36d2503a-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID stationSsidUuid = UUID.fromString("36d2503c-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID streamModeUuid = UUID.fromString("36d2503b-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID profileUuid = UUID.fromString("36d2503d-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID gpsUuid = UUID.fromString("36d2503e-5cbc-5ee5-b688-b90fda0300d6");
	/**
	 * The two reserved entries get no name, so nameForUuid returns them unchanged.
	 */
	public static final UUID reservedUuid15 = UUID.fromString("36d2503f-5cbc-5ee5-b688-b90fda0300d6");
	public static final UUID reservedUuid16 = UUID.fromString("36d25040-5cbc-5ee5-b688-b90fda0300d6");

	// Battery Service UUIDs
	public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	// DevInfo Service UUIDs
	public static final UUID modelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	/**
	 * These are standard characteristic UUIDs in the 0000xxxx-0000-1000-8000-00805f9b34fb form,
	 * like batteryLevelUuid above.
	 */
	public static final UUID serialNumberUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public static final UUID firmwareRevisionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID hardwareRevisionUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public static final UUID softwareRevisionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public static final UUID manufacturerUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

	// Generic UUIDs
	public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Wifi UUID
	public static final UUID wifiUuid = UUID.fromString("f000aa54-0451-4000-b000-000000000000");

	/**
	 * Keys must be lowercase, since nameForUuid lowercases its input before the lookup; an
	 * upper-case key could never match.
	 */
	private static HashMap<String, String> uuidNames;

	static {
		// Filled once when the class loads and only read afterwards.
		uuidNames = new HashMap<String, String>();

		// AD uuids
		uuidNames.put("fec3", "FlyAdService");

		// Services
		uuidNames.put("0000fec3-0000-1000-8000-00805f9b34fb", "FlyService");
		// Service keys are written as lowercase literals so they match the lowercased lookup.
		uuidNames.put("0000180f-0000-1000-8000-00805f9b34fb", "BatteryService");
		uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "InfoService");
		uuidNames.put("f000aa50-0451-4000-b000-000000000000", "StationService");

		// Fly Service Chars
		uuidNames.put(GattUuids.cameraNameUuid.toString(), "CameraName");
		// UUID.toString gives lowercase hex, so these keys match without extra conversion.
		uuidNames.put(GattUuids.cameraStatusUuid.toString(), "CameraStatus");
		uuidNames.put(GattUuids.wifiStatusUuid.toString(), "WifiStatus");
		uuidNames.put(GattUuids.recordingTimeUuid.toString(), "RecordingTime");
		uuidNames.put(GattUuids.storageUsageUuid.toString(), "StorageUsage");
		uuidNames.put(GattUuids.controlPointUuid.toString(), "ControlPoint");
		uuidNames.put(GattUuids.passwordUuid.toString(), "Password");
		uuidNames.put(GattUuids.streamDataUuid.toString(), "StreamData");
		uuidNames.put(GattUuids.streamModeUuid.toString(), "StreamMode");
		uuidNames.put(GattUuids.stationSsidUuid.toString(), "StationSsid");
		uuidNames.put(GattUuids.profileUuid.toString().toLowerCase(), "Profile");
		uuidNames.put(GattUuids.gpsUuid.toString(), "Gps");

		// Battery Service Chars
		uuidNames.put(GattUuids.batteryLevelUuid.toString(), "BatteryLevel");

		// DevInfo Service Chars
		uuidNames.put(GattUuids.modelNumberUuid.toString(), "ModelNumber");
		uuidNames.put(GattUuids.serialNumberUuid.toString(), "SerialNumber");
		uuidNames.put(GattUuids.firmwareRevisionUuid.toString(), "FirmwareRevision");
		uuidNames.put(GattUuids.hardwareRevisionUuid.toString(), "HardwareRevision");
		uuidNames.put(GattUuids.softwareRevisionUuid.toString(), "SoftwareRevision");
		uuidNames.put(GattUuids.manufacturerUuid.toString(), "Manufacturer");

		// Generic UUIDs
		uuidNames.put(GattUuids.clientConfigUuid.toString(), "ClientCharacterisiticConfig");

		// Wifi UUID
		uuidNames.put(GattUuids.wifiUuid.toString(), "Wifi");
	}

	/**
	 * Returns the readable name for the given UUID, or the UUID itself if it is unknown.
	 */
	public static String nameForUuid(String uuid) {
		// uuid must be non-null. Lowercasing lets both "FEC3" and "fec3" resolve to FlyAdService.
		String name = uuidNames.get(uuid.toLowerCase());
		if (name != null)
			return name;

		// An unknown UUID comes back exactly as passed, with its case kept, e.g. "ABCD" returns
		// "ABCD".
		return uuid;
	}
}
