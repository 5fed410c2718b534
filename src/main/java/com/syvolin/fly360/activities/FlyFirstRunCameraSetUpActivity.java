package com.syvolin.fly360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * First step of the camera setup: tells the user to switch the camera on and bring it close, then
 * opens the pairing.
 */
public class FlyFirstRunCameraSetUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.camera_setup_title);
        ((TextView) findViewById(R.id.step_message)).setText(R.string.camera_setup_message);

        Button pair = (Button) findViewById(R.id.step_button);
        pair.setText(R.string.camera_pair);
        pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlyFirstRunCameraSetUpActivity.this, FlyFirstRunCameraPairActivity.class));
            }
        });
    }
}
