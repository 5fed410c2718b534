// Stand-in for the 360fly camera device: the camera's state, kept in memory.
package com.syvolin.standin.camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the camera knows: identity and versions, power, USB, battery, storage, GPS, clock,
 * recording, recording profile and chaptering, tuning, trigger, settings retention, preferences,
 * firmware update, its media and its Bluetooth headsets. The HTTP API (CameraApi) reads and
 * changes it; tests may read and change it too. Every method is synchronized.
 */
public final class CameraState {
    /** Refusal of a request, with the HTTP status the camera answers. */
    public static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One media file on the camera's card; storedBytes is what it takes there at full size. */
    public record Media(String name, boolean isPhoto, double durationSeconds, String modified, byte[] data,
                        byte[] thumbnail, long storedBytes) {
        public String id() {
            return name.substring(0, name.lastIndexOf('.'));
        }

        public String contentType() {
            return isPhoto ? "image/jpeg" : "video/mp4";
        }
    }

    /** Recording profiles the camera knows, as FlyCameraProfile values. */
    static final List<String> PROFILES = Arrays.asList("proMode_2880sq_30fps", "standard_2880sq_24fps",
            "stream_1440e_30fps", "frontFacing_1584p_30fps", "frontFacing_1440p_30fps",
            "slowMotion_1728sq_60fps", "timeLapse_2880sq_2fps", "timeLapse_2880sq_1fps",
            "timeLapse_2880sq_2sec", "timeLapse_2880sq_5sec", "timeLapse_2880sq_10sec",
            "timeLapse_2880sq_30sec", "timeLapse_2880sq_60sec");
    /** Tuning settings with their minimum, maximum and default; ae_lock is a boolean besides. */
    static final String[] TUNING = {"saturation", "max_iso_sensitivity", "brightness", "ae_compensation", "contrast"};
    static final int[][] TUNING_RANGE = {{0, 200, 100}, {100, 6400, 1600}, {0, 255, 128}, {0, 300, 150}, {0, 200, 100}};
    static final List<String> TRIGGER_TYPES = Arrays.asList("accel", "motion", "audio");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    private final byte[][] videos = {resource("video1.mp4"), resource("video2.mp4")};
    private final byte[][] videoThumbnails = {resource("video1.jpg"), resource("video2.jpg")};
    private final double[] videoSeconds = {1.534, 2.0};
    private final byte[][] photos = {resource("photo1.jpg"), resource("photo2.jpg")};
    private final long startNanos = System.nanoTime();

    private String name = "360FLY4K_5D2E";
    private String model = "360FLY4K";
    private String serial = "FX4K170512";
    private String hardwareVersion = "2.0";
    private String softwareVersion = "2.6.3";
    private String bleVersion = "2.6.3";
    private String macAddress = "00:1A:2B:3D:4E:5F";
    private String wifiPassword;

    private boolean powered = true;
    private boolean usbPlugged = false;
    private int usbMode = 1;
    private int batteryLevel = 85;
    private long capacity = 32_000_000_000L;
    private long otherUsedBytes = 1_200_000_000L;
    private long videoBytesPerSecond = 6_250_000L;
    private long photoBytes = 3_000_000L;
    private int gpsState = 0;
    private long clockOffsetMillis = 0;
    private long recordingStart = -1;
    private String profile = PROFILES.get(0);
    private int maxChapterDuration = 0;
    private int maxChapterFileSize = 0;
    private final int[] tuning = new int[TUNING.length];
    private boolean aeLock = false;
    private Map<String, Object> trigger = null;
    private boolean settingsRetention = true;
    private final Map<String, Object> preferences = new LinkedHashMap<>();
    private long firmwareMillis = 10_000;
    private long bootMillis = 3_000;
    private long firmwareUntil = -1;
    private long bootUntil = -1;
    private String pendingVersion = null;
    private final List<Media> media = new ArrayList<>();
    private long mediaDelayMillis = 0;
    private int nextNumber = 1;
    private final List<Map<String, Object>> headsets = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    CameraState(String wifiPassword) {
        this.wifiPassword = wifiPassword;
        for (int i = 0; i < TUNING.length; i++) {
            tuning[i] = TUNING_RANGE[i][2];
        }
        preferences.put("IsActivated", "0");
        Instant shot = Instant.now().minus(2, ChronoUnit.DAYS);
        for (int i = 0; i < 4; i++) {
            shot = shot.plus(3, ChronoUnit.HOURS);
            int n = nextNumber++;
            media.add(0, i % 2 == 0 ? video(n, videoSeconds[i / 2], ISO.format(shot), i / 2)
                    : photo(n, ISO.format(shot), i / 2));
        }
        headsets.add(headset(1, "Fly Headset", true));
        headsets.add(headset(2, "BT Speaker 200", false));
    }

