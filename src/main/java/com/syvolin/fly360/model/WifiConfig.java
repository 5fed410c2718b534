package com.syvolin.fly360.model;

/**
 * The camera's Wi-Fi configuration as the app sees it.
 */
public class WifiConfig {

    /**
     * How the camera's Wi-Fi runs: off or not connected (NONE), as its own access point (AP), or
     * joined to another network as a station (STA).
     */
    public enum Type {
        NONE,
        AP,
        STA;

        /**
         * True when the app reaches the camera through a Wi-Fi connection in this mode (AP or STA).
         */
        public boolean requiresConnection() {
            return this != NONE;
        }
    }
}
