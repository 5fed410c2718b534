/*
 * Turns recorded sensor data into time-ordered lists of typed sensor entries. The data comes from
 * a video file's embedded metadata, a raw byte block, or the GPS location stored in a photo. A
 * block is a header of four unsigned ints followed by 32-byte entries, and each entry's first byte
 * selects its type. Accepted entries go into one master list, and distributeAndResample then
 * rebuilds the per-type lists from it after every change. Callers can look up or interpolate an
 * entry at a given time, splice time segments together, write the master list back to bytes, or
 * render GPS entries as JSON text.
 */
package com.syvolin.library360.accelData;

import android.graphics.PointF;
import android.util.Log;

import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.Mp4MetadataReader;
import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The SensorDataManager class reads Sensor Data Blocks from Video and Sensor Data Files or
 * from JPG files.
 *
 * Sensor Data Blocks are aggregated into a list and distributed according to the Sensor Type.
 */
public class SensorDataManager {
    private static final String TAG = "SensorDataManager";
    /**
     * Master list of every accepted entry, sorted after each distribution. The per-type lists are
     * rebuilt from it and are never merged back, so any edit to the data has to start here.
     */
    private final List<Sensor> sensors = new ArrayList<>();
    /**
     * One list per type, built by double-brace initialisation, which makes an anonymous Hashtable
     * subclass. The map's values are these list objects, so reset can clear them in place.
     * Resampling, however, swaps in new list objects for non-empty types.
     */
    private final Hashtable<Sensor.Type, Object> sensorsByType = new Hashtable<Sensor.Type, Object>() {{
        put(Sensor.Type.GPS, new ArrayList<Sensor.GpsSensor>());
        put(Sensor.Type.Gyro, new ArrayList<Sensor.GyroSensor>());
        put(Sensor.Type.Accel, new ArrayList<Sensor.AccelSensor>());
        put(Sensor.Type.Fusion, new ArrayList<Sensor.FusionSensor>());
        put(Sensor.Type.Magnet, new ArrayList<Sensor.MagnetSensor>());
        put(Sensor.Type.Pressure, new ArrayList<Sensor.PressureSensor>());
        put(Sensor.Type.Heartrate, new ArrayList<Sensor.HeartrateSensor>());
        put(Sensor.Type.RawGyro, new ArrayList<Sensor.RawGyroSensor>());
        put(Sensor.Type.RawAccel, new ArrayList<Sensor.RawAccelSensor>());
        put(Sensor.Type.RawMagnet, new ArrayList<Sensor.RawMagnetSensor>());
        put(Sensor.Type.RawPressure, new ArrayList<Sensor.RawPressureSensor>());
        put(Sensor.Type.RotationVector, new ArrayList<Sensor.RotationVectorSensor>());
        put(Sensor.Type.Unknown, new ArrayList<Sensor.ExtendedSensor>());
    }};
    /**
     * The header fields keep whatever the last accepted buffer held, and writeSensorDataArray
     * reuses them. A buffer that fails validation leaves them unchanged.
     */
    private long headerSize = 0;
    private long version = 0;
    private long timeFactor = 0;
    private long hardwareRevision = 0;
    /**
     * Zero means no upper time limit when entries are parsed.
     */
    private float timeLimitInSec = 0;
    /**
     * A non-null value enables resampling in distributeAndResample, using the duration of this
     * content.
     */
    private String videoUrl = null;
    /**
     * Only resampling ever sets this to true, and reset does not clear it.
     */
    private boolean resampled = false;

    /**
     * Builds an empty manager; data is added later through readFromFile, readSensorDataArray or
     * readFromPhoto.
     */
    public SensorDataManager(String from) {
        Log.i(TAG, "Init from " + from);
    }

    /**
     * The URL is stored before parsing because distributeAndResample uses it for the resampling
     * step at the end of the parse.
     */
    public SensorDataManager(String from, byte[] sensorData, String originalVideoUrl) {
        Log.i(TAG, "Init from " + from + " with sensor data");
        videoUrl = originalVideoUrl;
        readSensorDataArray(sensorData, false, 0, null);
    }

    public SensorDataManager(String from, String url) {
        this(from, url, null);
    }

