// Stand-in for SweetBlue's BleManagerConfig (com.idevicesinc.sweetblue, not served here), with the
// options the app sets under their mangled names (A, g, i, E, L: kept, not acted on) and the
// ScanFilter: onEvent gets each advert and answers Please.acknowledge() or Please.ignore().
package com.idevicesinc.sweetblue;

public class BleManagerConfig {
    public boolean A = true;
    public boolean g = true;
    public boolean i = true;
    public boolean E = true;
    public boolean L = true;

    public interface ScanFilter {

        Please onEvent(ScanEvent e);

        /** Please: whether the advert is let through to discovery. */
        class Please {
            private final boolean ack;

            private Please(boolean ack) {
                this.ack = ack;
            }

            public static Please acknowledge() {
                return new Please(true);
            }

            public static Please ignore() {
                return new Please(false);
            }

            boolean acknowledged() {
                return ack;
            }
        }

        /** ScanEvent: one advert as received. */
        class ScanEvent {
            private final String macAddress;
            private final String name;
            private final byte[] scanRecord;
            private final int rssi;

            ScanEvent(String macAddress, String name, byte[] scanRecord, int rssi) {
                this.macAddress = macAddress;
                this.name = name;
                this.scanRecord = scanRecord;
                this.rssi = rssi;
            }

            public String macAddress() {
                return macAddress;
            }

            /** The raw advert bytes */
            public byte[] scanRecord() {
                return scanRecord;
            }

            @Override
            public String toString() {
                return "ScanEvent{" + macAddress + ", " + name + ", rssi=" + rssi + "}";
            }
        }
    }
}
