/*
 * Gson model for a recording trigger: a type string plus boxed sensitivity, delay, duration and
 * buffer, which stay null when the JSON omits them. The nested enum pairs each trigger kind with a
 * wire string and a bit flag.
 */
package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

public class FlyCameraTrigger {
    /**
     * Flags 1, 2 and 4 are distinct bits, so several trigger kinds can be ORed into one mask
     * without overlap.
     */
    public enum TriggerType {Accelerometer("accel", (short) 1), Motion("motion", (short) 2), Audio("audio", (short) 4);

        private String value;
        private short flag;

        TriggerType(String value, short flag) {
            this.value = value;
            this.flag = flag;
        }

        public String getValue() {
            return value;
        }

        public short getFlag() {
            return flag;
        }
    }

    /**
     * Holds a plain string rather than a TriggerType, so whatever text the JSON carries is kept as
     * it is.
     */
    @SerializedName("type")
    private String type;

    @SerializedName("sensitivity")
    private Integer sensitivity;

    @SerializedName("delay")
    private Integer delay;

    @SerializedName("duration")
    private Integer duration;

    @SerializedName("buffer")
    private Integer buffer;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getBuffer() { return buffer; }

    public void setBuffer(Integer buffer) { this.buffer = buffer; }

    /**
     * Accelerometer gets 10; every other type, and null, gets 0.
     */
    public static Integer defaultSensitivity(TriggerType type) {
        return (type != null && type.equals(TriggerType.Accelerometer)) ? 10 : 0;
    }
}
