/*
 * Builds sensor data blocks in that layout and checks how SensorDataManager parses them. It covers
 * which entries survive and their order by time, derived GPS values, interpolated lookups, and
 * writing a block back out. It also covers reading with type filters, append and time offsets,
 * merging time segments and thinning GPS runs. The helpers stack ByteBuffers: entry writes the
 * fixed fields, vector and gps append payloads, and blob prefixes the header.
 */
package com.syvolin.library360.accelData;

import static org.junit.Assert.*;

import com.syvolin.library360.accelData.Sensor.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's sensor data block: a 16-byte header (header size, version, ticks per second,
 * hardware revision) then 32-byte entries (type code, mode, time high/low words, payload), big-endian.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorDataManagerTest {

    /**
     * Writes the type code, mode 1 and the millisecond time as two 32-bit words, high then low.
     * The buffer is 32 bytes, so unused payload stays zero, and its position is left after the
     * time for the caller to append payload.
     */
    private static ByteBuffer entry(int code, long ms) {
        return ByteBuffer.allocate(32).put((byte) code).put((byte) 1).putInt((int) (ms >> 32)).putInt((int) ms);
    }

    private static ByteBuffer vector(int code, long ms, float x, float y, float z) {
        return entry(code, ms).putFloat(x).putFloat(y).putFloat(z);
    }

    /**
     * GPS entries always use code 5 and a bearing of 9000 hundredths of a degree, read back as 90;
     * speed is in cm/s, so 250 reads as 2.5.
     */
    private static ByteBuffer gps(long ms, float lat, float lon, int speedCm) {
        return entry(5, ms).putFloat(lat).putFloat(lon).putFloat(500f).putShort((short) speedCm).putShort((short) 9000).putShort((short) 300);
    }

    /** Time factor 1000: times are in ms. A cut-off entry follows the whole ones. */
    private static byte[] blob(int version, ByteBuffer... entries) {
        // Room for the header, every entry and 20 extra zero bytes, which form the cut-off entry
        // after the whole ones.
        ByteBuffer buf = ByteBuffer.allocate(16 + 32 * entries.length + 20);
        // Header size 16, the given version, 1000 ticks per second so entry times are
        // milliseconds, and hardware revision 1.
        buf.putInt(16).putInt(version).putInt(1000).putInt(1);
        // Copies each entry's full 32-byte backing array, whatever its buffer position.
        for (ByteBuffer e : entries) buf.put(e.array());
        return buf.array();
    }

    private static byte[] sample(int version) {
        // Eleven entries, written out of time order; four are expected to be dropped, leaving the
        // 7 counted below, among them the GPS entry with latitude 0 and the accel entry at -1000
        // ms.
        return blob(version, vector(1, 3000, 3, 4, 5), vector(1, 1000, 1, 2, 3), vector(2, 2000, 0, 0, 1),
                gps(1000, 48f, 11f, 250), gps(2000, 48.001f, 11f, 250), gps(1500, 0f, 11f, 250),
                vector(101, 1000, 9, 9, 9), vector(77, 1000, 9, 9, 9), vector(250, 1000, 10, 0, 0),
                entry(50, 1000).putShort((short) 72), vector(1, -1000, 9, 9, 9));
    }

    @Test
    public void parsesKnownEntriesSortedByTimeAndDropsTheRest() {
        SensorDataManager manager = new SensorDataManager("test", sample(2), null);
        // raw, unknown, GPS without a fix and negative times are dropped
        assertEquals(7, manager.getSensors(null).size());
        List<Sensor.AccelSensor> accel = manager.getSensors(Type.Accel);
        assertEquals(2, accel.size());
        // The accel entry written second, at 1000 ms, comes back first: time 1.0 s and y 2.
        assertEquals(1.0, accel.get(0).getTimeInS(), 1e-9);
        assertEquals(2f, accel.get(0).getVectorY(), 0f);
        // The entry written with code 250 and x 10 reads back as the fusion entry with yaw 10, and
        // the heart-rate entry reads its rate, 72, from the short after the time.
        assertEquals(10f, ((Sensor.FusionSensor) manager.getSensors(Type.Fusion).get(0)).getYaw(), 0f);
        assertEquals(72, ((Sensor.HeartrateSensor) manager.getSensors(Type.Heartrate).get(0)).getHeartRate());
        List<Sensor.GpsSensor> gps = manager.getSensors(Type.GPS);
        assertEquals(2.5f, gps.get(0).getSpeed(), 0f);   // cm/s and hundredths of a degree
        assertEquals(90f, gps.get(0).getBearing(), 0f);
        // 0.001 degrees of latitude is 0.1112 km along the track
        assertEquals(0.1112f, gps.get(1).getDistance(), 5e-4f);

        // A version 1 block yields no fusion entries, while the same entries in version 2 do.
        assertEquals(0, new SensorDataManager("test", sample(1), null).getSensors(Type.Fusion).size());
        // Ten bytes are too short for the 16-byte header, so nothing is parsed.
        assertEquals(0, new SensorDataManager("test", new byte[10], null).getSensors(null).size());
        byte[] badHeader = sample(2);
        badHeader[1] = 1;   // header size beyond the data
        // With that byte set, the big-endian header size is 65536 + 16 = 65552, larger than the
        // whole block, and parsing yields nothing.
        assertEquals(0, new SensorDataManager("test", badHeader, null).getSensors(null).size());
        // Codes without a known type map to Unknown.
        assertEquals(Type.Unknown, Type.fromCode((short) 77));
    }

    @Test
    public void aDeviceStandingStillAddsNoDistanceToItsTrack() {
        // Three fixes a second apart, the first two at the same place and the third 0.001 degrees
        // further north, so only the third adds distance.
        SensorDataManager track = new SensorDataManager("test", blob(2, gps(1000, 43.56f, 11f, 250), gps(2000, 43.56f, 11f, 250),
                gps(3000, 43.561f, 11f, 250)), null);
        List<Sensor.GpsSensor> gps = track.getSensors(Type.GPS);
        assertEquals(0f, gps.get(1).getDistance(), 0f);
        assertEquals(0.1112f, gps.get(2).getDistance(), 5e-4f);
    }

    @Test
    public void looksUpInterpolatesAndWritesBackEntries() {
        SensorDataManager manager = new SensorDataManager("test", sample(2), null);
        // Accel at 1 s has z 3 and at 3 s z 5; with interpolation on, 2.0 s lies halfway, so z is
        // 4 and the time is the requested 2.0.
        Sensor.AccelSensor mid = (Sensor.AccelSensor) manager.getSensorEntryForTimeInS(Type.Accel, 2.0, true);
        assertEquals(2.0, mid.getTimeInS(), 1e-9);
        assertEquals(4f, mid.getVectorZ(), 1e-5f);
        // Without interpolation, 2.1 s returns the stored entry at 3 s (x 3) rather than a blend.
        assertEquals(3f, ((Sensor.AccelSensor) manager.getSensorEntryForTimeInS(Type.Accel, 2.1, false)).getVectorX(), 0f);
        // 0.2 s is before the first accel entry, and the entry at 1 s (x 1) is returned even with
        // interpolation on.
        assertEquals(1f, ((Sensor.AccelSensor) manager.getSensorEntryForTimeInS(Type.Accel, 0.2, true)).getVectorX(), 0f);
        // For GPS the same kind of lookup, before the first fix, gives null.
        assertNull(manager.getSensorEntryForTimeInS(Type.GPS, 0.5, true));
        // 1.5 s is halfway between the fixes at 1 s (48) and 2 s (48.001), giving 48.0005; the
        // dropped no-fix entry at 1.5 s plays no part.
        assertEquals(48.0005f, ((Sensor.GpsSensor) manager.getSensorEntryForTimeInS(Type.GPS, 1.5, true)).getLatitude(), 1e-4f);

        byte[] written = manager.writeSensorDataArray();
        // Writing emits a 16-byte header and one 32-byte entry per kept sensor, without the
        // cut-off tail: 16 + 7 * 32 = 240 bytes.
        assertEquals(16 + 7 * 32, written.length);
        SensorDataManager reread = new SensorDataManager("test", written, null);
        assertEquals(7, reread.getSensors(null).size());
        // Reread accel entries keep their order and payload: the second, at 3 s, has z 5.
        assertEquals(5f, ((Sensor.AccelSensor) reread.getSensors(Type.Accel).get(1)).getVectorZ(), 0f);
    }

    @Test
    public void filtersAppendsAndMergesSegments() {
        SensorDataManager manager = new SensorDataManager("test");
        // The arguments after the data are append, a time offset in seconds and a type filter;
        // reading only GPS keeps the two fixes.
        manager.readSensorDataArray(sample(2), false, 0, Arrays.asList(Type.GPS));
        assertEquals(2, manager.getSensors(null).size());
        manager.readSensorDataArray(sample(2), true, 10, Arrays.asList(Type.Accel));
        assertEquals(4, manager.getSensors(null).size());
        // With append true the accel entries join the GPS ones, and the offset of 10 moves the one
        // at 3 s to 13 s.
        assertEquals(13.0, ((Sensor) manager.getSensors(Type.Accel).get(1)).getTimeInS(), 1e-9);

        // Reading with append false replaces everything, and a null filter keeps every type.
        manager.readSensorDataArray(sample(2), false, 0, null);
        // keep 1 s..2.5 s, then 3 s..4 s, back to back
        manager.mergeSensorData(new float[]{1f, 2.5f, 3f, 4f});
        // The accel entry at 1 s becomes 0, and the one at 3 s follows the first window's 1.5 s
        // length, landing at 1.5 s.
        List<Sensor> accel = manager.getSensors(Type.Accel);
        assertEquals(2, accel.size());
        assertEquals(0.0, accel.get(0).getTimeInS(), 1e-9);
        assertEquals(1.5, accel.get(1).getTimeInS(), 1e-9);

        // A limit of 1.5 s keeps only entries up to that time: the accel, GPS, fusion and
        // heart-rate entries at 1 s.
        manager.setTimeLimitInSec(1.5f);
        manager.readSensorDataArray(sample(2), false, 0, null);
        assertEquals(4, manager.getSensors(null).size());   // the entries at 1 s

        // slow GPS runs keep every third fix
        SensorDataManager track = new SensorDataManager("test", blob(2, gps(1000, 48f, 11f, 100), gps(2000, 48f, 11.0001f, 100),
                gps(3000, 48f, 11.0002f, 100), gps(4000, 48f, 11.0003f, 100), gps(5000, 48f, 11.0004f, 500)), null);
        // Five fixes a second apart, four at 100 cm/s and the last at 500 cm/s; three of them
        // remain after refining.
        List<Sensor.GpsSensor> refined = track.refineGpsEntries(track.getSensors(Type.GPS));
        assertEquals(3, refined.size());
    }
}
