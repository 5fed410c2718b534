/*
 * Names the camera's recording profiles and maps each one to its camera-side string. It also looks
 * up a profile by that string and gives a position for time-lapse profiles.
 */
package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

public enum FlyCameraProfile {
    /**
     * Only this constant carries a Gson serialized name; Gson maps the other constants by their
     * constant names.
     */
    @SerializedName("proMode_2880sq_30fps") ProMode("proMode_2880sq_30fps"),

    FullRes24("standard_2880sq_24fps"),

    EquiRect("stream_1440e_30fps"),

    FrontFacing1584p("frontFacing_1584p_30fps"),
    FrontFacing1440p("frontFacing_1440p_30fps"),

    SlowMotion("slowMotion_1728sq_60fps"),

    TimeLapse2fps("timeLapse_2880sq_2fps"),
    TimeLapse1fps("timeLapse_2880sq_1fps"),
    TimeLapse2sec("timeLapse_2880sq_2sec"),
    TimeLapse5sec("timeLapse_2880sq_5sec"),
    TimeLapse10sec("timeLapse_2880sq_10sec"),
    TimeLapse30sec("timeLapse_2880sq_30sec"),
    TimeLapse60sec("timeLapse_2880sq_60sec")
    ;

    public static final FlyCameraProfile DEFAULT_PROFILE = ProMode;
    public static final FlyCameraProfile DEFAULT_TIME_LAPSE = TimeLapse1fps;
    /**
     * Computed during class initialisation. DEFAULT_TIME_LAPSE is already set at that point, so
     * the switch returns 1.
     */
    private static final int TIME_LAPSE_FALLBACK_INDEX = timeLapseIndexOf(DEFAULT_TIME_LAPSE);

    private String value;

    FlyCameraProfile(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive match on the camera string, so "SLOWMOTION_1728SQ_60FPS" gives SlowMotion;
     * null input or no match gives null.
     */
    public static FlyCameraProfile fromValue(String value) {
        if (null == value) return null;
        for(FlyCameraProfile e : FlyCameraProfile.values()) {
            if (value.equalsIgnoreCase(e.value)) return e;
        }
        return null;
    }

    /**
     * Orders the time-lapse profiles from 2fps (0) to 60sec (6). Null, or a profile that is not
     * time-lapse such as ProMode, gets the fallback index 1.
     */
    public static int timeLapseIndexOf(FlyCameraProfile profile) {
        if (null == profile) return TIME_LAPSE_FALLBACK_INDEX;
        switch(profile) {
            case TimeLapse2fps: return 0;
            case TimeLapse1fps: return 1;
            case TimeLapse2sec: return 2;
            case TimeLapse5sec: return 3;
            case TimeLapse10sec: return 4;
            case TimeLapse30sec: return 5;
            case TimeLapse60sec: return 6;
        }
        return TIME_LAPSE_FALLBACK_INDEX;
    }
}
