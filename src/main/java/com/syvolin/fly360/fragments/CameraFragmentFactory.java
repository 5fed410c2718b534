/*
 * Chooses which camera fragment to show for the cache's home device. Checks run from top to bottom
 * and the first match wins, so their order decides the result. For example, a paired device with
 * status 0 gets the connecting fragment, not the disabled one, because isPaired() is tested first.
 */
package com.syvolin.fly360.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.activities.FlyCameraActivity;

import java.util.List;

public class CameraFragmentFactory
{

    private static final String TAG = CameraFragmentFactory.class.getSimpleName();

    public static Fragment createFragment(Context context)
    {
        Fragment fragment = null;

        List<FlyDevice> devices = FlyApplication.getCache(context).getDevices();
        FlyDevice current = FlyApplication.getCache(context).getHomeDevice();

        // No devices at all, or no home device chosen, leads to the camera selection screen.
        if (devices == null || devices.isEmpty() || current == null)
        {
            Log.d(TAG, "FlyCameraSelectFragment");
            fragment = new SelectCameraFragment();
        }
        else
        {
            if (current.isPaired())
            {
                Log.d(TAG, "FlyCameraConnectingFragment");
                fragment = new CameraConnectingFragment();
            }
            else if (current.getStatusCode() == 7)
            {
                Log.d(TAG, "CameraDisabledFragment");
                // Status 7 builds the webcam fragment with the flag set to true; statuses 0, 1, 6
                // and 5 below pass false.
                fragment = FlyCameraActivity.newWebcamFragment(current, true);
            }
            // Powered off, booting, firmware update or USB mode
            else if (current.getStatusCode() == 0
                    || current.getStatusCode() == 1
                    || current.getStatusCode() == 6
                    || current.getStatusCode() == 5)
            {
                Log.d(TAG, "CameraDisabledFragment");
                fragment = FlyCameraActivity.newWebcamFragment(current, false);
            }
           else if((current.getBleConnection().isConnected()) && current.getConnection() == null){
                // A BLE link with no other connection also gets this fragment, which matches the
                // lost-channels case in CameraDisabledFragment.
                Log.d(TAG, "CameraDisabledFragment");
                fragment = FlyCameraActivity.newWebcamFragment(current, false);
            }
            else if (!current.isWifiConnected() && (current.getStatusCode() == 3 || current.getStatusCode() == 4))
            {
                Log.d(TAG, "BLELiveViewFragment");
                // Statuses 3 and 4 without Wi-Fi go to the device fragment.
                fragment = FlyCameraActivity.newDeviceFragment(current);
            }
            else if(current.getConnection() != null && current.isWifiConnected() && current.isUsbMode()){
                // Only a device that has a connection object, Wi-Fi up and USB mode gets the HTTP
                // live view; every remaining case falls back to the device fragment.
                fragment = FlyCameraActivity.newHttpLiveViewFragment(current);
            }
            else
            {
                Log.d(TAG, "BLELiveViewFragment");
                fragment = FlyCameraActivity.newDeviceFragment(current);
            }
        }

        return fragment;
    }
}
