/*
 * Manages one camera's BLE link through a SweetBlue BleDevice. connect() stops scanning and
 * connects with automatic retries turned off. Once the link is initialized it attaches the shared
 * read/write listener, reads the info, status and battery characteristics, enables notifications
 * and starts a chain of control-point queries in which each response sends the next request. The
 * listener decodes every read or notification into the FlyDevice and posts both the result and the
 * raw event on the EventBus. The other methods send commands: single control-point writes for
 * recording and photos, and writeStreamed for commands whose payload goes out in numbered chunks.
 */
package com.syvolin.fly360.ble;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.model.FlyCameraTrigger;
import com.syvolin.fly360.utils.FormatUtils;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceConfig;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleNodeConfig;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class BleCameraConnection {
    private BleDevice bleDevice;
    private FlyDevice flyDevice;
    /**
     * Set true only when the battery read issued after INITIALIZED completes, and set false again
     * on DISCONNECTED; isConnected() reports only this flag.
     */
    private boolean connectedAndInitialized = false;
    /**
     * Set only after bleDevice.connect() has been called, and cleared by the same two events that
     * change connectedAndInitialized.
     */
    private boolean connecting = false;
    /**
     * Holds the application context taken from the constructor argument rather than the argument
     * itself, and passes it to the app cache and to FlyBleDevice.
     */
    private Context appContext = null;

    /**
     * Default {@link BleDevice.ReadWriteListener}.
     */
    private BleDevice.ReadWriteListener readWriteListener = new BleDevice.ReadWriteListener() {

        @Override
        public void onEvent(ReadWriteEvent e) {
            // Attached in connect() once the link is INITIALIZED; each event, whether it failed or
            // succeeded, ends with the raw event posted on the EventBus at the bottom.
            Log.d("FlyBleDevice", "defaultReadWriteListener, onEvent [" + GattUuids.nameForUuid(e.uuid().toString()) + "], e=" + e);
            // A failed event only gets logged here, and the FlyDevice is left unchanged.
            if (e.wasSuccess() == false) {
                Log.e("FlyBleDevice", "readWriteListner, received event with failed status, e=" + e);
            } else if (e.isRead() || e.isNotification()) {
                byte[] data = e.data();
                switch (e.uuid().toString()) {
                    case "00002a19-0000-1000-8000-00805f9b34fb":
                        // The single byte returned by data_byte() is stored as the battery level,
                        // widened to a double.
                        double batteryLevel = e.data_byte();
                        flyDevice.setBatteryLevel(batteryLevel);
                        break;
                    //-- device info items, kept in the FlyDevice slots that DeviceInfoRequest fills
                    // and the about screen reads: the model under serialNumber, the serial under
                    // firmwareVersion, the firmware under hardwareVersion, the hardware under
                    // boardRevision
                    case "00002a24-0000-1000-8000-00805f9b34fb":
                        //-- model number
                        flyDevice.setSerialNumber(e.data_utf8().split(System.getProperty("line.separator"))[0]);
                        break;
                    case "00002a25-0000-1000-8000-00805f9b34fb":
                        //-- serial number
                        flyDevice.setFirmwareVersion(e.data_utf8().split(System.getProperty("line.separator"))[0]);
                        break;
                    case "00002a26-0000-1000-8000-00805f9b34fb":
                        //-- firmware revision
                        flyDevice.setHardwareVersion(e.data_utf8().split(System.getProperty("line.separator"))[0]);
                        break;
                    case "00002a27-0000-1000-8000-00805f9b34fb":
                        //-- hardware revision
                        flyDevice.setBoardRevision(e.data_utf8().split(System.getProperty("line.separator"))[0]);
                        break;
                    case "00002a28-0000-1000-8000-00805f9b34fb":
                        //-- software revision
                        flyDevice.setBleFirmwareVersion(e.data_utf8().split(System.getProperty("line.separator"))[0]);
                        break;
                    case "36d25034-5cbc-5ee5-b688-b90fda0300d6":
                        //-- camera status
                        int cameraStatus = ((int) data[0] & 0xFF) | (((int) data[1] & 0xFF) << 8);
                        flyDevice.setCameraStatus(cameraStatus);
                        // Checked after the new status is stored: in station mode, a status code
                        // of 0 starts discovery through the app cache.
                        if (flyDevice.isStationMode() && flyDevice.getStatusCode() == 0) {
                            FlyApplication.getCache(appContext).startDiscovery();
                        }

                        break;
                    case "36d25037-5cbc-5ee5-b688-b90fda0300d6":
                        //-- gps
                        NumberFormat f = FormatUtils.getNumberFormat();

                        // A null array, or any length other than exactly 8, leaves the stored
                        // position unchanged.
                        if (data == null || data.length != 8) break;

                        float lat;
                        float lng;

                        // Bytes 0-3 hold the latitude and bytes 4-7 the longitude, each a
                        // little-endian signed 32-bit integer divided by 100000. For example, 40
                        // 4B 4C 00 is 5000000, which gives 50.0.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, 4);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        lat = byteBuffer.getInt() / 100000f;

                        // wrap(data, 4, 4) sets the position to 4, so getInt reads bytes 4-7 and
                        // not bytes 0-3.
                        byteBuffer = ByteBuffer.wrap(data, 4, 4);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        lng = byteBuffer.getInt() / 100000f;


                        // When both values are exactly zero, "?" is shown for each instead of a
                        // coordinate of 0,0.
                        if (lng == 0f && lat == 0f) {
                            flyDevice.setLatitude("?");
                            flyDevice.setLongitude("?");
                        } else {
                            flyDevice.setLatitude(f.format(lat));
                            flyDevice.setLongitude(f.format(lng));
                        }

                        break;
                    case "36d25035-5cbc-5ee5-b688-b90fda0300d6":

                        // At least 7 bytes are required because bytes 0-2 and 4-6 are read below.
                        if (data == null || data.length < 7) {
                            Log.e("FlyBleDevice", "Wrong data received : FLY_WIFI_STATUS_CHAR");
                            break;
                        }

                        Hashtable<String, Integer> st = flyDevice.getStatusMap();
                        boolean wifiConnected = false;

                        // Only the low two bits of byte 0 decide the connected state, while the
                        // map keeps the whole byte. For example, 0x06 gives wifiStatus 2
                        // (connected) and stores 6 under "wifiStatus".
                        int wifiStatus = (int) data[0] & 0x03;
                        int ssid = (int) data[0] & 0xFF;
                        st.put("wifiStatus", ssid);
                        ssid = (int) data[1] & 0xFF;
                        st.put("ap", ssid);
                        ssid = (int) data[2] & 0xFF;
                        Integer lastStationSsid = st.get("station");
                        st.put("station", ssid);
                        // Bytes 4-6 are masked to the range 0-255 before they are stored, so the
                        // map always holds unsigned values.
                        ssid = (int) data[4];
                        st.put("wifiError", ssid & 0xFF);
                        ssid = (int) data[5];
                        st.put("apError", ssid & 0xFF);
                        ssid = (int) data[6];
                        st.put("stationError", ssid & 0xFF);


                        wifiConnected = flyDevice.isWifiConnected();

                        // The flag is written only when it changes; the CAMERA_WIFI_STATUS event
                        // below is posted on every wifi status update either way.
                        if (wifiStatus == 2) {
                            if (!wifiConnected) {
                                flyDevice.setWifiConnected(true);

                            }
                        } else {
                            if (wifiConnected) flyDevice.setWifiConnected(false);
                        }
                        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.CAMERA_WIFI_STATUS, flyDevice));
                        break;
                    case "36d2503a-5cbc-5ee5-b688-b90fda0300d6":
                        //-- stream mode
                        Log.d("FlyBleDevice", "stream data received");
                        // The raw bytes are passed on unparsed in a StreamDataEvent for
                        // subscribers to decode.
                        EventBus.getDefault().post(new StreamDataEvent(data));
                        break;
                    case "36d2503e-5cbc-5ee5-b688-b90fda0300d6":
                        //-- gps status
                        byte gpsStatus = data[0];
                        Log.d("FlyBleDevice", "GPSStatus: " + gpsStatus);
                        switch (gpsStatus) {
                            case 0:
                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                                break;
                            case 1:
                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.ON);
                                break;
                            case 2:
                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.FIXED);
                                break;
                            default:
                                flyDevice.setGpsStatus(FlyDevice.FlyDeviceGPSStatus.OFF);
                        }
                        break;
                    case "36d2503c-5cbc-5ee5-b688-b90fda0300d6":
                        //-- station SSID
                        String stationSsid = e.data_utf8();
                        Log.d("FlyBleDevice", "station ssid=" + stationSsid);
                        flyDevice.setStationSsid(stationSsid);
                        break;
                    case "36d2503d-5cbc-5ee5-b688-b90fda0300d6":
                        //-- current profile
                        String strProfile = e.data_utf8();
                        Log.d("FlyBleDevice", "read profile=" + strProfile);
                        // The text is turned into a profile by FlyCameraProfile.fromValue, the
                        // same path that writeStreamed uses after a successful profile write.
                        FlyCameraProfile currentProfile = FlyCameraProfile.fromValue(strProfile);
                        flyDevice.setProfile(currentProfile);
                        break;
                    case "36d2503f-5cbc-5ee5-b688-b90fda0300d6":

                        //-- current photo profile
                        byte currentPhotoProfile = data[0];
                        flyDevice.setProfileIndex(currentPhotoProfile);

                        break;
                }
            } else if (e.wasSuccess() && e.isWrite()) {
                switch (e.uuid().toString()) {

                    case "36d2503e-5cbc-5ee5-b688-b90fda0300d6":

                        e.data_short(true);
                        break;
                    default:

                }
            }
            // Reached for every event, including failures and writes, so that EventBus subscribers
            // see each raw ReadWriteEvent after the FlyDevice has been updated.
            EventBus.getDefault().post(e);
        }
    };

    public BleCameraConnection(Context context, BleDevice bleDevice, FlyDevice flyDevice) {
        Log.e("FlyBleDevice", "bleDevice:" + bleDevice + " flyDevice:" + flyDevice);
        appContext = context.getApplicationContext();
        this.bleDevice = bleDevice;
        this.flyDevice = flyDevice;
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * Returns the underlying {@link BleDevice} object.
     */
    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public boolean startStreaming() {

        // In station mode on API level 24 (N) or later, the app cache is asked to bind the
        // FlyDevice connection's network, and this happens before the BLE link is dropped.
        if (flyDevice != null && flyDevice.isStationMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FlyApplication.getCache(appContext).bindNetwork(flyDevice.getConnection().getNetwork());
        }

        // Drops the BLE link and gives the FlyDevice a new FlyBleDevice connection in place of
        // this one; the result is true in every case.
        bleDevice.disconnect();
        flyDevice.setBleConnection(new FlyBleDevice(appContext, flyDevice));
        return true;
    }

    /**
     * Returns false with no side effects when the manager is not ON or the device is not
     * connectable. Otherwise it starts the connection and returns true before the link is up;
     * progress is then reported only through EventBus events.
     */
    public boolean connect() {
        boolean canConnect = false;

        //-- first check if BLE itself is ON
        if (!bleDevice.getManager().is(BleManagerState.ON)) {
            Log.w("FlyBleDevice", "BLE is not ON, cannot connect");
        } else if (bleDevice.isConnectable() == false) {
            Log.d("FlyBleDevice", "connect, isConnectable=false, returning");
        } else {


            //-- first stop scanning
            Log.d("FlyBleDevice", "stop scanning before connecting");
            bleDevice.getManager().stopScan();
            //-- configure connection
            BleDeviceConfig config = new BleDeviceConfig();

            // Every reconnect event is answered with stopRetrying, so a lost or failed link is
            // never reconnected on its own, and a new connect() call is needed.
            config.reconnectFilter = new BleNodeConfig.ReconnectFilter() {

                @Override
                public Please onEvent(ReconnectEvent e) {

                    Log.d("FlyBleDevice", "reconnectFilter, onEvent, e=" + e);
                    return Please.stopRetrying();
                }
            };

            config.i = false;
            config.h = true;

            // The config is applied before connect() so that it covers this attempt.
            bleDevice.setConfig(config);
            bleDevice.connect(new BleDevice.StateListener() {

                @Override
                public void onEvent(BleDevice.StateListener.StateEvent e) {

                    Log.d("FlyBleDevice", "BleDevice connect event, " + e);
                    // On INITIALIZED the steps run in this order: attach the default listener,
                    // queue the reads, read the battery with its own listener, enable
                    // notifications, and then start the control-point chain.
                    if (e.didEnter(BleDeviceState.INITIALIZED)) {
                        Log.d("FlyBleDevice", "BLE initialized");

                        //-- attach a default read/write listener
                        bleDevice.setListener_ReadWrite(readWriteListener);

                        //-- read the initial values
                        UUID[] characteristicsToRead = new UUID[]{
                                GattUuids.modelNumberUuid,
                                GattUuids.serialNumberUuid,
                                GattUuids.firmwareRevisionUuid,
                                GattUuids.hardwareRevisionUuid,
                                GattUuids.softwareRevisionUuid,
                                GattUuids.storageUsageUuid,
                                GattUuids.cameraStatusUuid,
                                GattUuids.wifiStatusUuid,
                                GattUuids.gpsUuid,
                                GattUuids.reservedUuid15,
                                GattUuids.profileUuid,
                                GattUuids.stationSsidUuid
                        };
                        // These reads carry no listener of their own, so their results go to the
                        // default listener attached just above, which decodes them into the
                        // FlyDevice.
                        bleDevice.read(characteristicsToRead);
                        Log.d("FlyBleDevice", "read battery");

                        //-- read battery last so that once it returns, we initialize state
                        bleDevice.read(GattUuids.batteryLevelUuid, new BleDevice.ReadWriteListener() {

                            @Override
                            public void onEvent(ReadWriteEvent e) {
                                Log.d("FlyBleDevice", "[" + BleCameraConnection.this + "] read battery response, setting mConnectedAndInitialized=true");
                                // The listener does not check e.wasSuccess(), so any completion of
                                // this read marks the link as connected and initialized and ends
                                // the connecting phase.
                                connectedAndInitialized = true;
                                connecting = false;
                                EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.BLE_CONNECTED_AND_INITIALIZED, flyDevice));

                                if (flyDevice != null && flyDevice.isStationMode()) {
                                    // In station mode, the device's native BLE name is recorded as
                                    // the home camera name.
                                    FlyApplication.getCache(appContext).setHomeCameraName(bleDevice.getName_native());
                                }

                            }
                        });
                        //-- enable notifications/indications
                        characteristicsToRead = new UUID[]{
                                GattUuids.wifiStatusUuid,
                                GattUuids.storageUsageUuid,
                                GattUuids.batteryLevelUuid,
                                GattUuids.cameraStatusUuid,
                                GattUuids.streamModeUuid,
                                GattUuids.streamDataUuid,
                                GattUuids.gpsUuid
                        };

                        // Reuses the array variable for the notification list; later notifications
                        // from these characteristics are handled by the default listener.
                        bleDevice.enableNotify(characteristicsToRead);

                        //-- query wifi frequency, then chapter duration and trigger settings
                        writeControlPoint((short) 8459);
                    } else if (e.didEnter(BleDeviceState.DISCONNECTED)) {


                        Log.d("FlyBleDevice", "[" + BleCameraConnection.this + "] DISCONECTED, setting mConnectedAndInitialized=false");

                        // Any disconnect, including one caused by disconnect() or
                        // startStreaming(), clears both flags and posts BLE_DISCONNECTED.
                        connectedAndInitialized = false;
                        connecting = false;
                        EventBus.getDefault().post(new FlyDeviceEvent(FlyDeviceEvent.Type.BLE_DISCONNECTED, flyDevice));
                    }
                }
            });

            // Set only after the connect request has been made; canConnect tells that an attempt
            // started, not that it succeeded.
            connecting = true;
            canConnect = true;
        }

        return canConnect;
    }

    /**
     * Station mode swaps GPS notifications for station SSID notifications, and
     * disableStationModeNotifications() reverses the swap.
     */
    public void enableStationModeNotifications() {
        Log.d("FlyBleDevice", "enableStationModeNotifications");
        bleDevice.disableNotify(GattUuids.gpsUuid);
        bleDevice.enableNotify(GattUuids.stationSsidUuid);
    }

    public void disableStationModeNotifications() {
        Log.d("FlyBleDevice", "disableStationModeNotifications");
        bleDevice.disableNotify(GattUuids.stationSsidUuid);
        bleDevice.enableNotify(GattUuids.gpsUuid);
    }

    /**
     * Writes a request to the control point.
     */
    public void writeControlPoint(short controlPointValue) {
        // The request is written to reservedUuid16, the same characteristic that is read back for
        // the response, and not to controlPointUuid, which the other commands use.
        BleDevice.WriteBuilder writeRequestControlPoint = new BleDevice.WriteBuilder(GattUuids.reservedUuid16);
        writeRequestControlPoint.setShort(controlPointValue);
        // The switch only logs. The three values are the steps of the chain started by connect():
        // 8459 is followed by 4353, and then by 4104.
        switch (controlPointValue) {
            case 8459:
                Log.d("FlyBleDevice", "writing control point, FLY_CONTROL_POINT_AP_SET_WIFI_FREQ");
                break;
            case 4104:
                Log.d("FlyBleDevice", "writing control point, FLY_CONTROL_POINT_VALUE_TRIGGERED_RECORDING");
                break;
            case 4353:
                Log.d("FlyBleDevice", "writing control point, FLY_CONTROL_POINT_VALUE_CHAPTER_DURATION");
                break;
        }

        bleDevice.write(writeRequestControlPoint, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                // A failed write or a failed read-back stops here, so the remaining steps of the
                // chain are never sent.
                if (e.wasSuccess()) {
                    //-- read the reserved 16 for the response
                    bleDevice.read(GattUuids.reservedUuid16, new BleDevice.ReadWriteListener() {

                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                // The response is little-endian: a short echoing the request, a
                                // short error code, then data specific to that request. For
                                // example, 0B 21 00 00 01 gives controlPoint 8459, error 0 and a
                                // response byte of 1.
                                ByteBuffer bb = ByteBuffer.wrap(e.data());
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                                short controlPoint = bb.getShort();
                                short error = bb.getShort();
                                switch (controlPoint) {
                                    case 4104:
                                        //-- triggered recording
                                        FlyCameraTrigger trigger = null;
                                        // A nonzero error, or a trigger type of 0 or less, stores
                                        // a null trigger on the device.
                                        if (error == 0) {
                                            short triggerTypeInt = bb.getShort();
                                            if (triggerTypeInt > 0) {
                                                trigger = new FlyCameraTrigger();
                                                // Only types 1, 2 and 4 are mapped; the parameters
                                                // are read only when getType() is non-null after
                                                // this switch.
                                                switch (triggerTypeInt) {
                                                    case 1:
                                                        trigger.setType(FlyCameraTrigger.TriggerType.Accelerometer.getValue());
                                                        break;
                                                    case 2:
                                                        trigger.setType(FlyCameraTrigger.TriggerType.Motion.getValue());
                                                        break;
                                                    case 4:
                                                        trigger.setType(FlyCameraTrigger.TriggerType.Audio.getValue());
                                                        break;
                                                }
                                                if (trigger.getType() != null) {
                                                    // Four more little-endian shorts follow the type:
                                                    // sensitivity, delay, duration and buffer, each
                                                    // sign-extended to an int.
                                                    int parameter1 = Short.valueOf(bb.getShort()).intValue();
                                                    int parameter2 = Short.valueOf(bb.getShort()).intValue();
                                                    int parameter3 = Short.valueOf(bb.getShort()).intValue();
                                                    int parameter4 = Short.valueOf(bb.getShort()).intValue();
                                                    trigger.setSensitivity(parameter1);
                                                    trigger.setDelay(parameter2);
                                                    trigger.setDuration(parameter3);
                                                    trigger.setBuffer(parameter4);
                                                }

                                            }
                                        }
                                        flyDevice.setTrigger(trigger);

                                        break;
                                    case 4353:
                                        //-- chapter duration
                                        if (error == 0) {
                                            short durationSeconds = bb.getShort();
                                            Log.d("FlyBleDevice", "chapter response, duration=" + durationSeconds);
                                            flyDevice.setZoomLevel(durationSeconds);
                                        } else {
                                            Log.w("FlyBleDevice", "Error reading chapter duration, event=" + e);
                                        }
                                        // The trigger query is sent whether or not the duration
                                        // read failed, and it is the final step of the chain.
                                        writeControlPoint((short) 4104);

                                        break;
                                    case 8459:
                                        //-- wifi frequency
                                        byte response = bb.get();
                                        if (response == 0x01 || response == 0x00)
                                            flyDevice.setSignalStrength(response);

                                        writeControlPoint((short) 4353);

                                        break;
                                    // A response for any other control point is ignored, and no
                                    // further request is sent.
                                    default:
                                }
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Writes a control point command without prefix bytes, followed by the given payload.
     */
    public void writeCommand(short command, byte[] array) {
        writeStreamed(command, new byte[]{}, array);
    }

    /**
     * Writes a control point command with prefix bytes, then the payload split into chunks of up
     * to 18 bytes, each prefixed by its index and the total chunk count.
     */
    public void writeStreamed(final short controlPoint, byte[] prefix, final byte[] payload) {
        List<byte[]> payloadChunks = new ArrayList<>();
        //-- split payload into 20 byte chunks
        byte bytesPerWrite = 18;
        int totalBytesToWrite = payload.length;
        // Rounds up to whole chunks. For example, a 40-byte payload gives 40 / 18 = 2 with
        // remainder 4, so 3 chunks carrying 18, 18 and 4 data bytes, headed [0,3], [1,3] and
        // [2,3].
        int totalChunks = totalBytesToWrite / bytesPerWrite;
        if (totalBytesToWrite % bytesPerWrite > 0) {
            totalChunks++;
        }

        // The chunk index and the total are stored as one byte each, so values above 127 wrap to
        // negative bytes.
        byte chunkIndex = 0;
        // An empty payload produces zero chunks. Only the command is then written and no listener
        // runs, so no ControlPointWriteEvent is posted and no profile is set.
        for (int index = 0; index < payload.length; index += bytesPerWrite) {
            byte thisChunkSize = bytesPerWrite;
            // The last chunk takes whatever remains; a payload that is an exact multiple of 18
            // still ends with a full chunk.
            if ((index + bytesPerWrite) >= payload.length) {
                thisChunkSize = (byte) (payload.length - index);
            }
            byte[] chunk = new byte[2 + thisChunkSize];
            chunk[0] = chunkIndex;
            chunk[1] = (byte) totalChunks;
            System.arraycopy(payload, index, chunk, 2, thisChunkSize);

            payloadChunks.add(chunk);
            chunkIndex++;
        }
        // Locking on this object keeps the command and its chunks from being queued interleaved
        // with another writeStreamed call on the same connection.
        synchronized (this) {
            //-- first write the command with any prefix args
            BleDevice.WriteBuilder writeControlPoint = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
            // The command goes first as a little-endian short, followed by the prefix. For
            // example, 8961 with the prefix {5} becomes 01 23 05.
            ByteBuffer bb = ByteBuffer.allocate(prefix.length + 2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort(controlPoint);
            if (prefix.length > 0) {
                bb.put(prefix);
            }
            writeControlPoint.setBytes(bb.array());
            bleDevice.write(writeControlPoint);

            //-- now write the payload in 20 byte chunks
            for (int chunkIndex2 = 0; chunkIndex2 < totalChunks; chunkIndex2++) {
                BleDevice.WriteBuilder writeDataChunk = new BleDevice.WriteBuilder(true, GattUuids.streamDataUuid);
                writeDataChunk.setBytes(payloadChunks.get(chunkIndex2));
                // Only the final chunk carries a listener, so the reported outcome is that of the
                // last write.
                if (chunkIndex2 == totalChunks - 1) {
                    //-- last chunk, add the listener to handle the result and broadcast
                    bleDevice.write(writeDataChunk, new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                //-- set profile
                                if (controlPoint == 8961) {
                                    try {
                                        String strProfile = new String(payload, "UTF-8");
                                        FlyCameraProfile profile = FlyCameraProfile.fromValue(strProfile);
                                        flyDevice.setProfile(profile);
                                    } catch (UnsupportedEncodingException ex) {
                                        Log.e("FlyBleDevice", "failed to decode profile in UTF-8");
                                    }
                                }
                                // Posted only after a successful final write, for any command.
                                EventBus.getDefault().post(new ControlPointWriteEvent(controlPoint, payload));
                            } else {
                                Log.e("FlyBleDevice", "streaming write failed for controlPoint=" + controlPoint);
                            }
                        }
                    });
                } else {
                    bleDevice.write(writeDataChunk);
                }
            }
        }
    }

    public boolean isConnected() {
        // A connection that is still in progress returns false here; only a completed
        // initialization counts.
        Log.d("FlyBleDevice", "[" + this + "] returning mConnectedAndInitialized=" + connectedAndInitialized);
        return connectedAndInitialized;
    }

    /**
     * True from a connect() that started until the link is initialized or lost.
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * True while the camera is neither connected nor connecting over BLE.
     */
    public boolean isDisconnected() {
        return !connecting && !connectedAndInitialized;
    }

    /**
     * Drops the BLE link; the state listener set by connect() then reports DISCONNECTED.
     */
    public void disconnect() {
        bleDevice.disconnect();
    }

    /**
     * Carries the raw notification bytes from the stream mode characteristic and keeps the array
     * reference exactly as it was given.
     */
    public class StreamDataEvent {
        private byte[] data;

        public StreamDataEvent(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    public void startRecording() {
        //-- start video
        BleDevice.WriteBuilder writeStartVideo = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
        // The command is the short 4101 written to controlPointUuid with no payload; the listener
        // only logs the outcome, and stopRecording() does the same with 4102.
        writeStartVideo.setShort((short) 4101);
        bleDevice.write(writeStartVideo, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                Log.d("FlyBleDevice", "startRecording response, e=" + e);
            }
        });
    }

    public void stopRecording() {
        BleDevice.WriteBuilder writeStopVideo = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
        writeStopVideo.setShort((short) 4102);
        bleDevice.write(writeStopVideo, new BleDevice.ReadWriteListener() {

            @Override
            public void onEvent(ReadWriteEvent e) {
                Log.d("FlyBleDevice", "stopRecording response, e=" + e);
            }
        });
    }

    public void takePhotos(byte photos) {
        // The message is three bytes: 4112 as a little-endian short, then the photo count. For
        // example, 3 photos gives 10 10 03, which is written without a listener.
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 4112);
        bb.put(photos);
        //-- take # of photos
        Log.d("FlyBleDevice", "writing photo capture");
        bleDevice.write(GattUuids.controlPointUuid, bb.array());
    }

    /**
     * Posted by writeStreamed after the final chunk is written; the payload is stored, but only
     * the command has a getter.
     */
    public class ControlPointWriteEvent {
        private short controlPoint;
        private byte[] payload;

        public ControlPointWriteEvent(short controlPoint, byte[] payload) {
            this.controlPoint = controlPoint;
            this.payload = payload;
        }

        public short getControlPoint() {
            return controlPoint;
        }
    }
}
