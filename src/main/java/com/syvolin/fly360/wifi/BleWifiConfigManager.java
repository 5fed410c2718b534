/*
 * Sets up the camera's Wi-Fi over Bluetooth LE: it writes short command codes to the control point
 * characteristic and follows the replies that arrive on the EventBus. start enables station-mode
 * notifications and registers for events, stop undoes both, and results reach the
 * WifiConfigListener set by setListener. Joining a network is a chain: 8707, then the SSID under
 * 8711, then the password under 8712 if needed, then 8708 and finally 8706 with a 2, each step
 * started by the success of the one before. A scan (8193) returns one network per assembled
 * packet, and each one is added to scannedNetworks before the whole list is reported again.
 */
package com.syvolin.fly360.wifi;

import android.util.Log;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceEvent;
import com.syvolin.fly360.ble.BleCameraConnection.ControlPointWriteEvent;
import com.syvolin.fly360.ble.BleCameraConnection.StreamDataEvent;
import com.syvolin.fly360.ble.BlePacketAssembler;
import com.syvolin.fly360.ble.GattUuids;
import com.syvolin.fly360.model.WifiConfig.Type;
import com.syvolin.fly360.model.WifiNetwork;
import com.idevicesinc.sweetblue.BleDevice;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleWifiConfigManager implements WifiConfigController {

    private static final String TAG = "FlyBleWifiConfigManager";

    private FlyDevice device;
    /**
     * Made lazily for each scan result and dropped once that result is complete, so the next
     * packets start a fresh one.
     */
    private BlePacketAssembler scanParser;
    /**
     * Each scanNetworks call replaces this with an empty list, and that call must come before scan
     * data arrives; the list grows by one network per result.
     */
    private List<WifiNetwork> scannedNetworks;
    /**
     * The 8711 write event reads this to choose the next step, and it is passed to onStationError,
     * so configureNetwork must set it before those events.
     */
    private WifiNetwork pendingNetwork;
    private Type wifiType;
    private WifiConfigListener listener;

    /**
     * Until start registers this object, the onEvent methods receive nothing.
     */
    @Override public void start() {
        device.getBleConnection().enableStationModeNotifications();
        EventBus.getDefault().register(this);
    }

    @Override public void stop() {
        device.getBleConnection().disableStationModeNotifications();
        EventBus.getDefault().unregister(this);
    }

    public BleWifiConfigManager(final FlyDevice device) {
        this.device = device;
    }

    /**
     * This starts the sequence: control point 8707, then, when wasSuccess() holds, the SSID under 8711. The
     * 8711 write event continues the chain by reading pendingNetwork, so the network is stored
     * before anything is written.
     */
    @Override public void configureNetwork(final WifiNetwork network) {
        pendingNetwork = network;
        if (isDeviceConnected()) {
            if (isDeviceConnected()) {
                Log.d(TAG, "writing config");
                BleDevice.WriteBuilder cmd = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
                cmd.setShort((short) 8707);
                device.getBleConnection().getBleDevice().write(cmd, new BleDevice.ReadWriteListener() {
                    @Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                        if (event.wasSuccess()) {
                            Log.d(TAG, "writing ssid");
                            // The SSID goes out in the platform default charset, UTF-8 on Android,
                            // which matches how addScanResult decodes names.
                            device.getBleConnection().writeCommand((short) 8711, network.ssid.getBytes());
                        }
                    }
                });
            }
        }
    }

    /**
     * wifiType is recorded only while connected. STA writes 8722 and every other type writes 8450,
     * as two little-endian bytes: 8722 = 0x2212 goes out as 12 22. Only STA follows up with a
     * scan, once wasSuccess() holds.
     */
    @Override public void setWifiMode(final Type type) {
        // Checked before the connection test, so NONE throws even when the device is disconnected.
        if (Type.NONE.equals(type)) throw new IllegalArgumentException("Type must not be NONE");
        if (isDeviceConnected()) {
            wifiType = type;
            int cp = type == Type.STA ? 8722 : 8450;
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short) cp);
            Log.d(TAG, "writing enable, type=" + type);
            device.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid, bb.array(), new
                BleDevice.ReadWriteListener() {
                    @Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                        if (event.wasSuccess()) {
                            if (type == Type.STA) {
                                scanNetworks();
                            }
                        } else {
                            Log.e(TAG, "set wifi mode to " + type + " failed");
                        }
                    }
                });
        }
    }

    @Override public void setListener(final WifiConfigListener newListener) {
        listener = newListener;
    }

    public void scanNetworks() {
        // The 4-byte payload is 8193 and 0 as little-endian shorts: 8193 = 0x2001 goes out as 01
        // 20 00 00. Only a failed write is logged; results come back as StreamDataEvent packets.
        if (isDeviceConnected()) {
            scannedNetworks = new ArrayList<>();
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short) 8193);
            bb.putShort((short) 0);
            Log.d(TAG, "writing scan");
            device.getBleConnection().getBleDevice().write(GattUuids.controlPointUuid, bb.array(), new
                BleDevice.ReadWriteListener() {
                    @Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                        if (!e.wasSuccess()) {
                            Log.e(TAG, "wifi scanning request failed");
                        }
                    }
                });
        }
    }

    private boolean isDeviceConnected() {
        return device.getBleConnection().isConnected();
    }

    /**
     * Runs on the main thread. The listener must already be set, because it is called without a
     * null check once a packet completes a result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(StreamDataEvent event) {
        if (scanParser == null) {
            scanParser = new BlePacketAssembler();
        }
        // a scan result may arrive in several packets; handle it once complete
        if (scanParser.append(event.getData())) {
            addScanResult(scanParser.toBytes());
            // Reports the whole list gathered since the last scanNetworks, not only the new entry.
            listener.onScanResults(scannedNetworks);
            scanParser = null;
        }
    }

    /**
     * Handled only while the device reports station mode. The status map must hold "station", and
     * "stationError" for state 128, because these Integer values are unboxed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(FlyDeviceEvent event) {
        if (event.getDevice().isStationMode()) {
            switch (event.getType()) {
                case CAMERA_WIFI_STATUS:
                    Hashtable<String, Integer> statusMap = device.getStatusMap();
                    Integer apState = statusMap.get("ap");
                    Integer stationState = statusMap.get("station");
                    // Station state 3 starts a new scan; state 128 reports the stored
                    // pendingNetwork with the map's stationError code.
                    if (stationState == 3) {
                        scanNetworks();
                    } else if (stationState == 128) {
                        Integer stationError = statusMap.get("stationError");
                        if (listener != null) {
                            listener.onStationError(pendingNetwork, stationError);
                        }
                    }
                    break;
                case STATION_SSID:
                    Integer stationState2 = device.getStatusMap().get("station");
                    Log.d(TAG, "ssid, stationState=" + stationState2);
                    // The new SSID is passed on only when the station state is 3.
                    if (stationState2 == 3) {
                        if (listener != null) {
                            String ssid = device.getStationSsid();
                            listener.onSsidChanged(ssid);
                        }
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(ControlPointWriteEvent event) {
        switch (event.getControlPoint()) {
            case 8706:
                Log.d(TAG, "connect with ssid streaming write successful");
                break;
            case 8711:
                // An open network (security 0) or an empty password skips the password write and
                // goes straight to update and connect.
                if (pendingNetwork.security == 0 || pendingNetwork.password.isEmpty()) {
                    sendUpdateConfigAndConnect();
                } else {
                    Log.d(TAG, "writing password");
                    // The password is streamed under 8712 together with a one-byte array holding
                    // the security value, and the 8712 write event then continues the chain.
                    device.getBleConnection().writeStreamed((short) 8712, new
                        byte[]{pendingNetwork.security}, pendingNetwork.password.getBytes());
                }
                break;
            case 8712:
                sendUpdateConfigAndConnect();
                break;
            case 8720:
                Log.d(TAG, "forget network successful");
                break;
        }
    }

    /**
     * Writes the update-config command and, once that write succeeds, the station mode connect command.
     */
    private void sendUpdateConfigAndConnect() {
        BleDevice.WriteBuilder cmd = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
        cmd.setShort((short) 8708);
        Log.d(TAG, "writing update config");
        device.getBleConnection().getBleDevice().write(cmd, new BleDevice.ReadWriteListener() {
            @Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    BleDevice.WriteBuilder cmd = new BleDevice.WriteBuilder(true, GattUuids.controlPointUuid);
                    // The connect payload is 8706 as a little-endian short followed by the byte 2:
                    // 8706 = 0x2202 goes out as 02 22 02.
                    ByteBuffer bb = ByteBuffer.allocate(3);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.putShort((short) 8706);
                    bb.put((byte) 2);
                    cmd.setBytes(bb.array());
                    Log.d(TAG, "writing connect");
                    device.getBleConnection().getBleDevice().write(cmd, new BleDevice.ReadWriteListener() {
                        @Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
                            if (!e.wasSuccess()) {
                                Log.e(TAG, "error sending station mode connect");
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "error sending station mode update");
                }
            }
        });
    }

    /**
     * Layout of one result: byte 0 is the signal, byte 1 the quality, byte 2 the secure flag (1
     * means secured), byte 3 is skipped, and bytes 4 onward are the SSID in UTF-8. At least four
     * bytes are needed. For example, -60, 80, 1, 0 followed by "Home" gives signal -60, quality
     * 80, secured and SSID "Home".
     */
    public void addScanResult(byte[] data) {
        // signal strength
        byte signal = data[0];
        byte quality = data[1];
        boolean isSecure = data[2] == 0x01;
        String ssid;
        try {
            ssid = new String(Arrays.copyOfRange(data, 4, data.length), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ssid = "";
        }
        Log.d(TAG, "rssi: " + signal + " ssid:" + ssid);
        scannedNetworks.add(new WifiNetwork(ssid, quality, signal, 0, "", isSecure));
    }

    @Override public void forgetNetwork(WifiNetwork network) {
        // Sent without a connection check, and the 8720 write event is only logged.
        device.getBleConnection().writeCommand((short) 8720, network.ssid.getBytes());
    }
}