    /**
     * The URL is stored first for the same resampling reason. A content type other than "video" or
     * "photo" leaves the manager empty, and a null type list accepts every type.
     */
    public SensorDataManager(String from, String url, List<Sensor.Type> listOfSourceTypes) {
        Log.i(TAG, "Init from " + from + " with  videoUrl:" + url + " types:" + listOfSourceTypes);
        videoUrl = url;

        String type = LibraryCommonUtils.getContentType(url);
        if (type.equals("video")) {
            readFromFile(url, false, 0f, listOfSourceTypes);
        } else if (type.equals("photo")) {
            readFromPhoto(url, listOfSourceTypes);
        }
    }

    /**
     * Applies only to buffers parsed later; entries already stored are not filtered again.
     */
    public void setTimeLimitInSec(float timeLimitInSec) {
        Log.i(TAG, "setTimeLimitInSec(): " + timeLimitInSec);
        this.timeLimitInSec = timeLimitInSec;
    }

    /**
     * A null type returns the master list with every type mixed. Otherwise it returns that type's
     * list itself, not a copy. The cast is unchecked, so the caller's T must match the requested
     * type. A list fetched here is cleared at the next redistribution and may be replaced by a new
     * object.
     */
    public <T extends Sensor> List<T> getSensors(Sensor.Type sensorType) {
        if(sensorType==null)
        {
           return (List<T>) sensors ;
        }
        else
        {
         return (List<T>) sensorsByType.get(sensorType);
        }
    }

    /**
     * Maps each type to the inner class that decodes the 32-byte entry at dataOffset; the
     * enclosing Sensor instance is needed only to build that inner object. Unknown and any type
     * not listed fall to ExtendedSensor.
     */
    private Sensor createSensor(Sensor.Type type, byte[] data, int dataOffset) {
        Sensor sensor;
        switch (type) {
            case Accel:
                sensor = new Sensor().new AccelSensor(data, dataOffset);
                break;
            case Gyro:
                sensor = new Sensor().new GyroSensor(data, dataOffset);
                break;
            case Magnet:
                sensor = new Sensor().new MagnetSensor(data, dataOffset);
                break;
            case RawAccel:
                sensor = new Sensor().new RawAccelSensor(data, dataOffset);
                break;
            case RawGyro:
                sensor = new Sensor().new RawGyroSensor(data, dataOffset);
                break;
            case RawMagnet:
                sensor = new Sensor().new RawMagnetSensor(data, dataOffset);
                break;
            case Pressure:
                sensor = new Sensor().new PressureSensor(data, dataOffset);
                break;
            case RawPressure:
                sensor = new Sensor().new RawPressureSensor(data, dataOffset);
                break;
            case GPS:
                sensor = new Sensor().new GpsSensor(data, dataOffset);
                break;
            case RotationVector:
                sensor = new Sensor().new RotationVectorSensor(data, dataOffset);
                break;
            case Heartrate:
                sensor = new Sensor().new HeartrateSensor(data, dataOffset);
                break;
            case Fusion:
                sensor = new Sensor().new FusionSensor(data, dataOffset);
                break;
            default:
                sensor = new Sensor().new ExtendedSensor(data, dataOffset);
                break;
        }
        return sensor;
    }

