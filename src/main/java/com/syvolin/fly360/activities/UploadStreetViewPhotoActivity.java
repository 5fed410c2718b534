package com.syvolin.fly360.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.upload.PhotoUploadTask;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;

/**
 * Publishes the photo in the fileName extra (made from the one in fishEyeFileName) to Street View
 * with the Google account of the device, at the GPS position stored in the camera photo's
 * properties; its upload task reports back through onUploadResult.
 */
public class UploadStreetViewPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        String fileName = getIntent().getStringExtra("fileName");
        String fishEyeFileName = getIntent().getStringExtra("fishEyeFileName");
        ((TextView) findViewById(R.id.step_title)).setText(R.string.street_view_title);
        ((TextView) findViewById(R.id.step_message)).setText(fileName);
        findViewById(R.id.step_button).setVisibility(View.GONE);

        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String latitude = PropertyUtils.getProperty(fishEyeFileName, "content_gps_latitude");
        String longitude = PropertyUtils.getProperty(fishEyeFileName, "content_gps_longitude");
        if (accounts.length == 0 || latitude == null || longitude == null) {
            onUploadResult(null);
            return;
        }
        String captureTime = "" + new File(fishEyeFileName).lastModified() / 1000;
        new PhotoUploadTask(this, accounts[0].name).execute(fileName, latitude, longitude, captureTime);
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
