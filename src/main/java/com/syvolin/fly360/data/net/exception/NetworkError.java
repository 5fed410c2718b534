/*
 * Wraps an I/O failure of a call, as ErrorFactory.fromThrowable builds it.
 */
package com.syvolin.fly360.data.net.exception;

public class NetworkError extends Exception {
    public NetworkError(Throwable throwable) {
        super(throwable);
    }
}
