/*
 * Wraps a non-I/O failure, or a response outside the 4xx and 5xx ranges.
 */
package com.syvolin.fly360.data.net.exception;

public class UnexpectedError extends Exception {
    public UnexpectedError(Throwable throwable) {
        super(throwable);
    }
}
