/*
 * Explains why a device cannot be used right now. It loads the device named by the "device_id"
 * argument, picks a message from its connection state and status code, and slides the view in from
 * the right. A device that is connected over BLE but has no other connection takes precedence over
 * any status code, and in that case the host activity's banner is also hidden. When the device is
 * not in the cache, a host FlyCameraActivity is asked to finish. The other lifecycle overrides
 * only call the superclass.
 */
package com.syvolin.fly360.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.utils.ViewUtils;

/**
 * @brief   This fragment is used for states in which the camera can't be used,
 *          for example powered off, booting, firmware update or USB mode.
 */
public class CameraDisabledFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get instance from XML
        View view = inflater.inflate(R.layout.fragment_fly_camera_disabled, container, false);
        view.setTag("FlyCameraDisabled");
        ViewUtils.applyTypeface((LinearLayout) view.findViewById(R.id.root_layout), FlyApplication.getTypeface(getActivity().getApplicationContext()));

        TextView cameraDisabledTextView = (TextView) view.findViewById(R.id.camera_disabled_text);

        // Get FlyDevice for given device ID
        Bundle args = getArguments();
        String deviceId = args.getString("device_id");
        Log.d("FlyCameraDisabled", "Trying to get FlyDevice for ID: " + deviceId);
        FlyDevice device = FlyApplication.getCache(getContext()).getDevice(deviceId);

        // Validate device
        if (device != null)
        {
            Log.d("FlyCameraDisabled", "FlyDevice found");

            // Checked before the status codes, so a BLE-only connection shows the lost-channels
            // text whatever the status is.
            if(device.getBleConnection().isConnected() && device.getConnection() == null){
                cameraDisabledTextView.setText(R.string.camera_lost_channels);
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    if (activity instanceof FlyCameraActivity)
                    {
                        // The banner layout can be null, so it is checked before being hidden.
                        if( ((FlyCameraActivity)activity).getBannerLayout() != null)
                            ((FlyCameraActivity) activity).getBannerLayout().setVisibility(View.GONE);
                    }
                }
            }
            else if (device.getStatusCode() == 0) {
                // Status codes 0, 1, 6 and 5 each pick their own message; they are reached only
                // when the BLE-only case above did not match.
                cameraDisabledTextView.setText(R.string.camera_disabled_power_off);
            }
            else if (device.getStatusCode() == 1) {
                cameraDisabledTextView.setText(R.string.camera_disabled_booting);
            }
            else if (device.getStatusCode() == 6) {
                cameraDisabledTextView.setText(R.string.camera_disabled_firmware_update);
            }
            else if (device.getStatusCode() == 5) {
                cameraDisabledTextView.setText(R.string.camera_disabled_usb);
            }
            else {
                // Something else but we know it's a webcam
                if(args.getBoolean("is_webcam")) {
                    // Any other status shows the webcam text only when the "is_webcam" argument is
                    // true; otherwise the layout's default text stays.
                    cameraDisabledTextView.setText(R.string.camera_disabled_webcam);
                }
            }

        }
        else
        { // Can't find a FlyDevice
            // No matching device: outside a FlyCameraActivity nothing else happens, and the view
            // still shows its default text.
            Log.w("FlyCameraDisabled", "Unable to find FlyDevice");

            // If host activity is a FlyCameraActivity
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                if (activity instanceof FlyCameraActivity)
                {
                    ((FlyCameraActivity) activity).finishOnCameraUnavailable();
                }
            }
        }

        // Play sliding animation
        TranslateAnimation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f
                , Animation.RELATIVE_TO_SELF, +0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // Starts one full view width to the right (1.0 relative to itself) and slides into place
        // over 700 ms; the vertical offset stays 0.
        slideAnimation.setDuration(700);
        view.startAnimation(slideAnimation);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
