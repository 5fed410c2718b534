// Stand-in for the 360fly camera device: its Bluetooth LE side, a peripheral of the SweetBlue stand-in.
package com.syvolin.standin.camera;

import com.idevicesinc.sweetblue.StandInPeripheral;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The camera's Bluetooth LE side: it advertises the camera (battery, status, Wi-Fi, storage), and
 * answers reads, writes and control-point commands from the camera's CameraState (power, name,
 * Wi-Fi password, recording, photos, profile, chaptering, trigger, GPS) and from its own Wi-Fi
 * state (on/off, access point or station mode, the networks around it, the network joined, the
 * band), notifying the characteristics the phone listens to when they change, the status also
 * when it changes on the camera's own (booting or a firmware update ending, or a call over HTTP).
 * <p>
 * The SweetBlue stand-in finds it through {@link Peripheral} (META-INF/services), which stands for
 * the BLE side of the camera stand-in started last in this process (CameraStandIn.ble()), or of a
 * camera of its own when none was started.
 */
public final class CameraBle implements StandInPeripheral {
    static final UUID NAME = fly(0x33);
    static final UUID STATUS = fly(0x34);
    static final UUID WIFI_STATUS = fly(0x35);
    static final UUID STORAGE = fly(0x37);
    static final UUID CONTROL_POINT = fly(0x38);
    static final UUID PASSWORD = fly(0x39);
    static final UUID STREAM_DATA = fly(0x3a);
    static final UUID STATION_SSID = fly(0x3c);
    static final UUID PROFILE = fly(0x3d);
    static final UUID GPS = fly(0x3e);
    static final UUID PHOTO_PROFILE = fly(0x3f);
    static final UUID RESPONSE = fly(0x40);
    static final UUID BATTERY = standard(0x2a19);
    static final UUID MODEL = standard(0x2a24);
    static final UUID SERIAL = standard(0x2a25);
    static final UUID FIRMWARE = standard(0x2a26);
    static final UUID HARDWARE = standard(0x2a27);
    static final UUID SOFTWARE = standard(0x2a28);

    /** Station states as the Wi-Fi status reports them. */
    public static final int STATION_OFF = 0, STATION_IDLE = 1, STATION_CONNECTED = 3, STATION_ERROR = 128;
    /** Station errors: the network was not found or did not answer, or the password was wrong. */
    public static final int ERROR_NOT_FOUND = 2, ERROR_PASSWORD = 7;

