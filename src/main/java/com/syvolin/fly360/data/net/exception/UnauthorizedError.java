/*
 * Marks a 401 response; the constructor fixes the status code.
 */
package com.syvolin.fly360.data.net.exception;

public class UnauthorizedError extends Exception {
    private final int statusCode;

    public UnauthorizedError() {
        super();
        this.statusCode = 401;
    }
}
