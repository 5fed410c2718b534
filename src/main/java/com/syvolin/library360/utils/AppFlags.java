/*
 * Holds two process-wide static switches: one starts true and can only be cleared, the other
 * starts false and can only be set, each change logged at error level.
 */
package com.syvolin.library360.utils;

import android.util.Log;

public class AppFlags {

    private static final String TAG = AppFlags.class.getSimpleName();


    public static boolean blindSpotEnabled = true;

    public static boolean whiteLabeled = false;


    public static void disableBlindSpot() {
        Log.e(TAG, "Disabling Google Maps blind spot!");
        blindSpotEnabled = false;
    }


    public static void enableWhiteLabel() {
        whiteLabeled = true;
        Log.e(TAG, "App is white labeled!");
    }
}
