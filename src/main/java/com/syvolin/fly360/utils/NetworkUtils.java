/*
 * Classifies networks against the device list held in the application cache. Each check takes a
 * Wi-Fi network's NetworkInfo, strips the first and last characters of its extra info (the quoted
 * SSID) and looks the name up with getDeviceBySsid; a non-null result marks the network as known.
 * isCameraWifiConnected accepts any connected network except a known one. isConnectedToKnownWifi
 * accepts only a connected known one. findKnownWifiNetwork scans every network for the first known
 * one.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;

public class NetworkUtils {

    /**
     * Shows the given string resource as a short toast only when the check fails, and returns the
     * same result.
     */
    public static boolean checkNetworkOrToast(Context context, int msgResId) {
        boolean connected = isCameraWifiConnected(context);
        if (!connected) {
            Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static boolean isCameraWifiConnected(Context context ) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean result = false;
        if(networkInfo != null && networkInfo.isConnected()) {
            result = true;
        }

        // Connected non-Wi-Fi networks, such as mobile data, skip the lookup and stay true.
        if(result && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            String extraInfo = networkInfo.getExtraInfo();
            // "\"FLY_01\"" becomes "FLY_01"; strings of length 0 or 1 are left as they are, and
            // null is passed to the lookup unchanged.
            if(extraInfo != null && extraInfo.length() > 1) {
                extraInfo = extraInfo.substring(1, extraInfo.length() - 1);
            }
            // A known camera network does not count as a usable connection
            if(FlyApplication.getCache(context).getDeviceBySsid(extraInfo) != null) {
                result = false;
            }
        }
        return result;
    }

    public static ConnectivityManager getConnectivityManager( Context context )
    {
        return( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

    public static boolean isConnectedToKnownWifi( Context context )
    {
        boolean isConnected = false;
        ConnectivityManager cm = getConnectivityManager( context );
        NetworkInfo info = cm.getActiveNetworkInfo();
        if( info != null && info.isConnected() )
        {
            if( info.getType() == ConnectivityManager.TYPE_WIFI )
            {
                String name = info.getExtraInfo();

                //remove ""
                if( name != null && name.length() > 1 )
                {
                    name = name.substring( 1, name.length() - 1 );
                }

                // A disconnected or non-Wi-Fi active network leaves the result false without a
                // cache lookup.
                isConnected = ( FlyApplication.getCache( context ).getDeviceBySsid( name ) != null );
            }
        }

        return isConnected;
    }

    /**
     * Synchronized on the class; the break returns the first match in getAllNetworks order, and
     * the method returns null when no Wi-Fi network is in the cache.
     */
    synchronized public static Network findKnownWifiNetwork( Context context )
    {
        Network knownNetwork = null;

        ConnectivityManager cm = getConnectivityManager( context );
        Network[] networks =  cm.getAllNetworks();
        for( Network network : networks )
        {
            NetworkInfo info = cm.getNetworkInfo( network );
            if( info != null )
            {
                if( info.getType() == ConnectivityManager.TYPE_WIFI )
                {
                    String name = info.getExtraInfo();

                    //remove ""
                    if( name != null && name.length() > 1 )
                    {
                        name = name.substring( 1, name.length() - 1 );
                    }

                    if( FlyApplication.getCache( context ).getDeviceBySsid( name ) != null )
                    {
                        //Found a known wifi network
                        knownNetwork = network;
                        break;
                    }
                }
            }
        }

        return( knownNetwork );
    }
}
