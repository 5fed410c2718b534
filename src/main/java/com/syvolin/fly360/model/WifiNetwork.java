package com.syvolin.fly360.model;

/**
 * One Wi-Fi network as the camera reports it from a scan, and as the user picks it to join:
 * status 0 not joined, 1 joining, 2 joined; security 0 open, 1 secured (the byte sent ahead of the
 * password).
 */
public class WifiNetwork {
    public String ssid = "";
    public int quality;
    public int signal;
    public int status;
    public String password = "";
    public byte security;

    public WifiNetwork() {
    }

    public WifiNetwork(String ssid, int quality, int signal, int status, String password, boolean secure) {
        this.ssid = ssid;
        this.quality = quality;
        this.signal = signal;
        this.status = status;
        this.password = password;
        this.security = (byte) (secure ? 1 : 0);
    }

    @Override
    public String toString() {
        return "WifiNetwork{" + ssid + ", signal=" + signal + ", status=" + status + ", security=" + security + "}";
    }
}
