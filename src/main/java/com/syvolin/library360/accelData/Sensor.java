/*
 * Models timestamped sensor records read from and written to byte arrays. Each record starts with
 * a ten-byte header: a one-byte type code, a one-byte mode, and two four-byte time words, high
 * word first. Each subclass appends its payload by chaining to its parent's parse and write. Type
 * maps wire codes to record kinds and reads any unmatched code as Unknown. Times are tick counts
 * split into high and low words, turned into seconds by a static timeFactor shared by every
 * record. The inner classes are non-static, so each is created through a Sensor instance, and
 * GpsSensor adds distance totals, thinning of slow points and Kalman smoothing.
 */
package com.syvolin.library360.accelData;

import android.util.Log;

import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class of timestamped sensor samples
 */
public class Sensor implements Comparable {

    /**
     * Weight of the high time word: timeHigh counts blocks of 2^32 ticks.
     */
    private static final double wrapScale = Math.pow(2.0, 32.0);

    /**
     * Ticks per second, shared by every record. It stays 1 until setTimeFactor accepts another
     * value.
     */
    private static long timeFactor = 1;

    /**
     * A new factor is accepted only while the stored one is 1 and the new one is non-zero. Once a
     * different factor is held, other values are logged and ignored. Example: 1000 is stored, a
     * later 100 is rejected, and another 1000 is accepted with no change.
     */
    protected static void setTimeFactor(long timeFactor) {
        Log.i("Sensor", "setTimeFactor(): " + timeFactor);
        if (Sensor.timeFactor != 1 && Sensor.timeFactor != timeFactor) {
            Log.e("Sensor", "Error: Mixing different time factors not allowed!");
        }
        else if (timeFactor != 0){
            Sensor.timeFactor = timeFactor;
        }
        else Log.e("Sensor", "Error: Can't set time factor to 0!");
    }

    /**
     * Each constant pairs its wire code with the class used for that record kind.
     */
    public enum Type {
        Unknown(-1, ExtendedSensor.class),
        Accel(1, AccelSensor.class),
        Gyro(2, GyroSensor.class),
        Magnet(3, MagnetSensor.class),
        Pressure(4, PressureSensor.class),
        GPS(5, GpsSensor.class),
        RotationVector(6, RotationVectorSensor.class),
        Heartrate(50, HeartrateSensor.class),
        RawAccel(101, RawAccelSensor.class),
        RawGyro(102, RawGyroSensor.class),
        RawMagnet(103, RawMagnetSensor.class),
        RawPressure(104, RawPressureSensor.class),
        Fusion(250, FusionSensor.class),
        ;

        private final int code;
        private final Class dataClass;

        Type(int code, Class dataClass) {
            this.code = code;
            this.dataClass = dataClass;
        }

        /**
         * Linear search over all constants; any code with no match yields Unknown.
         */
        public static Type fromCode(short code) {
            for (Type type : Type.values()) {
                if (type.code == code) return type;
            }
            return Unknown;
        }

        @Override
        public String toString() {
            return " Type:" + this.name();
        }
    }

    private Type type;
    /**
     * The header's second byte, kept and written back as read.
     */
    private short mode;
    /**
     * Together timeLow and timeHigh form a tick count of timeLow + timeHigh * 2^32.
     */
    private long timeLow;
    private long timeHigh;

    protected Sensor(){}

    protected Sensor(Type type, short mode, long timeLow, long timeHigh) {
        this.type = type;
        this.mode = mode;
        this.timeLow = timeLow;
        this.timeHigh = timeHigh;
    }

    /**
     * Copies header fields only; subclass copy constructors add their payload fields.
     */
    protected Sensor(Sensor original) {
        this.type = original.type;
        this.mode = original.mode;
        this.timeLow = original.timeLow;
        this.timeHigh = original.timeHigh;
    }

    public Type getType() {
        return type;
    }

    public short getMode() {
        return mode;
    }

    protected long getRawTime() {
        return timeLow;
    }

    protected long getRawTimeFraction() { return timeHigh; }

    /**
     * Example: timeHigh 1, timeLow 0 and timeFactor 1000 give 4294967296 / 1000 = 4294967.296 s.
     * setTimeFactor never stores 0, so the second branch is not reached through it.
     */
    public double getTimeInS() {
        return timeFactor != 0
                ? (double) (timeLow + timeHigh * wrapScale) / timeFactor
                : (double) (timeLow + timeHigh * wrapScale);
    }


