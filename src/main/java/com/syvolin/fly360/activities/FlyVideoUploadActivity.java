/*
 * Collects a name, description and tags for a recorded video. It then hands them to
 * FlyVideoUploadService, together with the file name and thumbnail received in the launch intent.
 * onCreate wires the form, then either restores every upload extra from a returning intent
 * (resume_screen 2, 3 or 4, where 3 and 4 first show an account dialog) or starts fresh from the
 * file name with any mp4 extension dropped. The upload button checks that a name was typed, then
 * starts the service using the same extra keys onCreate reads, and closes the screen.
 * updateButtonWidth sizes the button from the shorter screen edge, which is measured once in
 * onCreate.
 */
package com.syvolin.fly360.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.services.FlyVideoUploadService;
import com.syvolin.fly360.utils.MaxLengthWatcher;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

public class FlyVideoUploadActivity extends CameraStatusBanner {

    /**
     * Upload values carried from the launch intent to the service intent. A successful click
     * overwrites name, description and tags from the form, while filename and thumbnail only ever
     * come from the intent.
     */
    private String filename = null;
    private String name = null;
    private String description = null;
    private String tags = null;
    private byte[] thumbnail = null;
    private int thumbnailSize = 0;
    /**
     * Shorter display edge in pixels, measured once in onCreate. updateButtonWidth compares the
     * current width against it to tell portrait from landscape.
     */
    private int smallerScreenSide = 0;

    private TextView instructionsView = null;
    private EditText nameEdit = null;
    private EditText descriptionEdit = null;
    private EditText tagsEdit = null;
    private Button uploadButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_video_upload);

        LinearLayout root = (LinearLayout) findViewById(R.id.root_view);
        if (root != null) {
            ViewUtils.applyTypeface(root, FlyApplication.getTypeface(getApplicationContext()));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_upload_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(this, R.style.LargeText);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide title
        }

        instructionsView = (TextView) findViewById(R.id.upload_instructions);
        nameEdit = (EditText) findViewById(R.id.upload_name_edit);

        // Filter out characters that won't be allowed in the filename.
        nameEdit.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.valid_filename_chars)));

        nameEdit.addTextChangedListener(new MaxLengthWatcher(244, nameEdit));
        descriptionEdit = (EditText) findViewById(R.id.upload_description_edit);
        tagsEdit = (EditText) findViewById(R.id.upload_tags_edit);
        uploadButton = (Button) findViewById(R.id.upload_button);

        // initialize to the shorter edge
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Example: a 1080 by 1920 display gives 1080 in either orientation, since the smaller of
        // the two values is kept.
        if (displaymetrics.heightPixels > displaymetrics.widthPixels) {
            smallerScreenSide = displaymetrics.widthPixels;
        } else {
            smallerScreenSide = displaymetrics.heightPixels;
        }

        // Must run after uploadButton and smallerScreenSide are set, because it reads both.
        updateButtonWidth();

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameEdit.getText().toString();
                // An empty name keeps the screen open and replaces the instructions with the
                // name-required text, bold over its whole length; nothing is sent.
                if (name.isEmpty()) {
                    SpannableString instructionsString = new SpannableString(getString(R.string.upload_instructions_name_req));
                    instructionsString.setSpan(new StyleSpan(Typeface.BOLD), 0, instructionsString.length(), 0);
                    instructionsView.setText(instructionsString);
                } else {
                    // Only description and tags are read from the form here; filename and
                    // thumbnail still come from the launch intent.
                    description = descriptionEdit.getText().toString();
                    tags = tagsEdit.getText().toString();
                    startUploadService();
                }
            }
        });

        Intent intent = getIntent();
        // A missing extra reads as 0, which falls to the fresh-upload branch below.
        int resumeScreen = intent.getIntExtra("resume_screen", 0);
        if (resumeScreen == 3) {
            DialogUtils.showMessageDialog(this,
                    getString(R.string.acct_created_title),
                    getString(R.string.acct_created_msg));
        } else if (resumeScreen == 4) {
            DialogUtils.showMessageDialog(this,
                    getString(R.string.acct_signed_in_title),
                    getString(R.string.acct_signed_in_msg));
        }

        // A returning intent carries back every upload extra, so all of them are restored and the
        // form is refilled. The key names must match those written in startUploadService,
        // including upload_thumnail_size.
        if (resumeScreen == 3 ||
                resumeScreen == 4 ||
                resumeScreen == 2) {

            filename = intent.getStringExtra("upload_filename");
            name = intent.getStringExtra("upload_name");
            description = intent.getStringExtra("upload_description");
            tags = intent.getStringExtra("upload_tags");
            thumbnail = intent.getByteArrayExtra("upload_thumbnail");
            thumbnailSize = intent.getIntExtra("upload_thumnail_size", 0);

            // reapply prior inputs
            nameEdit.setText(name);
            descriptionEdit.setText(description);
            tagsEdit.setText(tags);
        } else {
            thumbnail = intent.getByteArrayExtra("upload_thumbnail");
            thumbnailSize = intent.getIntExtra("upload_thumnail_size", 0);

            filename = intent.getStringExtra("upload_filename");
            // A fresh upload seeds the editable name from the file name, while filename itself is
            // kept unchanged for the service.
            name = filename;

            // remove the .mp4 video extension
            if (LibraryCommonUtils.hasExtension(name, "mp4")) {
                name = LibraryCommonUtils.removeExtension(name);
            }

            nameEdit.setText(name);
            // Places the cursor after the prefilled name, so typing appends to it.
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the width rule for the new orientation; smallerScreenSide is not remeasured.
        updateButtonWidth();
    }

    public void updateButtonWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A width equal to the shorter edge means portrait, and the button fills its parent.
        // Otherwise it gets 95% of the shorter edge: a 1920 by 1080 landscape display gives
        // (int)(1080*0.95) = 1026 pixels, so the button keeps about its portrait width instead of
        // stretching.
        if (displaymetrics.widthPixels == smallerScreenSide) {
            ViewGroup.LayoutParams params = uploadButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            uploadButton.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = uploadButton.getLayoutParams();
            params.width = (int) (smallerScreenSide*0.95);
            uploadButton.setLayoutParams(params);
        }
    }

    /**
     * Packs all six upload values under the same keys onCreate reads, then starts the service. It
     * finishes afterwards, so the form is not left on the back stack once the upload is handed
     * off.
     */
    private void startUploadService() {
        Intent uploadIntent = new Intent(FlyVideoUploadActivity.this, FlyVideoUploadService.class);
        uploadIntent.putExtra("upload_filename", filename);
        uploadIntent.putExtra("upload_name", name);
        uploadIntent.putExtra("upload_description", description);
        uploadIntent.putExtra("upload_tags", tags);
        uploadIntent.putExtra("upload_thumbnail", thumbnail);
        uploadIntent.putExtra("upload_thumnail_size", thumbnailSize);

        Log.d("FlyVideoUploadActivity", "starting FlyVideoUploadService");
        startService(uploadIntent);
        finish();
    }
}
