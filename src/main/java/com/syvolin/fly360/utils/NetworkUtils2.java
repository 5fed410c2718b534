package com.syvolin.fly360.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.syvolin.fly360.FlyApplication;

public class NetworkUtils2
{
    public static ConnectivityManager getConnectivityManager( Context context )
    {
        return( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

    /**
     * True only when the active connection is Wi-Fi and its name is found in the app cache.
     */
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
                    // Drops the first and last characters, the surrounding quotes, so "\"lab\""
                    // becomes lab. A one-character name is passed on unchanged.
                    name = name.substring( 1, name.length() - 1 );
                }

                isConnected = ( FlyApplication.getCache( context ).getDeviceBySsid( name ) != null );
            }
        }

        return isConnected;
    }

    /**
     * Scans every network, not just the active one, and checks no connected state. Returns the
     * first Wi-Fi network whose name is in the cache, or null.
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