    /**
     * Takes a byte array as input, extracts the info for header and sensor entries.
     * Detects sensor type of entry and creates the corresponding object implementation.
     *
     * @param sensorDataBuf
     * @param bAppendToLists    keep the already read entries instead of resetting them
     * @param timeOffset        offset in seconds added to every entry's time
     * @param listOfSourceTypes types to read, or null for all
     */
    synchronized public void readSensorDataArray(byte[] sensorDataBuf, boolean bAppendToLists, double timeOffset, List<Sensor.Type> listOfSourceTypes) {
        // Parses a header plus entries into the lists, filtering entries along the way. Without
        // append, reset runs before the null check, so passing null or an empty array still clears
        // all stored data.
        short sensorType;
        Sensor newSensor;
        int filterCount = 0;
        Log.i(TAG, "readSensorDataArray() doAdd:" + bAppendToLists + " timeOffsetInS:" + timeOffset + " types:" + listOfSourceTypes);
        if (!bAppendToLists) {
            reset(true);
        }

        if (sensorDataBuf == null || sensorDataBuf.length == 0) {
            return;
        }

        // Bytes Content
        // 0-3: Size of Header
        // 4-7: Version
        // 8-11: TimeFactor
        // 12-15: Hardware Revision

        if (sensorDataBuf.length < 16) {
            Log.e(TAG, "readSensorDataArray() data too short for header: " + sensorDataBuf.length);
            return;
        }
        // The header size is the offset of the first entry, so it may not exceed the buffer. A
        // size equal to the length is accepted and simply yields no entries.
        long readHeaderSize = LibraryCommonUtils.readUnsignedInt(sensorDataBuf, 0);
        if (readHeaderSize < 0 || readHeaderSize > sensorDataBuf.length) {
            Log.e(TAG, "readSensorDataArray() invalid header size: " + readHeaderSize);
            return;
        }

        headerSize = readHeaderSize;
        version = LibraryCommonUtils.readUnsignedInt(sensorDataBuf, 4);
        timeFactor = LibraryCommonUtils.readUnsignedInt(sensorDataBuf, 8);
        hardwareRevision = LibraryCommonUtils.readUnsignedInt(sensorDataBuf, 12);
        Log.i(TAG, "Header Size:" + headerSize);
        Log.i(TAG, "Version:" + version);
        Log.i(TAG, "Time Factor:" + timeFactor);
        Log.i(TAG, "Hardware Revision:" + hardwareRevision);
        Log.i(TAG, "Total Data Size:" + sensorDataBuf.length);
        // Set on the Sensor class before any entry of this buffer is built.
        Sensor.setTimeFactor(timeFactor);

        // Each sensor entry is 32 bytes long
        for (int i = (int) headerSize; i <= sensorDataBuf.length - 32; i += 32) {
            sensorType = LibraryCommonUtils.readUnsignedByte(sensorDataBuf, i);
            Sensor.Type type = Sensor.Type.fromCode(sensorType);

            // The type list filter runs first. The checks below still drop Unknown and raw types
            // even when they are requested.
            if (null != listOfSourceTypes && !listOfSourceTypes.contains(type)) {
                filterCount++;
                continue;
            }
            if (type == Sensor.Type.Unknown || type == Sensor.Type.RawAccel || type == Sensor.Type.RawPressure || type == Sensor.Type.RawGyro || type == Sensor.Type.RawMagnet) {
                filterCount++;
                continue;
            }

            /**
             * Skip fusion entries of version 1 data
             */
            if(version == 1 && type == Sensor.Type.Fusion){
                filterCount++;
                continue;
            }


            newSensor = createSensor(type, sensorDataBuf, i);

            /**
             * Detect GPS invalid data
             */
            if(newSensor instanceof Sensor.GpsSensor){
                // A GPS fix with latitude or longitude exactly 0 or NaN is dropped.
                if(((Sensor.GpsSensor)newSensor).getLatitude() == 0 || Float.valueOf(((Sensor.GpsSensor)newSensor).getLatitude()).isNaN()){
                    filterCount++;
                    continue;
                }
                if(((Sensor.GpsSensor)newSensor).getLongitude() == 0 || Float.valueOf(((Sensor.GpsSensor)newSensor).getLongitude()).isNaN()){
                    filterCount++;
                    continue;
                }

            }

            // Both time checks use the entry's own time, before the offset is added. With limit 10
            // and offset 5, an entry at 8 s is kept and stored at 13 s.
            if (0 != timeLimitInSec) {
                if (newSensor.getTimeInS() > timeLimitInSec) {
                    filterCount++;
                    continue;
                }
            }
            if (newSensor.getTimeInS() < 0) {
                filterCount++;
                continue;
            }

            if (0 != timeOffset) {
                newSensor.setTimeInS(newSensor.getTimeInS() + timeOffset);
            }

            // Only the master list is filled here; distributeAndResample below sorts it and fills
            // the per-type lists.
            sensors.add(newSensor);

        }

        // Sort and distribute to groups
        distributeAndResample();

        for (Sensor.Type type : Sensor.Type.values()) {
            // This local variable shadows the field inside the loop. The final log line outside
            // the loop reads the field again.
            List<Sensor> sensors = (List<Sensor>) sensorsByType.get(type);
            if (sensors != null && sensors.size() > 0)
                Log.i(TAG, type.name() + " entries:" + sensors.size() + " Mode:" + (int) sensors.get(0).getMode());
        }

        // refineEntries is called on the first GPS entry and given the whole stored GPS list.
        List<Sensor.GpsSensor> gpsSensors = getSensors(Sensor.Type.GPS);
        if (null != gpsSensors && gpsSensors.size() > 0) {
            // check if we want to refine values from gps values
            gpsSensors.get(0).refineEntries(gpsSensors);
        }

        Log.i(TAG, "Overall sensor entries:" + sensors.size() + " ignored:" + filterCount);
    }

