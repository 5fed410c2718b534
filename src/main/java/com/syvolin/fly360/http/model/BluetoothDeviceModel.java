package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

/**
 * One Bluetooth device (a headset) as the camera reports it from /360fly/bluetooth/scan: its id on
 * the camera, its name, and whether it is connected, connecting, bonded and paired.
 */
public class BluetoothDeviceModel {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("connected")
    private boolean connected;

    @SerializedName("connecting")
    private boolean connecting;

    @SerializedName("bonded")
    private boolean bonded;

    @SerializedName("paired")
    private boolean paired;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isBonded() {
        return bonded;
    }

    public boolean isPaired() {
        return paired;
    }
}
