/*
 * Records the 5xx status code of a failed response and carries no body.
 */
package com.syvolin.fly360.data.net.exception;

public class ServerError extends Exception {
    private final int statusCode;

    public ServerError(int statusCode) {
        super();
        this.statusCode = statusCode;
    }
}