    /**
     * Runs filter, correct and refine in that order on the given list and returns the result of
     * filtering. A list with zero or one entry is returned unchanged.
     */
    public List<Sensor.GpsSensor> refineGpsEntries(List<Sensor.GpsSensor> entries) {
        List<Sensor.GpsSensor> refined;
        if (entries.size() > 1) {
            refined = entries.get(0).filterEntries(entries);
            refined.get(0).correctEntries(refined);
            refined.get(0).refineEntries(refined);
        } else {
            refined = entries;
        }

        return refined;
    }

    /**
     * Uses the header fields from the last parse, so bytes 16 up to headerSize stay zero. Entries
     * are written from the master list in its current order at headerSize + i * 32. Example:
     * header 16 and three entries give a 112-byte array.
     */
    synchronized public byte[] writeSensorDataArray() {
        byte[] sensorDataBuf;

        if (sensors.size() <= 0) {
            Log.e(TAG, "writeSensorDataArray() No sensor data available!?");
            sensorDataBuf = null;
        } else {
            sensorDataBuf = new byte[(int) (headerSize + sensors.size() * 32)];

            LibraryCommonUtils.writeInt(headerSize, sensorDataBuf, 0);
            LibraryCommonUtils.writeInt(version, sensorDataBuf, 4);
            LibraryCommonUtils.writeInt(timeFactor, sensorDataBuf, 8);
            LibraryCommonUtils.writeInt(hardwareRevision, sensorDataBuf, 12);

            int i = 0;
            for (; i < sensors.size(); i++) {
                sensors.get(i).write(sensorDataBuf, (int) (headerSize + i * 32));
            }
            Log.i(TAG, "writeSensorDataArray(): Written " + i + " sensor entries");
        }
        return sensorDataBuf;
    }

