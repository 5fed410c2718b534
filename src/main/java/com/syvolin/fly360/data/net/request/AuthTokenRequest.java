/*
 * Holds a username and password in immutable public fields, serialized as a request body.
 */
package com.syvolin.fly360.data.net.request;

public class AuthTokenRequest {
    public final String username;
    public final String password;

    public AuthTokenRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