    /**
     * @param time In seconds
     */
    public void setTimeInS(double time) {

        // This is the inverse of getTimeInS. 4294967.296 s at factor 1000 becomes
        // 4294967296 ticks, so timeHigh is 1 and timeLow is 0. The long casts drop fractional
        // ticks.
        if (timeFactor != 0) time *= timeFactor;

        // temp counts whole 2^32-tick blocks, and timeLow keeps the remainder.
        long temp = (long)(time / wrapScale);

        timeLow = (long)(time - (temp * wrapScale));
        timeHigh = temp;
    }

    /**
     * Reads the ten-byte header in wire order, high time word before low. Returns the offset just
     * past it, so subclasses continue from there.
     */
    protected int parse(byte[] data, int startAt) {
        this. type = Type.fromCode(LibraryCommonUtils.readUnsignedByte(data, startAt++));
        this.mode = LibraryCommonUtils.readUnsignedByte(data, startAt++);
        this.timeHigh = LibraryCommonUtils.readInt(data, startAt);
        startAt += 4;
        this.timeLow = LibraryCommonUtils.readInt(data, startAt);
        startAt += 4;
        return startAt;
    }

    /**
     * Writes the header in the order parse reads it, advancing by the byte counts the writers
     * return, and returns the offset after it.
     */
    protected int write(byte[] data, int startAt) {
        startAt += LibraryCommonUtils.writeByte((short) this.type.code, data, startAt);
        startAt += LibraryCommonUtils.writeByte(this.mode, data, startAt);
        startAt += LibraryCommonUtils.writeInt(timeHigh, data, startAt);
        startAt += LibraryCommonUtils.writeInt(timeLow, data, startAt);
        return startAt;
    }

    @Override
    public int compareTo(Object o) {
        return compareByTime((Sensor) o);
    }

    /**
     * Compares the seconds values instead of subtracting them, so the result is only -1, 0 or 1
     * and cannot overflow. Records of different kinds sort together by time.
     */
    public int compareByTime(Sensor sensor) {
        double a1 = this.getTimeInS();
        double a2 = sensor.getTimeInS();

        return a1 > a2 ? 1 : a1 < a2 ? -1 : 0;
    }

    @Override
    public String toString() {
        return  "Type:" + getType().name() +
                " TimeStamp in S:" + getTimeInS() +
                " Mode:" + mode;
    }



    // a sensor sample with a three-axis vector
    protected class VectorSensor extends Sensor {

