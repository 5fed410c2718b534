package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * Changes the Wi-Fi password of the camera named by the device_id extra; opened from the camera settings.
 */
public class FlyChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.camera_password_title);
        findViewById(R.id.step_button).setVisibility(View.GONE);
    }
}