    private static volatile CameraBle last;
    private static final ScheduledExecutorService WATCH = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "camera-standin-ble");
        thread.setDaemon(true);
        return thread;
    });

    /** A Wi-Fi network around the camera; password is empty for an open one. */
    public record Network(String ssid, int signal, int quality, String password) {
        boolean secured() {
            return !password.isEmpty();
        }
    }

    private final CameraState state;
    private final List<Network> networks = new ArrayList<>(Arrays.asList(
            new Network("HomeNet", -48, 90, "fly360home"),
            new Network("Cafe Guest", -67, 55, ""),
            new Network("Office-5G", -75, 40, "office2017")));
    private final Set<String> remembered = new LinkedHashSet<>();
    private final Set<UUID> notifying = new HashSet<>();
    private Link link;
    private boolean bonded;
    private boolean wifiOn = true;
    private boolean stationMode = false;
    private int stationState = STATION_OFF;
    private int stationError = 0;
    private String stationSsid = "";
    private int band = 0;
    private int rssi = -45;
    private byte[] response = new byte[0];
    private int notifiedStatus = -1;
    private short streamCommand;
    private byte[] streamPrefix = new byte[0];
    private final ByteArrayOutputStream streamData = new ByteArrayOutputStream();
    private String configSsid = "";
    private String configPassword = "";

    CameraBle(CameraState state) {
        this.state = state;
        last = this;
        WATCH.scheduleWithFixedDelay(this::notifyStatusChange, 200, 200, TimeUnit.MILLISECONDS);
    }

    private static UUID fly(int n) {
        return UUID.fromString(String.format("36d250%02x-5cbc-5ee5-b688-b90fda0300d6", n));
    }

    private static UUID standard(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    /** The BLE side of the camera started last in this process, or of a camera of its own. */
    static synchronized CameraBle current() {
        if (last == null) {
            new CameraBle(new CameraState(CameraStandIn.DEFAULT_PASSWORD));
        }
        return last;
    }

    // ---- the advert ----

    @Override
    public String macAddress() {
        return state.macAddress();
    }

    @Override
    public String name() {
        return state.name();
    }

    @Override
    public synchronized int rssi() {
        return rssi;
    }

    /**
     * Flags, the Fly service fec3 and the Fly data: [0-1] company 0xFFFF, [2] Wi-Fi on, [3] device
     * type 0x12, [4] battery, [5-6] status, [7-13] the Wi-Fi status, [14] storage used in percent,
     * [15] capacity in GB, [16-19] the last four bytes of the MAC address.
     */
    @Override
    public synchronized byte[] scanRecord() {
        ByteBuffer fly = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        fly.putShort((short) 0xFFFF).put((byte) (wifiOn ? 1 : 0)).put((byte) 0x12).put((byte) state.batteryLevel())
                .putShort((short) statusWord());
        byte[] wifi = wifiStatus();
        fly.put(wifi, 0, 7);
        fly.put((byte) Math.round(state.usedBytes() * 100.0 / state.capacityBytes()));
        fly.put((byte) Math.round(state.capacityBytes() / 1e9));
        fly.put(macBytes(), 2, 4);
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + 22);
        record.put(new byte[] {2, 0x01, 0x06});
        record.put(new byte[] {3, 0x02, (byte) 0xc3, (byte) 0xfe});
        record.put((byte) 21).put((byte) 0xFF).put(fly.array());
        return record.array();
    }

    private byte[] macBytes() {
        String[] parts = state.macAddress().split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** The camera mode (CameraState.mode) with 0x4000 while recording and 0x8000 while charging. */
    private int statusWord() {
        int mode = state.mode();
        return mode | (mode == 4 ? 0x4000 : 0) | (state.isUsbPlugged() ? 0x8000 : 0);
    }

    /**
     * [0] 2 when Wi-Fi is ready, 0 when off; [1] access point on; [2] station state; [3] station
     * connected; [4-6] Wi-Fi, access point and station errors.
     */
    private byte[] wifiStatus() {
        boolean ap = wifiOn && !stationMode;
        int station = wifiOn && stationMode ? stationState : STATION_OFF;
        return new byte[] {(byte) (wifiOn ? 2 : 0), (byte) (ap ? 1 : 0), (byte) station,
                (byte) (station == STATION_CONNECTED ? 1 : 0), 0, 0, (byte) (station == STATION_ERROR ? stationError : 0)};
    }

    // ---- the link ----

    @Override
    public synchronized boolean connect(Link link) {
        this.link = link;
        notifying.clear();
        return true;
    }

    @Override
    public synchronized void disconnect() {
        link = null;
        notifying.clear();
    }

    /** The camera goes out of range: the phone loses the link. */
    public void loseLink() {
        Link lost;
        synchronized (this) {
            lost = link;
            link = null;
        }
        if (lost != null) {
            lost.lost();
        }
    }

    @Override
    public synchronized boolean bond() {
        bonded = true;
        return true;
    }

    @Override
    public synchronized boolean setNotify(UUID characteristic, boolean enabled) {
        if (enabled) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
        return true;
    }

    private void notifyIfListened(UUID characteristic, byte[] data) {
        if (link != null && notifying.contains(characteristic)) {
            link.notify(characteristic, data);
        }
    }

    private void notifyStatus() {
        notifiedStatus = statusWord();
        notifyIfListened(STATUS, le16(notifiedStatus));
    }

    private synchronized void notifyStatusChange() {
        if (statusWord() != notifiedStatus) {
            notifyStatus();
        }
    }

    private void notifyWifi() {
        notifyIfListened(WIFI_STATUS, wifiStatus());
    }

    private static byte[] le16(int value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- reads ----

    @Override
    public synchronized byte[] read(UUID c) {
        if (c.equals(BATTERY)) {
            return new byte[] {(byte) state.batteryLevel()};
        } else if (c.equals(MODEL)) {
            return utf8(String.valueOf(state.info().get("model_no")));
        } else if (c.equals(SERIAL)) {
            return utf8(state.serial());
        } else if (c.equals(FIRMWARE)) {
            return utf8(state.softwareVersion());
        } else if (c.equals(HARDWARE)) {
            return utf8(String.valueOf(state.info().get("hw_version")));
        } else if (c.equals(SOFTWARE)) {
            return utf8(state.bleVersion());
        } else if (c.equals(NAME)) {
            return utf8(state.name());
        } else if (c.equals(STATUS)) {
            return le16(statusWord());
        } else if (c.equals(WIFI_STATUS)) {
            return wifiStatus();
        } else if (c.equals(STORAGE)) {
            return new byte[] {(byte) Math.round(state.usedBytes() * 100.0 / state.capacityBytes()),
                    (byte) Math.round(state.capacityBytes() / 1e9)};
        } else if (c.equals(GPS)) {
            return new byte[] {(byte) state.gpsState()};
        } else if (c.equals(PHOTO_PROFILE)) {
            return new byte[] {1};
        } else if (c.equals(PROFILE)) {
            return utf8(state.profile());
        } else if (c.equals(STATION_SSID)) {
            return utf8(stationSsid);
        } else if (c.equals(RESPONSE)) {
            return response;
        }
        return null;
    }

    // ---- writes ----

    @Override
    public synchronized boolean write(UUID c, byte[] data) {
        try {
            if (c.equals(CONTROL_POINT)) {
                return command(data);
            } else if (c.equals(RESPONSE)) {
                return query(data);
            } else if (c.equals(STREAM_DATA)) {
                return streamChunk(data);
            } else if (c.equals(NAME)) {
                String name = new String(data, StandardCharsets.UTF_8);
                if (name.isEmpty()) {
                    return false;
                }
                state.setName(name);
                return true;
            } else if (c.equals(PASSWORD)) {
                String password = new String(data, StandardCharsets.UTF_8);
                if (password.length() < 8) {
                    return false;
                }
                state.setWifiPassword(password);
                return true;
            } else if (c.equals(GPS)) {
                state.setGpsState(data[0]);
                return true;
            }
        } catch (CameraState.Refused | IndexOutOfBoundsException | java.nio.BufferUnderflowException e) {
            return false;
        }
        return false;
    }

    /** A control-point command: a little-endian short and its arguments. */
    private boolean command(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int cp = in.getShort() & 0xFFFF;
        switch (cp) {
            case 0x0001:
            case 0x0002:
                state.setPowered(cp == 0x0001);
                notifyStatus();
                return true;
            case 0x1003:
            case 0x1004:
                wifiOn = cp == 0x1003;
                notifyWifi();
                return true;
            case 4101:
                state.startRecording();
                notifyStatus();
                return true;
            case 4102:
                state.stopRecording();
                notifyStatus();
                return true;
            case 4112:
                long count = in.hasRemaining() ? in.get() & 0xFF : 1;
                state.takePhoto(CameraState.map("photo", count));
                return true;
            case 0x2302:
                state.putConfig(CameraState.map("maxChapterDuration", (long) in.getInt()));
                return true;
            case 8450:
            case 8722:
                return setStationMode(cp == 8722);
            case 8193:
                return scan();
            case 8707:
                configSsid = "";
                configPassword = "";
                return true;
            case 8708:
                return !configSsid.isEmpty();
            case 8706:
                return join();
            case 8459:
                int newBand = in.get();
                if (newBand != 0 && newBand != 1) {
                    return false;
                }
                band = newBand;
                return true;
            case 0x2301:
            case 8711:
            case 8712:
            case 8720:
                // the argument follows as stream data chunks
                streamCommand = (short) cp;
                streamPrefix = Arrays.copyOfRange(data, 2, data.length);
                streamData.reset();
                return true;
            default:
                return false;
        }
    }

    /** One chunk [index, count, data...] of a streamed argument; the last one runs the command. */
    private boolean streamChunk(byte[] chunk) {
        if (streamCommand == 0 || chunk.length < 2) {
            return false;
        }
        streamData.write(chunk, 2, chunk.length - 2);
        if (chunk[0] != chunk[1] - 1) {
            return true;
        }
        String value = streamData.toString(StandardCharsets.UTF_8);
        int cp = streamCommand & 0xFFFF;
        streamCommand = 0;
        switch (cp) {
            case 0x2301:
                state.putConfig(CameraState.map("profile", value));
                return true;
            case 8711:
                configSsid = value;
                return true;
            case 8712:
                configPassword = value;
                return true;
            case 8720:
                remembered.remove(value);
                if (value.equals(stationSsid)) {
                    stationSsid = "";
                    stationState = STATION_IDLE;
                    notifyWifi();
                    notifyIfListened(STATION_SSID, utf8(stationSsid));
                }
                return true;
            default:
                return false;
        }
    }

    /** A query written to the response characteristic; the answer is read from it next. */
    private boolean query(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int cp = in.getShort() & 0xFFFF;
        ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) cp);
        switch (cp) {
            case 8459:
                out.putShort((short) 0).put((byte) band);
                break;
            case 4353:
                out.putShort((short) 0).putShort((short) state.maxChapterDuration());
                break;
            case 4104:
                out.putShort((short) 0);
                java.util.Map<String, Object> trigger = state.trigger();
                if (trigger == null) {
                    out.putShort((short) 0);
                } else {
                    out.putShort((short) (1 << CameraState.TRIGGER_TYPES.indexOf(trigger.get("type"))));
                    for (String key : new String[] {"sensitivity", "delay", "duration", "buffer"}) {
                        Object value = trigger.get(key);
                        out.putShort(value == null ? 0 : ((Number) value).shortValue());
                    }
                }
                break;
            default:
                out.putShort((short) 1);
                break;
        }
        response = Arrays.copyOf(out.array(), out.position());
        return true;
    }

    private boolean setStationMode(boolean station) {
        if (!wifiOn) {
            return false;
        }
        stationMode = station;
        stationError = 0;
        if (station) {
            Network known = remembered.isEmpty() ? null : network(remembered.iterator().next());
            stationState = known != null ? STATION_CONNECTED : STATION_IDLE;
            stationSsid = known != null ? known.ssid() : "";
        } else {
            stationState = STATION_OFF;
            stationSsid = "";
        }
        notifyWifi();
        notifyIfListened(STATION_SSID, utf8(stationSsid));
        return true;
    }

    /** Each network found goes out as stream data: [0, 1, signal, quality, secured, 0, ssid...]. */
    private boolean scan() {
        if (!wifiOn || !stationMode) {
            return false;
        }
        for (Network n : networks) {
            byte[] ssid = utf8(n.ssid());
            byte[] packet = new byte[6 + ssid.length];
            packet[0] = 0;
            packet[1] = 1;
            packet[2] = (byte) n.signal();
            packet[3] = (byte) n.quality();
            packet[4] = (byte) (n.secured() ? 1 : 0);
            System.arraycopy(ssid, 0, packet, 6, ssid.length);
            notifyIfListened(STREAM_DATA, packet);
        }
        return true;
    }

    private Network network(String ssid) {
        for (Network n : networks) {
            if (n.ssid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    /** Joins the network configured (8711, 8712, 8708) as a station. */
    private boolean join() {
        if (!wifiOn || !stationMode || configSsid.isEmpty()) {
            return false;
        }
        Network n = network(configSsid);
        if (n == null) {
            stationState = STATION_ERROR;
            stationError = ERROR_NOT_FOUND;
        } else if (!n.password().equals(configPassword)) {
            stationState = STATION_ERROR;
            stationError = ERROR_PASSWORD;
        } else {
            stationState = STATION_CONNECTED;
            stationError = 0;
            stationSsid = n.ssid();
            remembered.add(n.ssid());
        }
        notifyWifi();
        if (stationState == STATION_CONNECTED) {
            notifyIfListened(STATION_SSID, utf8(stationSsid));
        }
        return true;
    }

    // Reading and changing the camera's BLE side from tests.

    public synchronized boolean isLinked() { return link != null; }
    public synchronized boolean isBonded() { return bonded; }
    public synchronized boolean isWifiOn() { return wifiOn; }
    public synchronized boolean isStationMode() { return stationMode; }
    public synchronized int stationState() { return stationState; }
    public synchronized String stationSsid() { return stationSsid; }
    public synchronized Set<String> rememberedNetworks() { return new LinkedHashSet<>(remembered); }
    public synchronized int band() { return band; }
    public synchronized void setBand(int band) { this.band = band; }
    public synchronized void setRssi(int rssi) { this.rssi = rssi; }
    public synchronized List<Network> networks() { return new ArrayList<>(networks); }

    /**
     * Back to the camera's first BLE state: not bonded; Wi-Fi on, access point, no network
     * remembered, 2.4 GHz.
     */
    public synchronized void reset() {
        bonded = false;
        wifiOn = true;
        stationMode = false;
        stationState = STATION_OFF;
        stationError = 0;
        stationSsid = "";
        band = 0;
        remembered.clear();
    }

    /**
     * The peripheral the SweetBlue stand-in loads (META-INF/services): the BLE side of the camera
     * stand-in started last.
     */
    public static final class Peripheral implements StandInPeripheral {
        public Peripheral() {
        }

        @Override public String macAddress() { return current().macAddress(); }
        @Override public String name() { return current().name(); }
        @Override public int rssi() { return current().rssi(); }
        @Override public byte[] scanRecord() { return current().scanRecord(); }
        @Override public boolean connect(Link link) { return current().connect(link); }
        @Override public void disconnect() { current().disconnect(); }
        @Override public boolean bond() { return current().bond(); }
        @Override public byte[] read(UUID characteristic) { return current().read(characteristic); }
        @Override public boolean write(UUID characteristic, byte[] data) { return current().write(characteristic, data); }
        @Override public boolean setNotify(UUID characteristic, boolean enabled) { return current().setNotify(characteristic, enabled); }
    }
}
