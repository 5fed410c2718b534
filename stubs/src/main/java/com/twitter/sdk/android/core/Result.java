// Stand-in for the Twitter kit's Result (not served here): the data a successful call delivers.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
