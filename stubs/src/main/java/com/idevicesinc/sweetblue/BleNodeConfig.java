// Stand-in for SweetBlue's BleNodeConfig (com.idevicesinc.sweetblue, not served here) with its
// ReconnectFilter under the mangled names the app uses: a(b) onEvent, a_2 Please (d() stopRetrying),
// b ReconnectEvent. The stand-in asks the filter on link loss and never reconnects by itself.
package com.idevicesinc.sweetblue;

public class BleNodeConfig {

    /** ReconnectFilter: asked after a link loss whether to try again. */
    public interface ReconnectFilter {

        a_2 a(b e);

        /** Please: the filter's answer; the only one the stand-in knows is stopRetrying. */
        class a_2 {
            private static final a_2 STOP_RETRYING = new a_2();

            private a_2() {
            }

            /** stopRetrying */
            public static a_2 d() {
                return STOP_RETRYING;
            }
        }

        /** ReconnectEvent: the device that lost its link. */
        class b {
            private final BleDevice device;

            b(BleDevice device) {
                this.device = device;
            }

            @Override
            public String toString() {
                return "ReconnectEvent{device=" + device + "}";
            }
        }
    }
}
