/*
 * Mutable update body: username goes out as handle and info goes out as public_profile.
 */
package com.syvolin.fly360.data.net.request;

import com.google.gson.annotations.SerializedName;

public class UpdateUserRequest {
    @SerializedName("handle")
    public String username;
    @SerializedName("public_profile")
    public String info;
}
