package com.syvolin.fly360.data.net.request;

/**
 * Serializes to a single email key, which is all the reset call posts.
 */
public class PassResetRequest {
    public final String email;

    public PassResetRequest(String email) {
        this.email = email;
    }
}
