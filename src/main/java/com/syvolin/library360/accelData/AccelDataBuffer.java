/*
 * Holds a list of accelerometer samples decoded from a big-endian byte block: a four-byte time
 * scale, then ten-byte records of a four-byte tick count and three signed 16-bit axis values.
 * store parses such a block and either replaces the list or appends to it with a time offset.
 * toByteArray encodes the list back using the last time scale read. mergeSegments and
 * mergeWithGaps rebuild the list from time ranges, copying samples and shifting their times. The
 * timeScale field is shared between store and toByteArray, so encoding after several stores
 * applies the most recent scale to every sample.
 */
package com.syvolin.library360.accelData;

import android.util.Log;

import com.syvolin.library360.utils.Mp4MetadataReader;

import java.util.ArrayList;
import java.util.List;

public class AccelDataBuffer {

    final static String TAG = AccelDataBuffer.class.getSimpleName();

    /**
     * Sample times are float seconds. store appends in decode order and keeps only increasing
     * entry times, so each stored block stays ordered by time. The merge methods swap in a new
     * list.
     */
    private List<AccelSample> samples;
    /**
     * Ticks per second of the most recently stored block, and the scale toByteArray multiplies
     * every time by. It stays zero until store runs.
     */
    private long timeScale = 0;

    public AccelDataBuffer() {
        samples = new ArrayList<>();
    }

    public AccelDataBuffer(byte[] data) {
        samples = new ArrayList<>();
        store(data, false, 0.0f);
    }

    /**
     * Big-endian: the byte at startAt is the high byte, so 0x01, 0x02 gives 258. Two bytes are
     * read, so startAt + 1 must lie inside the array.
     */
    private static short readShort(byte[] data, int startAt) {
        return (short) (
                ((short)data[startAt] & 0xFF) << 8 |
                        ((short)data[startAt + 1] & 0xFF));
    }

    /**
     * Inverse of readShort: high byte first.
     */
    private static void writeShort(short data, byte[] buffer, int index) {
        buffer[index] = (byte)((data >> 8) & 0xff);
        buffer[index + 1] = (byte)(data & 0xff);
    }

    /**
     * Combines four bytes high byte first, so 0x00 0x00 0x03 0xE8 gives 1000.
     */
    private static long readInt(byte[] data, int startAt) {
        return  (((short)data[startAt] & 0xFF) << 24 |
                (((short)data[startAt + 1] & 0xFF) << 16) |
                (((short)data[startAt + 2] & 0xFF) << 8) |
                ((short)data[startAt + 3] & 0xFF));
    }

    /**
     * Writes the low 32 bits of value, high byte first, mirroring readInt.
     */
    private static void writeInt (long value, byte[]data, int startAt) {
        data[startAt] = (byte) ((value >> 24) & 0xff);
        data[startAt + 1] = (byte) ((value >> 16) & 0xff);
        data[startAt + 2] = (byte) ((value >> 8) & 0xff);
        data[startAt + 3] = (byte) (value & 0xff);
    }

    /**
     * One decoded record: time in seconds after scale and offset are applied, plus the raw axis
     * values. As an inner class it is created through, and tied to, a buffer instance.
     */
    public class AccelSample implements Comparable {

        private float time = 0;
        private short axisX = 0;
        private short axisY = 0;
        private short axisZ = 0;

        public AccelSample(float time, short axisX, short axisY, short axisZ){
            set(time, axisX, axisY, axisZ);
        }

        public void set(float time, short axisX, short axisY, short axisZ){
            this.time = time;
            this.axisX = axisX;
            this.axisY = axisY;
            this.axisZ = axisZ;
        }

        public float getTime() {
            return time;
        }

        public void setTime(float timeInSeconds) {
            time = timeInSeconds;
        }

        /**
         * Truncates toward zero, so 1.2349 s gives 1234 ms.
         */
        public long getTimeMillis() {
            return (long) (time * 1000);
        }

        public short getAxisX() {
            return axisX;
        }

        public short getAxisY() {
            return axisY;
        }

        public short getAxisZ() {
            return axisZ;
        }

        @Override
        public int compareTo(Object another) {
            return compareByTime((AccelSample)another);
        }

