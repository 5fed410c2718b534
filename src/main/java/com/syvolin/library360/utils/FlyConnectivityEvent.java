/*
 * An immutable event carrying one of four internet or device Wi-Fi availability states.
 */
package com.syvolin.library360.utils;

public class FlyConnectivityEvent
{
    public enum Type
    {
        INTERNET_AVAILABLE_STATUS, INTERNET_UNAVAILABLE_STATUS, FLY_WIFI_AVAILABLE_STATUS, FLY_WIFI_UNAVAILABLE_STATUS
    }

    private final Type type;

    public FlyConnectivityEvent(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }
}
