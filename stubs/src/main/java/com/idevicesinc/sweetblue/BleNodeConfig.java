// Stand-in for SweetBlue's BleNodeConfig (com.idevicesinc.sweetblue, not served here) with its
// ReconnectFilter. The stand-in asks the filter on link loss and never reconnects by itself.
package com.idevicesinc.sweetblue;

public class BleNodeConfig {

    /** ReconnectFilter: asked after a link loss whether to try again. */
    public interface ReconnectFilter {

        Please onEvent(ReconnectEvent e);

        /** Please: the filter's answer; the only one the stand-in knows is stopRetrying. */
        class Please {
            private static final Please STOP_RETRYING = new Please();

            private Please() {
            }

            public static Please stopRetrying() {
                return STOP_RETRYING;
            }
        }

        /** ReconnectEvent: the device that lost its link. */
        class ReconnectEvent {
            private final BleDevice device;

            ReconnectEvent(BleDevice device) {
                this.device = device;
            }

            @Override
            public String toString() {
                return "ReconnectEvent{device=" + device + "}";
            }
        }
    }
}
