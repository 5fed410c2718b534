// Stand-in for the Twitter kit's Result under its mangled name (not served here).
package com.twitter.sdk.android.core;

public class i<T> {

    /** data */
    public final T a;

    public i(T data) {
        this.a = data;
    }
}