        /**
         * Orders by the millisecond difference, so samples less than a millisecond apart compare
         * as equal.
         */
        public int compareByTime(AccelSample sample) {
            return (int)(this.getTimeMillis() - sample.getTimeMillis());
        }
    }

    /**
     * Parses accelerometer data and stores its samples, either replacing the current samples
     * or adding them at the given time offset
     */
    public void store(byte[] data, boolean doAdd, float timeOffsetInS) {
        Log.i(TAG, "storeAccelDataArray() doAdd:" + doAdd + " timeOffsetInS:" + timeOffsetInS);
        float timeInS;

        // In add mode the held samples stay and the offset is added to every new time. Otherwise
        // the list is emptied first and times start at zero.
        if(doAdd) {
            Log.d(TAG, "Adding at timeInS:" + timeOffsetInS);
            timeInS = timeOffsetInS;
        } else {
            samples.clear();
            timeInS = 0;
        }

        int startAt = 0;
        // The block's first four bytes give ticks per second, and every entry time below is
        // divided by this value.
        long timeScale = readInt(data, startAt);
        startAt += 4;

        Log.i(TAG, "TimeScale:" + timeScale + " last TimeScale:" + this.timeScale);
        // Overwritten on every call, adds included, so later encoding uses this block's scale for
        // earlier samples too.
        this.timeScale = timeScale;

        // lastEntryTime starts at -1 so an entry time of zero is accepted. It resets per call, so
        // ordering is checked only within this block, not against samples already held.
        long entryTime, lastEntryTime = -1;
        short axisX, axisY, axisZ;

        // 10 bytes per block of accel data plus 4 bytes of time scale at start
        while(startAt < data.length - 9) {

            // The loop runs while at least ten bytes remain, so trailing bytes shorter than a
            // record are ignored. A 24-byte block yields two records, at offsets 4 and 14.
            entryTime = readInt(data, startAt);
            startAt += 4;
            axisX = readShort(data, startAt);
            startAt += 2;
            axisY = readShort(data, startAt);
            startAt += 2;
            axisZ = readShort(data, startAt);
            startAt += 2;

            // Example: timeScale 1000, entryTime 1500 and offset 10 s give 11.5 s.
            float sampleTime = entryTime * 1.0f / timeScale + timeInS;

            AccelSample sample = new AccelSample(sampleTime, axisX, axisY, axisZ);

            // After the first record, startAt is exactly 14, so this logs the gap between the last
            // held sample and the first new one. It does not change the data.
            if(doAdd && startAt == 14) { // first sample of the added data
                if (samples.size() > 0) {
                    Log.i(TAG, "Gap between segements: " + (sample.getTimeMillis() - samples.get(samples.size() - 1).getTimeMillis()));
                    Log.i(TAG, "New Entry time: " + sample.getTimeMillis());
                    Log.i(TAG, "Last segment entry time: " + samples.get(samples.size() - 1).getTimeMillis() + " at position:" + (samples.size()-1));
                }
            }

            // Keeps only strictly increasing entry times, dropping duplicates and out-of-order
            // records. It also keeps only times whose whole seconds, by integer division, are at
            // most 600: at scale 1000, 600999 is kept and 601000 dropped. A zero scale makes this
            // long division throw ArithmeticException.
            if(entryTime > lastEntryTime && entryTime/timeScale <= 600) {
                samples.add(sample);
                lastEntryTime = entryTime;
            }
        }
    }

    /**
     * Time scale in the first four bytes, then an accelerometer sample in every ten bytes
     */
    public byte[] toByteArray() {
        Log.d(TAG, "getAccelDataArray() using timeScale:" + timeScale);

        // An empty buffer gives null rather than a header with no records.
        if (samples.size() == 0) return null;  // no data

        // Four bytes of scale plus ten per sample, so three samples need 34 bytes.
        byte[] data = new byte[samples.size() * 10 + 4];

        writeInt(timeScale, data, 0);
        int index = 4;
        AccelSample sample;

        for (int i = 0; i < samples.size(); i++) {
            sample = samples.get(i);

            // Converts seconds back to ticks with the current scale, truncating. Any add offset
            // stays baked in: 11.5 s at scale 1000 is written as 11500.
            writeInt((long)(sample.getTime() * timeScale), data, index);
            index+=4;
            writeShort(sample.getAxisX(), data, index);
            index+=2;
            writeShort(sample.getAxisY(), data, index);
            index+=2;
            writeShort(sample.getAxisZ(), data, index);
            index+=2;
        }
        return data;
    }