    /**
     * Looks up one type's list by time. The list must be in time order because the binary search
     * uses compareByTime. An exact match returns the stored object itself, while an interpolated
     * result is a new object that is not added to any list.
     */
    synchronized public Sensor getSensorEntryForTimeInS(Sensor.Type type, double timeInS, boolean doInterpolate) {
        List<Sensor> sensors = (List<Sensor>) sensorsByType.get(type);

        if (sensors.size() == 0) {
            return null;
        } else {
            Sensor sensor1;
            Sensor sensor2;
            Sensor retSensor;
            // Search key that carries only the query time. Its raw time fields later give
            // interpolated entries the query time.
            Sensor searchSensor = new Sensor(type, (short) 0, 0, 0);
            searchSensor.setTimeInS(timeInS);
            int index = Collections.binarySearch(sensors, searchSensor, Sensor::compareByTime);

            if (index >= 0) {
                return sensors.get(index);
            } else {
                // binarySearch returns -(insertion point) - 1, so idx1 is the entry just before
                // the query time. Example: times 1, 2, 3 and query 2.5 give index -3 and idx1 = 1,
                // so entries at 2 s and 3 s are used.
                int idx1 = -index - 2;

                // Not found
                // - Return first if time is before first (null for GPS)
                // - Return last if time is behind last
                if (-1 == idx1) {
                    // A query before the first GPS fix returns null instead of a fix from later in
                    // time.
                    if (type == Sensor.Type.GPS)
                        return null;
                    else
                        return sensors.get(0);
                } else if (idx1 + 1 >= sensors.size()) {
                    // A query past the last entry returns the last entry for every type.
                    return sensors.get(sensors.size() - 1);
                } else {
                    // Return nearest neighbor or an interpolated entry
                    double timeDelta;
                    double timeDeltaInS;
                    sensor1 = sensors.get(idx1);
                    sensor2 = sensors.get(idx1 + 1);
                    timeDelta = sensor2.getTimeInS() - sensor1.getTimeInS();
                    timeDeltaInS = timeInS - sensor1.getTimeInS();
                    if (doInterpolate) {
                        if (sensor1 instanceof Sensor.VectorSensor) {
                            float diffX;
                            float diffY;
                            float diffZ;
                            // Linear interpolation, v1 + (v2 - v1) * elapsed / gap. Example: x = 4
                            // at 2 s and x = 6 at 3 s give x = 5 at 2.5 s. Only Accel, Gyro and
                            // Magnet build a result; other vector types leave the switch and fall
                            // through to nearest-neighbour.
                            diffX = ((Sensor.VectorSensor) sensor1).getVectorX() + (float) ((((Sensor.VectorSensor) sensor2).getVectorX() - ((Sensor.VectorSensor) sensor1).getVectorX()) * timeDeltaInS / timeDelta);
                            diffY = ((Sensor.VectorSensor) sensor1).getVectorY() + (float) ((((Sensor.VectorSensor) sensor2).getVectorY() - ((Sensor.VectorSensor) sensor1).getVectorY()) * timeDeltaInS / timeDelta);
                            diffZ = ((Sensor.VectorSensor) sensor1).getVectorZ() + (float) ((((Sensor.VectorSensor) sensor2).getVectorZ() - ((Sensor.VectorSensor) sensor1).getVectorZ()) * timeDeltaInS / timeDelta);
                            switch (type) {
                                case Accel:
                                    return new Sensor().new AccelSensor(sensor1.getMode(), searchSensor.getRawTime(), searchSensor.getRawTimeFraction(), diffX, diffY, diffZ);
                                case Gyro:
                                    return new Sensor().new GyroSensor(sensor1.getMode(), searchSensor.getRawTime(), searchSensor.getRawTimeFraction(), diffX, diffY, diffZ);
                                case Magnet:
                                    return new Sensor().new MagnetSensor(sensor1.getMode(), searchSensor.getRawTime(), searchSensor.getRawTimeFraction(), diffX, diffY, diffZ);
                                default:
                            }
                        } else if (sensor1 instanceof Sensor.OrientationSensor) {
                            float diffX;
                            float diffY;
                            float diffZ;
                            // Yaw, pitch and roll are interpolated linearly, and only Fusion
                            // builds a result.
                            diffX = ((Sensor.OrientationSensor) sensor1).getYaw() + (float) ((((Sensor.OrientationSensor) sensor2).getYaw() - ((Sensor.OrientationSensor) sensor1).getYaw()) * timeDeltaInS / timeDelta);
                            diffY = ((Sensor.OrientationSensor) sensor1).getPitch() + (float) ((((Sensor.OrientationSensor) sensor2).getPitch() - ((Sensor.OrientationSensor) sensor1).getPitch()) * timeDeltaInS / timeDelta);
                            diffZ = ((Sensor.OrientationSensor) sensor1).getRoll() + (float) ((((Sensor.OrientationSensor) sensor2).getRoll() - ((Sensor.OrientationSensor) sensor1).getRoll()) * timeDeltaInS / timeDelta);
                            switch (type) {
                                case Fusion:
                                    return new Sensor().new FusionSensor(sensor1.getMode(), searchSensor.getRawTime(), searchSensor.getRawTimeFraction(), diffX, diffY, diffZ);
                                default:
                            }
                        } else if (sensor1 instanceof Sensor.GpsSensor) {
                            // Only interpolate GPS data if time difference is <=3s and use nearest otherwise
                            if (timeDelta > 3) {
                                // With a gap over 3 s, the nearer fix is returned. Exactly midway
                                // goes to the earlier fix.
                                if (timeDeltaInS <= (timeDelta / 2)) {
                                    retSensor = sensor1;
                                } else {
                                    retSensor = sensor2;
                                }
                                return retSensor;
                            } else {
                                float diffLat;
                                float diffLon;
                                float diffAlt;
                                float diffBearing;
                                float diffGpsSpeed;
                                diffLat = ((Sensor.GpsSensor) sensor1).getLatitude() + (float) ((((Sensor.GpsSensor) sensor2).getLatitude() - ((Sensor.GpsSensor) sensor1).getLatitude()) * timeDeltaInS / timeDelta);
                                diffLon = ((Sensor.GpsSensor) sensor1).getLongitude() + (float) ((((Sensor.GpsSensor) sensor2).getLongitude() - ((Sensor.GpsSensor) sensor1).getLongitude()) * timeDeltaInS / timeDelta);
                                diffAlt = ((Sensor.GpsSensor) sensor1).getAltitude() + (float) ((((Sensor.GpsSensor) sensor2).getAltitude() - ((Sensor.GpsSensor) sensor1).getAltitude()) * timeDeltaInS / timeDelta);
                                // Bearing goes through GeometryUtils.interpolateBearing with the
                                // 0..1 fraction, while latitude, longitude, altitude and speed are
                                // interpolated linearly.
                                diffBearing = (float) GeometryUtils.interpolateBearing(timeDeltaInS / timeDelta, ((Sensor.GpsSensor) sensor1).getBearing(), ((Sensor.GpsSensor) sensor2).getBearing());
                                diffGpsSpeed = ((Sensor.GpsSensor) sensor1).getSpeed() + (float) ((((Sensor.GpsSensor) sensor2).getSpeed() - ((Sensor.GpsSensor) sensor1).getSpeed()) * timeDeltaInS / timeDelta);
                                // Speed and bearing are passed as truncated hundredths, so speed
                                // 12.345 becomes 1234. Accuracy starts from sensor1 and is
                                // set to the interpolated value below.
                                retSensor = new Sensor().new GpsSensor(sensor1.getMode(), searchSensor.getRawTime(), searchSensor.getRawTimeFraction(), diffLat, diffLon, diffAlt, (int) (diffGpsSpeed * 100f), (int) (diffBearing * 100f), (short) (((Sensor.GpsSensor) sensor1).getAccuracy() * 100f));
                                ((Sensor.GpsSensor) retSensor).setAccuracy(((Sensor.GpsSensor) sensor1).getAccuracy() + (float) ((((Sensor.GpsSensor) sensor2).getAccuracy() - ((Sensor.GpsSensor) sensor1).getAccuracy()) * timeDeltaInS / timeDelta));
                                return retSensor;
                            }
                        }
                        // Reached by interpolating types with no handled case; the
                        // nearest-neighbour choice below is then used.
                        Log.i(TAG, "getSensorEntryForTimeInS(): Interpolation not supported for type " + type.name() + " returning best match!");

                    }
                    // Nearest neighbour: elapsed time up to half the gap picks the earlier entry.
                    // Example: entries at 2 s and 4 s and query 3 s return the 2 s entry.
                    if (timeDeltaInS <= (timeDelta / 2)) {
                        return sensor1;
                    } else {
                        return sensor2;
                    }

                }
            }
        }
    }

