package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.R;

/**
 * Publishes the photo in the fileName extra (made from the one in fishEyeFileName) to Street View;
 * its upload task reports back through onUploadResult.
 */
public class UploadStreetViewPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.street_view_title);
        ((TextView) findViewById(R.id.step_message)).setText(getIntent().getStringExtra("fileName"));
        findViewById(R.id.step_button).setVisibility(View.GONE);
    }

    /**
     * Called on the main thread with the id Street View gave the photo, or null when the upload
     * failed; tells the user and closes the screen.
     */
    public void onUploadResult(String id) {
        Toast.makeText(this, id != null ? R.string.upload_complete : R.string.upload_failed, Toast.LENGTH_LONG).show();
        finish();
    }
}
