package com.syvolin.fly360.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.fly360.R;

/**
 * The camera screen's page while the phone is joining the camera's network: a progress wheel and
 * "Connecting".
 */
public class CameraConnectingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fly_camera_connecting, container, false);
    }
}