    /**
     * Reads the accelerometer block through Mp4MetadataReader and stores it as store does, then
     * returns the raw bytes. On null, the held samples are left untouched.
     */
    public byte[] storeFromFile(String filename, boolean doAdd, float timeOffsetInS) {
        byte[] bytes = Mp4MetadataReader.getAccelerometerData(filename);
        if(bytes != null) {
            store(bytes, doAdd, timeOffsetInS);
        }

        return bytes;
    }

    /**
     * segments holds start/end pairs in seconds. Samples in each [start, end) are copied and
     * placed back to back after the total length of the earlier pairs; samples in no pair are
     * dropped. Example: [10, 20, 30, 35] maps 15 s to 5 s and 32 s to 12 s. An odd trailing value
     * is ignored.
     */
    public void mergeSegments(float[] segments) {

        Log.i(TAG, "mergeAccelData()");
        AccelSample sample;
        AccelSample mergedSample;
        float tOffset = 0;
        int i = 0;
        List<AccelSample> newSamples = new ArrayList<>();

        // Returns before touching the list when it is empty.
        if(samples.size() == 0) {
            return; // no samples
        }

        while(i < segments.length-1) {
            boolean first = true;
            // Each pair scans the whole list, so output is grouped by pair in segments order, and
            // a sample lying in overlapping pairs appears once per pair.
            for(int n = 0; n < samples.size(); n++) {
                sample = samples.get(n);
                if(sample.getTime() >= segments[i] && sample.getTime() < segments[i+1]) {
                    mergedSample = samples.get(n);
                    // Copies the sample so that shifting its time leaves the entry in the old list
                    // unchanged.
                    mergedSample = new AccelSample(mergedSample.getTime(), mergedSample.getAxisX(), mergedSample.getAxisY(), mergedSample.getAxisZ());
                    mergedSample.setTime(mergedSample.getTime() - segments[i] + tOffset);
                    if(first && newSamples.size() > 0) {
                        first = false;
                        Log.i(TAG, "Gap between segments:" + (mergedSample.getTimeMillis() - newSamples.get(newSamples.size() - 1).getTimeMillis()));
                    }
                    newSamples.add(mergedSample);
                }
            }
            // tOffset sums the lengths of the pairs handled so far, which is where the next pair
            // begins.
            tOffset = tOffset + (segments[i+1]-segments[i]);
            i += 2; // segments are start/end pairs
        }

        // The old list object is emptied before the new one takes its place.
        samples.clear();
        samples = newSamples;
    }

    /**
     * segments holds triples of start, end and new start. Samples in [start, end) are copied and
     * shifted to the new start, and samples in no triple are dropped. Example: [10, 20, 100] moves
     * 15 s to 105 s. An incomplete trailing triple is ignored.
     */
    public synchronized void mergeWithGaps(float[] segments) {
        Log.i(TAG, "mergeAccelDataWithGaps()");
        int i = 0;
        AccelSample sample;
        List<AccelSample> newSamples = new ArrayList<>();

        if(samples.size() == 0) {
            return; // no samples
        }

        // Each step needs three values from i, so a trailing one or two values are skipped.
        while(i < segments.length-2) {
            Log.i(TAG, "Merging Segment " + i/2 + " StartTime:" + segments[i] + " EndTime:" + segments[i+1] + " Offset:" + segments[i+2]);
            for(int n = 0; n < samples.size(); n++) {
                sample = samples.get(n);
                // For ordinary numbers this is start <= time < end.
                if(!(sample.getTime() < segments[i]) && !(sample.getTime() >= segments[i+1])) {
                    sample = samples.get(n);
                    sample = new AccelSample(sample.getTime() - segments[i] + segments[i + 2], sample.getAxisX(), sample.getAxisY(), sample.getAxisZ());
                    newSamples.add(sample);
                }
            }
            i+=3;
        }
        samples.clear();
        samples = newSamples;
    }

    public void clear() {
        samples.clear();
    }
}
