package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * Picks what covers the blind spot of the video in the videoUri extra; opened from the player.
 */
public class FlyBlindSpotPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.blind_spot_title);
        findViewById(R.id.step_button).setVisibility(View.GONE);
    }
}
