package com.syvolin.fly360.entities;

import android.net.Network;

import com.syvolin.library360.utils.FlyConnectionUtils;

/**
 * Holds a single String, which is null until setValue is called.
 * <p>
 * FlyDevice keeps its camera connection in one: the value is the camera's address, and the
 * address getters below all return it, as the host part that request paths start with (for
 * example "192.168.2.1" in "192.168.2.1/360fly/info").
 */
public class StringEntity extends BaseEntity {
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }

    public String getIpAddress() {
        return value;
    }

    public String getAddress() {
        return value;
    }

    public String getHost() {
        return value;
    }

    public String getBaseUrl() {
        return value;
    }

    /**
     * The network the camera is reached through (its own Wi-Fi), or null while none is known.
     */
    public Network getNetwork() {
        return FlyConnectionUtils.getFlyNetwork();
    }
}
