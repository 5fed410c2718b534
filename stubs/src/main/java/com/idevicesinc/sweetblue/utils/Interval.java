// Stand-in for SweetBlue's Interval (com.idevicesinc.sweetblue.utils, not served here): millis(ms) a
// length of time, INFINITE none.
package com.idevicesinc.sweetblue.utils;

public class Interval {
    public static final Interval INFINITE = new Interval(-1);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    public static Interval millis(long millis) {
        return new Interval(millis);
    }

    /** The length in milliseconds, or -1 for INFINITE. */
    public long millis() {
        return millis;
    }

    public boolean isInfinite() {
        return millis < 0;
    }
}
