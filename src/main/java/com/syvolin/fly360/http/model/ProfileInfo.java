/*
 * Gson model that reads only the current recording profile from the JSON key "profile".
 */
package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

public class ProfileInfo {

    @SerializedName("profile")
    private FlyCameraProfile profile;

    public FlyCameraProfile getProfile() {
        return profile;
    }
}
