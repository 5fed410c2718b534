// Stand-in for SweetBlue's BleManagerConfig under its mangled name a_2 (com.idevicesinc.sweetblue, not
// served here), with the options the app sets (A, g, i, E, L: kept, not acted on) and the ScanFilter
// c: a(b) onEvent gets each advert (b: d() scan record bytes, b() MAC address) and answers
// a_3.c() acknowledge or a_3.d() ignore.
package com.idevicesinc.sweetblue;

public class a_2 {
    public boolean A = true;
    public boolean g = true;
    public boolean i = true;
    public boolean E = true;
    public boolean L = true;

    /** ScanFilter */
    public interface c {

        a_3 a(b e);

        /** Please: whether the advert is let through to discovery. */
        class a_3 {
            private final boolean ack;

            private a_3(boolean ack) {
                this.ack = ack;
            }

            /** acknowledge */
            public static a_3 c() {
                return new a_3(true);
            }

            /** ignore */
            public static a_3 d() {
                return new a_3(false);
            }

            boolean acknowledged() {
                return ack;
            }
        }

        /** ScanEvent: one advert as received. */
        class b {
            private final String macAddress;
            private final String name;
            private final byte[] scanRecord;
            private final int rssi;

            b(String macAddress, String name, byte[] scanRecord, int rssi) {
                this.macAddress = macAddress;
                this.name = name;
                this.scanRecord = scanRecord;
                this.rssi = rssi;
            }

            /** macAddress */
            public String b() {
                return macAddress;
            }

            /** scanRecord: the raw advert bytes */
            public byte[] d() {
                return scanRecord;
            }

            @Override
            public String toString() {
                return "ScanEvent{" + macAddress + ", " + name + ", rssi=" + rssi + "}";
            }
        }
    }
}