    /**
     * Copies through the copy constructor of the first class test that matches. More specific
     * classes must stay ahead of any class they extend. Types matching none of the tests return
     * null.
     */
    public Sensor copySensor(Sensor originalSensor) {
        if (originalSensor instanceof Sensor.RotationVectorSensor) {
            return new Sensor().new RotationVectorSensor((Sensor.RotationVectorSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.GpsSensor) {
            return new Sensor().new GpsSensor((Sensor.GpsSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.VectorSensor) {
            return new Sensor().new VectorSensor((Sensor.VectorSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.OrientationSensor) {
            return new Sensor().new OrientationSensor((Sensor.OrientationSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.EnvironmentSensor) {
            return new Sensor().new EnvironmentSensor((Sensor.EnvironmentSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.HeartrateSensor) {
            return new Sensor().new HeartrateSensor((Sensor.HeartrateSensor) originalSensor);
        } else if (originalSensor instanceof Sensor.ExtendedSensor) {
            return new Sensor().new ExtendedSensor((Sensor.ExtendedSensor) originalSensor);
        } else {
            return null;
        }
    }

    /**
     * startOffsetTimes holds [start, end) pairs, and a trailing odd value is ignored. Entries
     * inside each pair are copied and shifted to follow the total length of earlier pairs.
     * Example: with {10, 20, 30, 40}, 12 s becomes 2 s and 35 s becomes 15 s. The original objects
     * are left untouched.
     */
    synchronized public void mergeSensorData(float[] startOffsetTimes) {
        Log.i(TAG, "mergeSensorData()");

        if (sensors.size() == 0) {
            return;
        }

        boolean first;
        double duration;
        float prevDuration = 0;
        List<Sensor> newSensorList = new ArrayList<>();

        for (int i = 0; i < startOffsetTimes.length - 1; i += 2) {
            first = true;
            // An entry that falls inside two overlapping pairs is copied once for each pair.
            Log.i(TAG, "Merging Segment " + i / 2 + " StartTime:" + startOffsetTimes[i] + " EndTime:" + startOffsetTimes[i + 1]);
            for (int k = 0; k < sensors.size(); k++) {
                duration = sensors.get(k).getTimeInS();
                if (duration >= startOffsetTimes[i] && duration < startOffsetTimes[i + 1]) {
                    Sensor origSensor = sensors.get(k);
                    Sensor copiedSensor = copySensor(origSensor);
                    // A type that copySensor cannot copy is logged and left out of the merged
                    // list.
                    if (null == copiedSensor) {
                        Log.e(TAG, "Failed to create a copy of sensor with type:" + origSensor.getType().name() + "!?");
                    } else {
                        copiedSensor.setTimeInS(copiedSensor.getTimeInS() - startOffsetTimes[i] + prevDuration);
                        if (first && newSensorList.size() > 0) {
                            // This only logs the time gap at each segment boundary; it does not
                            // change any times.
                            Log.i(TAG, "Gap between segments:" + (copiedSensor.getTimeInS() - newSensorList.get(newSensorList.size() - 1).getTimeInS()));
                            first = false;
                        }
                        newSensorList.add(copiedSensor);
                    }
                }
            }
            prevDuration += startOffsetTimes[i + 1] - startOffsetTimes[i];
        }
        sensors.clear();
        sensors.addAll(newSensorList);
        distributeAndResample();
    }

    synchronized public void mergeSensorDataWithGaps(float[] startOffsetTimes) {
        Log.i(TAG, "mergeSensorDataWithGaps()");
        if (sensors.size() == 0) {
            return;
        }

        double duration;
        List<Sensor> newSensorList = new ArrayList<>();
        // Times are captured before any retiming, so every triple tests the pre-merge time even
        // after an earlier triple has moved the entry.
        double[] origTimes = new double[sensors.size()];
        for (int k = 0; k < origTimes.length; k++) {
            origTimes[k] = sensors.get(k).getTimeInS();
        }

        // startOffsetTimes holds [start, end, newStart] triples, and one or two trailing values
        // are ignored. Unlike mergeSensorData, the original objects are retimed in place, so the
        // per-type lists see the new times before redistribution. Example: with {10, 20, 100}, an
        // entry at 12 s moves to 102 s.
        for (int i = 0; i < startOffsetTimes.length - 2; i += 3) {
            Log.i(TAG, "Merging Segment " + i / 3 + " StartTime:" + startOffsetTimes[i] + " EndTime:" + startOffsetTimes[i + 1] + " Offset:" + startOffsetTimes[i + 2]);
            for (int k = 0; k < sensors.size(); k++) {
                duration = origTimes[k];
                if (duration < startOffsetTimes[i] || duration >= startOffsetTimes[i + 1]) {
                    continue;
                }
                Sensor origSensor = sensors.get(k);
                origSensor.setTimeInS(origTimes[k] - startOffsetTimes[i] + startOffsetTimes[i + 2]);
                newSensorList.add(origSensor);
            }
        }
        sensors.clear();
        sensors.addAll(newSensorList);
        distributeAndResample();
    }

    synchronized private void distributeAndResample() {
        // Clears only the per-type lists, then sorts the master list by Sensor's natural order and
        // appends each entry to its type's list. The per-type lists therefore inherit that order.
        reset(false);

        Collections.sort(sensors);

        for (int i = 0; i < sensors.size(); i++) {
            ((List<Sensor>) sensorsByType.get(sensors.get(i).getType())).add(sensors.get(i));
        }

        if(null != videoUrl){
            // Uses the content duration in seconds, so factor is GPS entries per second,
            // truncated. Example: 300 fixes over a 60 s video give factor 5, and resampling runs
            // only when this is above 1.
            float duration = LibraryCommonUtils.getContentDurationSeconds(videoUrl);
            ArrayList<Sensor> gpsSensors = (ArrayList<Sensor>) sensorsByType.get(Sensor.Type.GPS);
            Log.d(TAG, "Video duration: " +duration + " gps values: " + gpsSensors.size());
            int factor = (int) (gpsSensors.size() / duration);
            if(factor > 1){
                // Keep every factor-th entry, re-timed to the consecutive original times
                resampled = true;
                Enumeration<Sensor.Type> keysIterator = sensorsByType.keys();
                while (keysIterator.hasMoreElements()){
                    Sensor.Type currKey = keysIterator.nextElement();
                    if(((ArrayList<Sensor>)sensorsByType.get(currKey)).size() > 0){
                        ArrayList<Sensor> tmps = new ArrayList<>();
                        ArrayList<Sensor> origSensors = ((ArrayList<Sensor>)sensorsByType.get(currKey));
                        double[] origTimes = new double[origSensors.size()];
                        for (int t = 0; t < origTimes.length; t++) {
                            origTimes[t] = origSensors.get(t).getTimeInS();
                        }
                        // Every type's list keeps entries 0, f, 2f and so on. Kept entry number j
                        // takes the original time of entry j. Example: with factor 5, entry 5 gets
                        // entry 1's time, and 12 entries shrink to 3. The entries are the same
                        // objects held in the master list, so it sees the new times but keeps its
                        // full length.
                        for(int i =0, j=0;i<origSensors.size();i+=factor, j++){
                            Sensor origSensor = origSensors.get(j);
                            Sensor newSensor = origSensors.get(i);
                            newSensor.setTimeInS(origTimes[j]);
                            tmps.add(newSensor);
                        }

                        ((ArrayList<Sensor>)sensorsByType.get(currKey)).clear();
                        sensorsByType.put(currKey, tmps);
                    }
                }
            }
        }

    }

    /**
     * Clears the list objects in place rather than replacing them. Header fields and the resampled
     * flag are kept.
     */
    synchronized private void reset(boolean resetSensors) {
        if (resetSensors) {
            sensors.clear();
        }
        for (Sensor.Type type : Sensor.Type.values()) {
            List<Sensor> sensors = (List<Sensor>) sensorsByType.get(type);
            if (sensors != null) {
                sensors.clear();
            }
        }
    }

    /**
     * Adds a single GPS entry built from the photo's stored location, with mode 1, time 0 and zero
     * altitude, speed, bearing and accuracy. Any existing entries are kept. Nothing is added if
     * GPS is excluded by the type list or the photo has no location.
     */
    public void readFromPhoto(String filePath, List<Sensor.Type> listOfSourceTypes) {
        Sensor.GpsSensor newSensor;

        if (null != listOfSourceTypes && !listOfSourceTypes.contains(Sensor.Type.GPS)) {
            Log.e(TAG, "readFromPhoto() type GPS not in type list!");
            return;
        }

        PointF latLon = BitmapUtils.readGpsLocation(filePath);
        if (null == latLon) {
            return;
        }
        newSensor = new Sensor().new GpsSensor(
                (short) 1,
                0,
                0,
                latLon.x,
                latLon.y,
                0f,
                0,
                0,
                (short) 0);
        sensors.add(newSensor);
        distributeAndResample();

        for (Sensor.Type type : Sensor.Type.values()) {
            List<Sensor> sensors = (List<Sensor>) sensorsByType.get(type);
            if (sensors != null && sensors.size() > 0)
                Log.i(TAG, type.name() + " entries:" + sensors.size() + " Mode:" + (int) sensors.get(0).getMode());
        }
    }

    /**
     * Paths starting with "http", including https, are rejected with null. The raw bytes are
     * returned to the caller. When the reader returns null, nothing is parsed, so stored lists
     * stay as they were even without append.
     */
    public byte[] readFromFile(String url, boolean bAppendToLists, float timeOffset, List<Sensor.Type> listOfSourceTypes) {
        byte[] sensorData = null;
        if (url.startsWith("http")) {
            Log.d(TAG, "Don't read sensor data from web file: " + url);
            return null;
        }

        sensorData = Mp4MetadataReader.getSensorData(url);
        if (null != sensorData) {
            readSensorDataArray(sensorData, bAppendToLists, timeOffset, listOfSourceTypes);
        }
        return sensorData;
    }

    /**
     * Clears the master and per-type lists; the header fields and the resampled flag remain.
     */
    public void release(String from) {
        Log.i(TAG, "release() called from " + from);
        reset(true);
    }

    /**
     * Builds a sequence of "rawGpsTimeline" members without enclosing braces. Each one ends in
     * ",\n", and the final two characters are cut so the last member has no trailing comma.
     * Seconds are the truncated entry time plus startTime; for example, 12.7 s with startTime 1000
     * gives 1012. Zero or one item returns an empty string.
     */
    public String toRawGpsTimelineJson(List<Sensor.GpsSensor> items, long startTime){
        String rawGpsTimelineTemplate = "";
        if(items.size() > 1){
            for(Sensor.GpsSensor item:items){
                rawGpsTimelineTemplate += "\"rawGpsTimeline\": {\n" +
                        "  \"latLngPair\": {\n" +
                        "    \"latitude\": " + item.getLatitude() + ",\n" +
                        "    \"longitude\": " + item.getLongitude() + "\n" +
                        "  },\n" +
                        "  \"altitude\": " + item.getAltitude() + ",\n" +
                        "  \"gpsRecordTimestampUnixEpoch\": {\n" +
                        "    \"seconds\": " + ((long)item.getTimeInS() + startTime) + "\n" +
                        "}\n" +
                        "},\n";
            }
        }

        return items.size() > 1 ? rawGpsTimelineTemplate.substring(0, rawGpsTimelineTemplate.length()-2) : rawGpsTimelineTemplate;
    }

    /**
     * True once any redistribution has thinned the lists, even if later data was not thinned.
     */
    public boolean isResampled(){
        return resampled;
    }
}
