/*
 * Login body with a fixed type of basic, plus the caller's credential sent under the JSON key
 * value.
 */
package com.syvolin.fly360.data.net.request;

import com.google.gson.annotations.SerializedName;

public class BasicLoginRequest {
    public final String type = "basic";
    @SerializedName("value")
    public final String credential;

    public BasicLoginRequest(String credential) {
        this.credential = credential;
    }
}
