// Stand-in for SweetBlue's Interval under its mangled name (com.idevicesinc.sweetblue.utils.m, not
// served here): a(millis) a length of time, b INFINITE.
package com.idevicesinc.sweetblue.utils;

public class m {
    /** INFINITE */
    public static final m b = new m(-1);

    private final long millis;

    private m(long millis) {
        this.millis = millis;
    }

    /** millis */
    public static m a(long millis) {
        return new m(millis);
    }

    /** The length in milliseconds, or -1 for INFINITE. */
    public long millis() {
        return millis;
    }

    public boolean isInfinite() {
        return millis < 0;
    }
}