        private float vectorX;
        private float vectorY;
        private float vectorZ;

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor) o);
        }

        protected VectorSensor(Type type, short mode, long timeLow, long timeHigh, float vectorX, float vectorY, float vectorZ) {
            super(type, mode, timeLow, timeHigh);
            this.vectorX = vectorX;
            this.vectorY = vectorY;
            this.vectorZ = vectorZ;
        }

        /**
         * Leaves the vector at zero for constructors that fill it by parsing.
         */
        protected VectorSensor() {
        }

        protected VectorSensor(VectorSensor original) {
            super(original);
            this.vectorX = original.vectorX;
            this.vectorY = original.vectorY;
            this.vectorZ = original.vectorZ;
        }

        public float getVectorX() {
            return vectorX;
        }

        public float getVectorY() {
            return vectorY;
        }

        public float getVectorZ() {
            return vectorZ;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            // The payload is three four-byte floats, X then Y then Z, so a record is 22 bytes.
            startAt = super.parse(data, startAt);
            this.vectorX = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            this.vectorY = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            this.vectorZ = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            return startAt;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.vectorX, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.vectorY, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.vectorZ, data, startAt);
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " X:" + getVectorX() +
                    " Y:" + getVectorY() +
                    " Z:" + getVectorZ();
        }
    }

    // a sensor sample with yaw, pitch and roll
    protected class OrientationSensor extends Sensor {

        private float yaw;
        private float pitch;
        private float roll;

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor) o);
        }

        /**
         * The values a, b and c become yaw, pitch and roll, in that order.
         */
        protected OrientationSensor(Type type, short mode, long timeLow, long timeHigh, float a, float b, float c) {
            super(type, mode, timeLow, timeHigh);
            this.yaw = a;
            this.pitch = b;
            this.roll = c;
        }

        protected OrientationSensor() {
        }

        protected OrientationSensor(OrientationSensor original) {
            super(original);
            this.yaw = original.yaw;
            this.pitch = original.pitch;
            this.roll = original.roll;
        }

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public float getRoll() {
            return roll;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            // Same layout as VectorSensor: three floats after the header, here yaw, pitch and
            // roll.
            startAt = super.parse(data, startAt);
            this.yaw = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            this.pitch = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            this.roll = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            return startAt;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.yaw, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.pitch, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.roll, data, startAt);
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " Yaw:" + getYaw() +
                    " Pitch:" + getPitch() +
                    " Roll:" + getRoll();
        }
    }

    // a sensor sample with pressure and temperature
    protected class EnvironmentSensor extends Sensor {

        private float pressure;
        private float temperature;

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor) o);
        }

        protected EnvironmentSensor() {
        }

        protected EnvironmentSensor(EnvironmentSensor original) {
            super(original);
            this.pressure = original.pressure;
            this.temperature = original.temperature;
        }

        public float getPressure() {
            return pressure;
        }

        public float getTemperature() {
            return temperature;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            // The payload is pressure then temperature, two floats, eight bytes after the header.
            startAt = super.parse(data, startAt);
            this.pressure = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            this.temperature = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            return startAt;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.pressure, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.temperature, data, startAt);
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " Pressure:" + getPressure() +
                    " Temperature:" + getTemperature();
        }
    }

    /**
     * A sensor that has a heartrate reading
     */
    public class HeartrateSensor extends Sensor {

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor) o);
        }

        short heartRate;

        /**
         * The call dispatches to the override below, which reads the header and then a two-byte
         * heart rate.
         */
        protected HeartrateSensor(byte[] data, int startAt) {
            parse(data, startAt);
        }

        protected HeartrateSensor(HeartrateSensor original) {
            super(original);
            this.heartRate = original.heartRate;
        }

        public short getHeartRate() {
            return heartRate;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            startAt = super.parse(data, startAt);
            this.heartRate = LibraryCommonUtils.readShort(data, startAt);
            startAt += 2;
            return startAt;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeShort(this.heartRate, data, startAt);
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " Heartrate:" + getHeartRate();
        }
    }

    /**
     * A sensor that has a GPS reading
     */
    public class GpsSensor extends Sensor {

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor) o);
        }

        /**
         * Floor applied to accuracy in kalmanUpdate, so no reading counts as better than one
         * metre.
         */
        private final float baseAccuracy = 1; // in meters
        /**
         * Used twice: as the cutoff in correctEntries, and as the speed that drives variance
         * growth in kalmanUpdate.
         */
        private final float speedThreshold = 3; // minimum average speed in m/s
        private float variance = -1; // determines how sure we are, negative = undetermined
        /**
         * Output of kalmanUpdate, read by filterEntries after each call.
         */
        private double filteredLatitude, filteredLongitude;
        private float latitude;
        private float longitude;
        private float altitude;
        /**
         * speedCm and bearingCm are hundredths carried as unsigned 16-bit values on the wire, so
         * 655.35 is the largest value they can hold.
         */
        private int speedCm;
        private int bearingCm;
        /**
         * A signed 16-bit value in hundredths of a metre.
         */
        private short accuracyCm;
        /**
         * Running total set by refineEntries. It is not part of the wire format and stays zero
         * after parsing.
         */
        private float distance;
        /**
         * Timestamp in milliseconds of the last update that advanced the Kalman state.
         */
        private long fixTime;

        protected GpsSensor(short mode, long timeLow, long timeHigh, float latitude, float longitude, float altitude,
                            int speedCm, int bearingCm, short accuracyCm) {
            super(Type.GPS, mode, timeLow, timeHigh);
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speedCm = speedCm;
            this.bearingCm = bearingCm;
            this.accuracyCm = accuracyCm;
            this.distance = 0;
        }

        /**
         * Dispatches to the GPS override of parse, which reads the header and an 18-byte position
         * payload.
         */
        protected GpsSensor(byte[] data, int startAt) {
            parse(data, startAt);
        }

        /**
         * Copies the readings and distance, but not the filter state fields.
         */
        protected GpsSensor(GpsSensor original) {
            super(original);
            this.latitude = original.latitude;
            this.longitude = original.longitude;
            this.altitude = original.altitude;
            this.speedCm = original.speedCm;
            this.bearingCm = original.bearingCm;
            this.accuracyCm = original.accuracyCm;
            this.distance = original.distance;
        }

        public float getLatitude() {
            return latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public float getAltitude() {
            return altitude;
        }

        /**
         * Example: speedCm 250 gives 2.5 m/s, 9.0 km/h and about 5.59 mph.
         */
        public float getSpeed() {
            return speedCm / 100.0f;
        }

        public float getSpeedKmh() { return getSpeed() * 3.6f; }

        public float getSpeedMph() { return getSpeedKmh() * 0.621371f; }

        public float getBearing() {
            return bearingCm / 100.0f;
        }

        public float getAccuracy() {
            return accuracyCm / 100.0f;
        }

        /**
         * Stores the accuracy in whole centimetres, the unit of the wire format.
         */
        public void setAccuracy(float meters) {
            // The product is truncated, and values past the short range wrap in the cast.
            this.accuracyCm = (short) (meters * 100.0f);
        }

        public void setDistance( float meters ) {
            this.distance = meters;
        }

        public float getDistance() {
            return distance;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            // Wire order after the header: latitude, longitude and altitude as floats, then speed
            // and bearing as unsigned shorts and accuracy as a signed short.
            startAt = super.parse(data, startAt);
            this.latitude = LibraryCommonUtils.readFloat(data, startAt);
            startAt += Float.BYTES;
            this.longitude = LibraryCommonUtils.readFloat(data, startAt);
            startAt += Float.BYTES;
            this.altitude = LibraryCommonUtils.readFloat(data, startAt);
            startAt += Float.BYTES;
            this.speedCm = LibraryCommonUtils.readUnsignedShort(data, startAt);
            startAt += Short.BYTES;
            this.bearingCm = LibraryCommonUtils.readUnsignedShort(data, startAt);
            startAt += Short.BYTES;
            this.accuracyCm = LibraryCommonUtils.readShort(data, startAt);
            startAt += Short.BYTES;
            return startAt;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.latitude, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.longitude, data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.altitude, data, startAt);
            startAt += LibraryCommonUtils.writeUnsignedShort(this.speedCm, data, startAt);
            startAt += LibraryCommonUtils.writeUnsignedShort(this.bearingCm, data, startAt);
            startAt += LibraryCommonUtils.writeShort(this.accuracyCm, data, startAt);
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " Latitude:" + getLatitude() +
                    " Longitude:" + getLongitude() +
                    " Altitude:" + getAltitude() +
                    " Speed:" + getSpeed() +
                    " Bearing:" + getBearing() +
                    " Accuracy:" + getAccuracy();
        }

        /**
         * Calculate the cumulative distance between coordinates and store it on each sample
         * @param points The coordinates
         */
        protected synchronized void refineEntries(List<GpsSensor> points) {
            // An empty list is left as it is. The first point gets zero and each later point holds
            // the running total up to itself.
            if( points.size() > 0 ) {
                points.get(0).setDistance(0);
                float totalDistance = 0;
                for( int i = 1; i < points.size(); i++ ) {
                    double deltaLat = (points.get(i).getLatitude() - points.get(i-1).getLatitude()) * GeometryUtils.DEG_TO_RAD;
                    double deltaLon = (points.get(i).getLongitude() - points.get(i-1).getLongitude()) * GeometryUtils.DEG_TO_RAD;
                    double latitude1 = points.get(i-1).getLatitude() * GeometryUtils.DEG_TO_RAD;
                    double latitude2 = points.get(i).getLatitude() * GeometryUtils.DEG_TO_RAD;

                    double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                            Math.sin(deltaLon/2) +
                            Math.sin(deltaLon/2) * Math.cos(latitude1) * Math.cos(latitude2);
                            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

                    // alternate calculation
                    double sin_lat1_sin_lat2 = Math.sin(latitude1) * Math.sin(latitude2);
                    double cos_lat1_cos_lat2 = Math.cos(latitude1) * Math.cos(latitude2);
                    double cos_delta_lon = Math.cos(deltaLon);

                    // Central angle by the spherical law of cosines. Math.min caps the cosine at 1
                    // so that rounding for identical points never hands acos a value above 1,
                    // which would give NaN.
                    double temp = Math.acos(Math.min(1.0, sin_lat1_sin_lat2 + (cos_lat1_cos_lat2 * cos_delta_lon)));

                    // The angle in radians times EARTH_RADIUS, 6371, gives the step in kilometres,
                    // added to the running total.
                    totalDistance = (float)(totalDistance + temp * EARTH_RADIUS);

                    points.get(i).setDistance(totalDistance);
                }
            }
        }

        /**
         * Filters the provided list in place, keeping only every third of consecutive samples
         * below the speed threshold (3 m/s)
         * @param points The coordinates
         *
         */
        protected synchronized void correctEntries(List<GpsSensor> points) {
            // Counts consecutive slow points and resets on any point at or above the threshold.
            int pointsRemoved = 0;

            for( int i = 0; i < points.size(); i++ ) {
                if( points.get(i).getSpeed() < speedThreshold ) {
                    // A slow point is kept when the run counter is a multiple of three, so in a
                    // run of five slow points the first and fourth stay.
                    if( pointsRemoved % 3 != 0 ) {
                        // Steps the index back so that the element that moved into slot i is
                        // checked next.
                        points.remove(i--);
                    }
                    pointsRemoved++;
                } else {
                    pointsRemoved = 0;
                }
            }
        }

        // returns copies of the points with positions run through kalmanUpdate()
        protected synchronized List<GpsSensor> filterEntries(List<GpsSensor> points ) {
            List<GpsSensor> smoothedPoints = new ArrayList<>();

            // Resets the filter so each call starts from the first point's raw position.
            variance = -1;
            for( GpsSensor point : points ) {
                // Seconds become milliseconds, the unit kalmanUpdate uses for its time step.
                kalmanUpdate(point.getLatitude(), point.getLongitude(), point.getAccuracy(), (long)( 1000 * point.getTimeInS() ));

                // A copy made through a fresh outer instance with only latitude and longitude
                // replaced, so the input points keep their values.
                GpsSensor newPoint = new Sensor().new GpsSensor(point);
                newPoint.longitude = (float)filteredLongitude;
                newPoint.latitude = (float)filteredLatitude;
                smoothedPoints.add(newPoint);
            }

            return smoothedPoints;
        }

        /**
         * Add a new latitude/longitude measurement.
         *
         * @param newLatitude, new GPS measurement of position
         * @param newLongitude
         * @param accuracy, the standard deviation of the GPS position measurement
         * @param timeStamp, time of measurement
         */

        public void kalmanUpdate(double newLatitude, double newLongitude, float accuracy, long timeStamp) {

            // Example: an accuracy of 0.4 is raised to 1.
            if (accuracy < baseAccuracy) accuracy = baseAccuracy;

            if (variance < 0) {
                // if variance < 0, object is uninitialised, so initialise with current values
                fixTime = timeStamp;
                filteredLatitude = newLatitude;
                filteredLongitude = newLongitude;
                variance = accuracy * accuracy;

            } else {

                // else apply Kalman filter methodology -- system dynamics constant postion model

                long timeInc_ms = timeStamp - fixTime;
                // A zero or negative step leaves variance and fixTime as they are. Example: a 1000
                // ms step adds 1000 * 3 * 3 / 1000 = 9 to variance.
                if (timeInc_ms > 0) {
                    // time has moved on, so the uncertainty in the current position increases
                    variance += timeInc_ms * speedThreshold * speedThreshold / 1000;
                    fixTime = timeStamp;
                }

                // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
                // Note that because of system dynamics constant position model, Covariance = Variance

                float K = variance / (variance + accuracy * accuracy);

                // update filtered position
                filteredLatitude += K * (newLatitude - filteredLatitude);
                // Example: variance 34 and accuracy 5 give K = 34 / 59, about 0.58. The estimate
                // moves 58 percent of the way toward the measurement, and variance falls to about
                // 14.4.
                filteredLongitude += K * (newLongitude - filteredLongitude);

                // update error covariance
                variance = (1 - K) * variance;
            }
        }
    }

    // earth's radius in km
    private static final double EARTH_RADIUS = 6371;

    public class AccelSensor extends VectorSensor {

        public AccelSensor(short mode, long timeLow, long timeHigh, float vectorX, float vectorY, float vectorZ) {
            super(Type.Accel, mode, timeLow, timeHigh, vectorX, vectorY, vectorZ);
        }

        /**
         * Explicitly uses VectorSensor's parse; the end offset it returns is not kept.
         */
        public AccelSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    public class GyroSensor extends VectorSensor {

        public GyroSensor(short mode, long timeLow, long timeHigh, float vectorX, float vectorY, float vectorZ) {
            super(Type.Gyro, mode, timeLow, timeHigh, vectorX, vectorY, vectorZ);
        }

        public GyroSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    /**
     * A sensor that has pressure and temperature data
     */
    public class PressureSensor extends EnvironmentSensor {

        /**
         * Reads the header and then EnvironmentSensor's pressure and temperature.
         */
        public PressureSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    public class MagnetSensor extends VectorSensor {

        public MagnetSensor(short mode, long timeLow, long timeHigh, float vectorX, float vectorY, float vectorZ) {
            super(Type.Magnet, mode, timeLow, timeHigh, vectorX, vectorY, vectorZ);
        }

        public MagnetSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }

    }

    // orientation from sensor fusion
    public class FusionSensor extends OrientationSensor {

        /**
         * vectorX, vectorY and vectorZ are stored as yaw, pitch and roll.
         */
        public FusionSensor(short mode, long timeLow, long timeHigh, float vectorX, float vectorY, float vectorZ) {
            super(Type.Fusion, mode, timeLow, timeHigh, vectorX, vectorY, vectorZ);
        }

        public FusionSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    /**
     * A sensor of unknown type whose 32 raw bytes are kept as they are and written back unchanged.
     */
    public class ExtendedSensor extends Sensor {

        @Override
        public int compareTo(Object o) {
            return super.compareByTime((Sensor)o);
        }

        /**
         * The record's first 32 bytes, header included, as read at construction.
         */
        byte[] extra = null;

        public ExtendedSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
            // copyOfRange pads with zeros when fewer than 32 bytes remain after startAt.
            extra = Arrays.copyOfRange(data, startAt, startAt + 32);
        }

        protected ExtendedSensor(ExtendedSensor original) {
            super(original);
            // Arrays.copyOf gives the copy its own array, so the two records do not share bytes.
            this.extra = Arrays.copyOf(original.extra, original.extra.length);
        }

        @Override
        protected int write(byte[] data, int startAt) {
            int headerEnd = super.write(data, startAt);
            int offset = headerEnd - startAt;
            // Type.Unknown's code is -1, so the header write overwrote the original type byte;
            // this restores it from extra. Mode and time in the header still come from the fields.
            data[startAt] = extra[0];
            // Copies the rest of the 32 bytes after the header, 22 bytes for a ten-byte header,
            // and reports a 32-byte record.
            System.arraycopy(extra, offset, data, headerEnd, 32 - offset);
            return startAt + 32;
        }
    }

    public class RawAccelSensor extends VectorSensor {

        public RawAccelSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    public class RawGyroSensor extends VectorSensor {

        public RawGyroSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    public class RawMagnetSensor extends VectorSensor {

        public RawMagnetSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    /**
     * A sensor that has pressure and temperature data
     */
    public class RawPressureSensor extends EnvironmentSensor {

        public RawPressureSensor(byte[] data, int startAt) {
            super.parse(data, startAt);
        }
    }

    public class RotationVectorSensor extends VectorSensor {

        private float scalar;

        /**
         * parse resolves to the override below, reading the header, three vector floats and the
         * scalar, 26 bytes in all.
         */
        protected RotationVectorSensor(byte[] data, int startAt) {
            super();
            parse(data, startAt);
        }

        protected RotationVectorSensor(RotationVectorSensor original) {
            super(original);
            this.scalar = original.scalar;
        }

        public float getScalar() {
            return scalar;
        }

        @Override
        protected int write(byte[] data, int startAt) {
            startAt = super.write(data, startAt);
            startAt += LibraryCommonUtils.writeFloat(this.scalar, data, startAt);
            return startAt;
        }

        @Override
        protected int parse(byte[] data, int startAt) {
            startAt = super.parse(data, startAt);
            this.scalar = LibraryCommonUtils.readFloat(data, startAt);
            startAt += 4;
            return startAt;
        }

        @Override
        public String toString() {
            return  super.toString() +
                    " Scalar:" + getScalar();
        }
    }
}
