package com.syvolin.fly360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * After pairing (where the camera is reached over its own Wi-Fi only): asks the user to join the
 * camera's network, named by the SETUP_CAMERA_NAME extra, then opens the main screen on the camera.
 */
public class FirstRunCameraConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        String cameraName = getIntent().getStringExtra("SETUP_CAMERA_NAME");
        ((TextView) findViewById(R.id.step_title)).setText(R.string.camera_connect_title);
        ((TextView) findViewById(R.id.step_message)).setText(getString(R.string.camera_connect_message, cameraName));

        Button next = (Button) findViewById(R.id.step_button);
        next.setText(R.string.continue_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstRunCameraConnectActivity.this, FlyMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("FIRST_RUN_FROM_SETUP_EXTRA", true);
                startActivity(intent);
                finish();
            }
        });
    }
}