    private static byte[] resource(String name) {
        try (InputStream in = CameraState.class.getResourceAsStream("/camera/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON object of the names and values given in turn. */
    static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> headset(int id, String name, boolean bonded) {
        return map("id", id, "name", name, "connected", false, "bonded", bonded, "connecting", false, "paired", bonded);
    }

    private Media video(int n, double seconds, String modified, int sample) {
        return new Media(String.format("VID_%04d.mp4", n), false, seconds, modified, videos[sample % 2],
                videoThumbnails[sample % 2], Math.round(seconds * videoBytesPerSecond));
    }

    private Media photo(int n, String modified, int sample) {
        return new Media(String.format("IMG_%04d.jpg", n), true, 0, modified, photos[sample % 2],
                photos[sample % 2], photoBytes);
    }

    /** Milliseconds on a monotonic clock, for recording and update timing. */
    private long ticks() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    private String cameraTime() {
        return ISO.format(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMillis));
    }

    /** 0 off, 1 booting, 3 idle, 4 recording, 5 USB storage, 6 firmware update, 7 USB camera. */
    public synchronized int mode() {
        long t = ticks();
        if (pendingVersion != null && t >= firmwareUntil) {
            softwareVersion = pendingVersion;
            bleVersion = pendingVersion;
            pendingVersion = null;
        }
        if (!powered) {
            return 0;
        } else if (t < firmwareUntil) {
            return 6;
        } else if (t < bootUntil) {
            return 1;
        } else if (usbPlugged) {
            return usbMode == 2 ? 7 : 5;
        }
        return recordingStart >= 0 ? 4 : 3;
    }

    private void requireMode(int wanted, String action) {
        int mode = mode();
        if (mode != wanted) {
            throw new Refused(409, "cannot " + action + " in camera mode " + mode);
        }
    }

    public synchronized long usedBytes() {
        long used = otherUsedBytes;
        for (Media m : media) {
            used += m.storedBytes();
        }
        return Math.min(used, capacity);
    }

    public synchronized long availableBytes() {
        return capacity - usedBytes();
    }

    public synchronized Map<String, Object> info() {
        mode();
        return map("model_no", model, "hw_version", hardwareVersion, "ble_version", bleVersion,
                "sw_version", softwareVersion, "serial_no", serial, "MAC_address", macAddress, "name", name);
    }

    public synchronized Map<String, Object> status() {
        int mode = mode();
        return map("cam_status", map("mode", mode, "ums", mode == 5, "error", false),
                "power", map("mode", powered ? 1 : 0),
                "battery", map("level", batteryLevel, "charge_mode", usbPlugged ? 1 : 0, "status", batteryLevel < 20 ? 1 : 0),
                "storage", map("usage", Math.round(usedBytes() * 1000.0 / capacity) / 10.0, "capacity", capacity,
                        "available", availableBytes()),
                "gps", map("status", gpsState));
    }

    public synchronized Map<String, Object> storage() {
        return map("capacity", capacity, "available", availableBytes(), "sdstatus", 1);
    }

    public synchronized Map<String, Object> preferences() {
        return new LinkedHashMap<>(preferences);
    }

    synchronized Map<String, Object> putPreferences(Map<String, Object> body) {
        preferences.putAll(body);
        return preferences();
    }

    public synchronized Map<String, Object> gps() {
        return map("state", gpsState);
    }

    synchronized Map<String, Object> putGps(Map<String, Object> body) {
        gpsState = intField(body, "state", 0, 2, true);
        return gps();
    }

    public synchronized Map<String, Object> time() {
        return map("value", cameraTime());
    }

    synchronized Map<String, Object> setTime(Map<String, Object> body) {
        Object value = body.get("value");
        try {
            clockOffsetMillis = Instant.parse(String.valueOf(value)).toEpochMilli() - System.currentTimeMillis();
        } catch (DateTimeParseException e) {
            throw new Refused(400, "value must be a UTC time such as 2017-05-12T10:20:30Z");
        }
        return time();
    }

    /** The elapsed time of the running recording, or null when the camera does not record. */
    public synchronized Map<String, Object> recording() {
        if (mode() != 4) {
            return null;
        }
        return elapsed((ticks() - recordingStart) / 1000);
    }

    private Map<String, Object> elapsed(long seconds) {
        return map("hours", seconds / 3600, "minutes", seconds / 60 % 60, "seconds", seconds % 60, "profile", profile);
    }

    public synchronized Map<String, Object> startRecording() {
        requireMode(3, "start recording");
        if (availableBytes() < videoBytesPerSecond * 10) {
            throw new Refused(507, "storage is full");
        }
        recordingStart = ticks();
        return elapsed(0);
    }

    /** Stops recording; the video is stored as one item, or one per chapter when chaptering. */
    public synchronized Map<String, Object> stopRecording() {
        requireMode(4, "stop recording");
        long seconds = Math.max(1, Math.round((ticks() - recordingStart) / 1000.0));
        recordingStart = -1;
        long left = seconds;
        while (left > 0) {
            long part = maxChapterDuration > 0 ? Math.min(left, maxChapterDuration) : left;
            int n = nextNumber++;
            media.add(0, video(n, part, cameraTime(), n));
            left -= part;
        }
        return elapsed(seconds);
    }

    /** Takes one photo, or a burst of the count the body gives. */
    synchronized Map<String, Object> takePhoto(Map<String, Object> body) {
        int mode = mode();
        if (mode != 3 && mode != 4) {
            throw new Refused(409, "cannot take a photo in camera mode " + mode);
        }
        int count = 1;
        for (Map.Entry<String, Object> e : body.entrySet()) {
            count = Math.max(1, intField(body, e.getKey(), 0, 30, true));
        }
        if (availableBytes() < photoBytes * count) {
            throw new Refused(507, "storage is full");
        }
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int n = nextNumber++;
            Media m = photo(n, cameraTime(), n);
            media.add(0, m);
            names.add(m.name());
        }
        return map("photos", names);
    }

    public synchronized Map<String, Object> config() {
        return map("profile", profile, "maxChapterDuration", maxChapterDuration, "maxChapterFileSize", maxChapterFileSize);
    }

    synchronized Map<String, Object> putConfig(Map<String, Object> body) {
        String newProfile = !body.containsKey("profile") ? profile : PROFILES.stream()
                .filter(p -> p.equalsIgnoreCase(String.valueOf(body.get("profile")))).findFirst()
                .orElseThrow(() -> new Refused(400, "unknown profile " + body.get("profile")));
        int duration = intField(body, "maxChapterDuration", 0, 86400, false);
        int size = intField(body, "maxChapterFileSize", 0, Integer.MAX_VALUE, false);
        profile = newProfile;
        maxChapterDuration = body.containsKey("maxChapterDuration") ? duration : maxChapterDuration;
        maxChapterFileSize = body.containsKey("maxChapterFileSize") ? size : maxChapterFileSize;
        return config();
    }

    synchronized Map<String, Object> resetConfig() {
        profile = PROFILES.get(0);
        maxChapterDuration = 0;
        maxChapterFileSize = 0;
        return config();
    }

    synchronized Map<String, Object> tuningOptions() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < TUNING.length; i++) {
            m.put(TUNING[i], map("min", TUNING_RANGE[i][0], "max", TUNING_RANGE[i][1], "type", "int", "default", TUNING_RANGE[i][2]));
        }
        m.put("ae_lock", map("type", "bool", "default", false));
        return m;
    }

    public synchronized Map<String, Object> tuning() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < TUNING.length; i++) {
            m.put(TUNING[i], tuning[i]);
        }
        m.put("ae_lock", aeLock);
        return m;
    }

    /** Applies all the values of the body, or none when one of them is out of range. */
    synchronized Map<String, Object> putTuning(Map<String, Object> body) {
        int[] values = tuning.clone();
        boolean lock = aeLock;
        for (String key : body.keySet()) {
            int i = Arrays.asList(TUNING).indexOf(key);
            if (i >= 0) {
                values[i] = intField(body, key, TUNING_RANGE[i][0], TUNING_RANGE[i][1], true);
            } else if (key.equals("ae_lock") && body.get(key) instanceof Boolean) {
                lock = (Boolean) body.get(key);
            } else {
                throw new Refused(400, "unknown tuning setting or value: " + key);
            }
        }
        System.arraycopy(values, 0, tuning, 0, values.length);
        aeLock = lock;
        return tuning();
    }

    /** The recording trigger, or null when none is set. */
    public synchronized Map<String, Object> trigger() {
        return trigger == null ? null : new LinkedHashMap<>(trigger);
    }

    synchronized Map<String, Object> putTrigger(Map<String, Object> body) {
        Object type = body.get("type");
        if (!TRIGGER_TYPES.contains(type)) {
            throw new Refused(400, "type must be one of " + TRIGGER_TYPES);
        }
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", type);
        for (String key : new String[] {"sensitivity", "delay", "duration", "buffer"}) {
            if (body.containsKey(key)) {
                t.put(key, intField(body, key, 0, 86400, true));
            }
        }
        trigger = t;
        return trigger();
    }

    synchronized void deleteTrigger() {
        trigger = null;
    }

    public synchronized Map<String, Object> usb() {
        return map("mode", usbMode);
    }

    synchronized Map<String, Object> putUsb(Map<String, Object> body) {
        usbMode = intField(body, "mode", 1, 2, true);
        return usb();
    }

    public synchronized Map<String, Object> settings() {
        return map("settingsRetention", settingsRetention);
    }

    synchronized Map<String, Object> putSettings(Map<String, Object> body) {
        if (!(body.get("settingsRetention") instanceof Boolean)) {
            throw new Refused(400, "settingsRetention must be true or false");
        }
        settingsRetention = (Boolean) body.get("settingsRetention");
        return settings();
    }

    /**
     * Takes a firmware image of size bytes whose start is head: the camera then updates for a
     * while (mode 6), boots (mode 1) and reports the new version, which is the first x.y.z found
     * in the image's start, or else the current version with its last part raised by one.
     */
    synchronized Map<String, Object> updateFirmware(long size, String head) {
        if (size == 0) {
            throw new Refused(400, "the firmware image is empty");
        }
        requireMode(3, "update the firmware");
        Matcher found = VERSION.matcher(head);
        String version;
        if (found.find()) {
            version = found.group();
        } else {
            Matcher last = Pattern.compile("(\\d+)(\\D*)$").matcher(softwareVersion);
            version = last.find() ? softwareVersion.substring(0, last.start())
                    + (Integer.parseInt(last.group(1)) + 1) + last.group(2) : softwareVersion + ".1";
        }
        pendingVersion = version;
        firmwareUntil = ticks() + firmwareMillis;
        bootUntil = firmwareUntil + bootMillis;
        return map("received", size, "version", version);
    }

    /**
     * Empties the card and shoots count items anew, a video then a photo in turn, three hours apart
     * and newest first, as the camera starts with (four): VID_0001, IMG_0002, VID_0003, IMG_0004...
     */
    public synchronized void resetMedia(int count) {
        media.clear();
        nextNumber = 1;
        Instant shot = Instant.now().minus(2, ChronoUnit.DAYS);
        for (int i = 0; i < count; i++) {
            shot = shot.plus(3, ChronoUnit.HOURS);
            int n = nextNumber++;
            media.add(0, i % 2 == 0 ? video(n, videoSeconds[i / 2 % 2], ISO.format(shot), i / 2)
                    : photo(n, ISO.format(shot), i / 2));
        }
    }

    /** Makes each media file (download, proxy and /resource paths) wait this long before it is sent, as over a slow Wi-Fi. */
    public synchronized void setMediaDelay(long millis) {
        mediaDelayMillis = millis;
    }

    synchronized long mediaDelay() {
        return mediaDelayMillis;
    }

    /** One page of the media list, newest first; videosOnly leaves the photos out. */
    synchronized Map<String, Object> mediaPage(boolean videosOnly, int limit, int offset) {
        List<Media> list = new ArrayList<>();
        for (Media m : media) {
            if (!videosOnly || !m.isPhoto()) {
                list.add(m);
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            items.add(item(list.get(i)));
        }
        return map("items", items, "itemCount", list.size(), "offset", offset);
    }

    private static Map<String, Object> item(Media m) {
        Map<String, Object> item = map("id", m.id(), "name", m.name(), "type", m.isPhoto() ? "photo" : "video",
                "durationSeconds", m.durationSeconds());
        if (!m.isPhoto()) {
            item.put("duration", Arrays.asList(Math.round(m.durationSeconds() * 1000), 1000));
            item.put("proxy", "/360fly/media/proxy/" + m.name());
        }
        item.put("download", "/360fly/media/file/" + m.name());
        item.put("thumbnails", "/360fly/media/thumbnail/" + m.id() + ".jpg");
        item.put("modified", m.modified());
        return item;
    }

    /** The media item of this file name, or of this id when name has no extension. */
    public synchronized Media find(String name) {
        for (Media m : media) {
            if (m.name().equalsIgnoreCase(name) || m.id().equalsIgnoreCase(name)) {
                return m;
            }
        }
        throw new Refused(404, "no media named " + name);
    }

    synchronized void delete(String name) {
        media.remove(find(name));
    }

    public synchronized List<Object> headsets(boolean bondedOnly) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> h : headsets) {
            if (!bondedOnly || Boolean.TRUE.equals(h.get("bonded"))) {
                list.add(new LinkedHashMap<>(h));
            }
        }
        return list;
    }

    private Map<String, Object> headset(int id) {
        for (Map<String, Object> h : headsets) {
            if (h.get("id").equals(id)) {
                return h;
            }
        }
        throw new Refused(404, "no Bluetooth device " + id);
    }

    /** Connects (pairing first) or disconnects a headset; one headset is connected at a time. */
    synchronized Map<String, Object> connectHeadset(int id, Map<String, Object> body) {
        Map<String, Object> h = headset(id);
        if (!(body.get("connected") instanceof Boolean)) {
            throw new Refused(400, "connected must be true or false");
        }
        boolean connect = (Boolean) body.get("connected");
        if (connect) {
            for (Map<String, Object> other : headsets) {
                other.put("connected", false);
            }
            h.put("bonded", true);
            h.put("paired", true);
        }
        h.put("connected", connect);
        return new LinkedHashMap<>(h);
    }

    synchronized void forgetHeadset(int id) {
        Map<String, Object> h = headset(id);
        h.put("connected", false);
        h.put("bonded", false);
        h.put("paired", false);
    }

    /** Reads an integer member in [min, max]; a missing one gives min unless it is required. */
    private static int intField(Map<String, Object> body, String key, int min, int max, boolean required) {
        Object value = body.get(key);
        if (value == null && !required) {
            return min;
        }
        if (!(value instanceof Long) || (Long) value < min || (Long) value > max) {
            throw new Refused(400, key + " must be a whole number from " + min + " to " + max);
        }
        return ((Long) value).intValue();
    }

    synchronized void log(String line) {
        requests.add(line);
    }

    // Reading and changing the camera from tests and from the command line.

    /** The requests answered so far, each as "METHOD /path?query -> status". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized List<Media> media() { return new ArrayList<>(media); }
    public synchronized String wifiPassword() { return wifiPassword; }
    public synchronized void setWifiPassword(String password) { wifiPassword = password; }
    public synchronized String name() { return name; }
    public synchronized void setName(String name) { this.name = name; }
    public synchronized String macAddress() { return macAddress; }
    public synchronized String serial() { return serial; }
    public synchronized String softwareVersion() { mode(); return softwareVersion; }
    public synchronized String bleVersion() { mode(); return bleVersion; }
    /** Puts the camera on the given firmware version at once (software and BLE), ending any update. */
    public synchronized void setFirmwareVersion(String version) {
        softwareVersion = version;
        bleVersion = version;
        pendingVersion = null;
        firmwareUntil = -1;
        bootUntil = -1;
    }
    public synchronized boolean isPowered() { return powered; }
    public synchronized int batteryLevel() { return batteryLevel; }
    public synchronized void setBatteryLevel(int level) { batteryLevel = Math.max(0, Math.min(100, level)); }
    public synchronized boolean isUsbPlugged() { return usbPlugged; }
    public synchronized int usbMode() { return usbMode; }
    public synchronized int gpsState() { return gpsState; }
    public synchronized void setGpsState(int state) { gpsState = state; }
    public synchronized boolean settingsRetention() { return settingsRetention; }
    public synchronized String profile() { return profile; }
    public synchronized int maxChapterDuration() { return maxChapterDuration; }
    public synchronized int maxChapterFileSize() { return maxChapterFileSize; }
    public synchronized long capacityBytes() { return capacity; }

    /** Sets the card size and the bytes taken by files other than the media listed. */
    public synchronized void setStorage(long capacityBytes, long otherUsedBytes) {
        capacity = capacityBytes;
        this.otherUsedBytes = otherUsedBytes;
    }

    /** How long a firmware update and the boot after it (or after power on) take. */
    public synchronized void setUpdateTimes(long firmwareMillis, long bootMillis) {
        this.firmwareMillis = firmwareMillis;
        this.bootMillis = bootMillis;
    }

    /** Power off ends a recording (keeping its video); power on boots for a while first. */
    public synchronized void setPowered(boolean on) {
        if (!on && mode() == 4) {
            stopRecording();
        }
        if (on && !powered) {
            bootUntil = ticks() + bootMillis;
        }
        powered = on;
    }

    /** Plugging USB in ends a recording; the camera then is USB storage or USB camera (usb mode). */
    public synchronized void setUsbPlugged(boolean plugged) {
        if (plugged && mode() == 4) {
            stopRecording();
        }
        usbPlugged = plugged;
    }
}
