/*
 * Gson model holding one camera mode number under the JSON key "mode", defaulting to 1.
 */
package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

public class CameraMode {

    @SerializedName("mode")
    private Integer mode = 1;

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }
}
