/*
 * Shown when no camera can be used. It picks a prompt from the cached device list and the location
 * state, then slides the view in from the right. The location flags are set in onAttach, which the
 * fragment lifecycle runs before onCreateView, so the text reflects the state at attach time. When
 * devices exist and a home device is set, the layout's default text is left unchanged.
 */
package com.syvolin.fly360.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.syvolin.fly360.utils.ViewUtils;

import java.util.List;

public class SelectCameraFragment extends Fragment
{
    /**
     * Overwritten in onAttach by ViewUtils.isLocationEnabled before the view is built.
     */
    private boolean locationEnabled = true;
    /**
     * Stays false below Android 6.0, where the permission is granted at install and is not checked
     * here.
     */
    private boolean locationDenied = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get instance from XML
        View view = inflater.inflate(R.layout.fragment_fly_select_camera, container, false);
        view.setTag("FlyCameraSelectFragment");
        ViewUtils.applyTypeface((LinearLayout) view.findViewById(R.id.root_layout), FlyApplication.getTypeface(getActivity()
                .getApplicationContext()));

        TextView noCamerasFoundTextView = (TextView) view.findViewById(R.id.no_cameras_found_text);

        // Get all valid devices
        List<FlyDevice> devices = FlyApplication.getCache(getContext()).getDevices();
        if (devices == null || devices.isEmpty())
        {
            // Display default message
            if(locationEnabled) {
                // Disabled location services win over a denied permission: when both apply, the
                // disabled text is shown.
                if(locationDenied) { // Location services are blocked because user has not given permission
                    noCamerasFoundTextView.setText(R.string.no_cameras_location_denied);
                }
                else {
                    noCamerasFoundTextView.setText(R.string.select_a_camera);
                }
            }
            else {
                noCamerasFoundTextView.setText(R.string.no_cameras_location_disabled);
            }
        }
        else
        {
            // Test for paired device
            FlyDevice device = FlyApplication.getCache(getContext()).getHomeDevice();
            // Devices exist but none is the home device, so the user is asked to select one.
            if (device == null)
            {
                // Display default message
                noCamerasFoundTextView.setText(R.string.select_a_camera);
            }
        }


        // Play sliding animation
        TranslateAnimation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f
                , Animation.RELATIVE_TO_SELF, +0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // Starts one full view width to the right and slides into place over 700 ms, with no
        // vertical movement.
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

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        locationEnabled = ViewUtils.isLocationEnabled(context);

        // Only the coarse location permission is checked; any result other than PERMISSION_GRANTED
        // counts as denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Below 6.0, location permission is given at installation.
            locationDenied = ContextCompat.checkSelfPermission(context,
                                                               Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

    }
}
