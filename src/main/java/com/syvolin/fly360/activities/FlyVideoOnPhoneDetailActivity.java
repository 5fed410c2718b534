/*
 * Shows details of one photo or video stored on the phone: the title, thumbnail, duration, date,
 * description and uploaded badge, with an edit button. onCreate takes the file name from the
 * intent and derives the display name from it. Each onStart reloads the stored properties for that
 * file, resolves the file in the video or photo directory, fills the views and wires the edit
 * button. The edit button opens FlyVideoOnPhoneDetailEditActivity with the current values. A
 * successful result updates the name and file name, which the next onStart uses.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.image.DurationLoader;
import com.syvolin.fly360.image.VideoThumbnailLoader;
import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class FlyVideoOnPhoneDetailActivity extends CameraStatusBanner {

    public static final String TAG = FlyVideoOnPhoneDetailActivity.class.getSimpleName();

    // View
    private ImageView thumbnailView = null;
    private ImageView badgeView = null;

    private TextView titleView = null;
    private TextView durationView = null;
    private TextView timeView = null;
    private TextView descView = null;
    private Button editButton = null;

    // Context
    private Context appContext = null;

    // Video parameter
    private String videoName = null;
    /**
     * The full name with extension. It is the key for the properties, the badge, and the thumbnail
     * and duration loaders.
     */
    private String fileName = null;
    private String videoDesc = null;
    /**
     * Filled only by loadProperties; it defaults to an empty string when the property is absent,
     * and is passed on to the edit screen.
     */
    private String videoUuid = null;
    private String uploadUuid = null;
    /**
     * Kept in the stored date format, so the edit screen receives a parseable value; only a local
     * variable holds the display form.
     */
    private String videoDate = null;

    // Loaders
    private final VideoThumbnailLoader thumbnailLoader = new VideoThumbnailLoader();
    private final DurationLoader durationLoader = new DurationLoader();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();

        setContentView(R.layout.activity_fly_video_on_phone_info);

        // Set typeface
        final LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.root_view);
        if (mLinearLayout != null) {
            ViewUtils.applyTypeface(mLinearLayout, FlyApplication.getTypeface(this.getApplicationContext()));
        }

        thumbnailView = (ImageView) findViewById(R.id.video_on_phone_thumbnail);
        titleView = (TextView) findViewById(R.id.video_on_phone_title);
        durationView = (TextView) findViewById(R.id.video_on_phone_duration);
        timeView = (TextView) findViewById(R.id.video_on_phone_time);
        descView = (TextView) findViewById(R.id.video_on_phone_desc);
        editButton = (Button) findViewById(R.id.edit_on_phone_button);
        badgeView = (ImageView) findViewById(R.id.on_my_phone_video_badge);

        // Find the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.fly_video_detail_toolbar);
        if (toolbar != null) {
            // Set typeface for toolbar title text
            toolbar.setTitleTextAppearance(appContext, R.style.XLargeText);
        }

        // Set this toolbar to be the app bar.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Display toolbar icons
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // No title bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Send screen view stats
        GoogleAnalyticsUtils.sendScreenView(this, "Video/Details");

        // Retrieve parameters
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        fileName = extras.getString("file_name");
        // Without a file_name extra, videoName stays null and the title shows empty until
        // loadProperties supplies content_name.
        if (fileName != null){
            videoName = LibraryCommonUtils.removeExtension(fileName);
        }
    }

    @Override
    protected void onStart() {

        Log.i(TAG, "onStart");
        super.onStart();

        // Load properties
        loadProperties();

        // Starts null; content types other than "video" and "photo" leave it unset for the
        // fallback below.
        File inFile = null;
        titleView.setText(videoName);

        String contentType = LibraryCommonUtils.getContentType(fileName);
        if (contentType.equalsIgnoreCase("video")){
            inFile = new File(LibraryCommonUtils.getVideoStorageDir(), fileName);
        } else if (contentType.equalsIgnoreCase("photo")){
            inFile = new File(LibraryCommonUtils.getPhotoStorageDir(), fileName);
            // Photos have no duration, so the view is hidden but keeps its layout space.
            durationView.setVisibility(View.INVISIBLE);
        }

        // A missing photo file, or an unknown type, falls back to the video directory.
        if (inFile == null || !inFile.exists()) {
            inFile = new File(LibraryCommonUtils.getVideoStorageDir(), fileName);
        }

        String displayDate = "";
        try {
            // A missing or non-ISO date is replaced by the file's modification time, written in
            // the stored format. It is then parsed back so both paths share one display step.
            if (videoDate == null || videoDate.isEmpty() || !FormatUtils.isIsoDate(videoDate)){
                Log.i(TAG, "load date: video date is null");
                Date date = new Date(inFile.lastModified());
                videoDate = FormatUtils.getDateFormat().format(date);
            }
            Date date = FormatUtils.getDateFormat().parse(videoDate);
            displayDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date);

        } catch (Exception e) {
            // On failure displayDate stays empty, so the time view is blanked.
            Log.w(TAG, "Unable to create display date from: " + videoDate);
        } // End try

        // Load thumbnail
        thumbnailLoader.load(appContext.getApplicationContext(), fileName, thumbnailView, null);

        // Load duration
        durationLoader.loadDuration(fileName, durationView, null);

        // Load time
        timeView.setText(displayDate);

        // Load Description
        if (videoDesc == null || videoDesc.isEmpty()) {
            // loadProperties already supplies this default when the property is absent; this also
            // covers a property stored as an empty string.
            videoDesc = getResources().getString(R.string.video_desc);
        }

        descView.setText(videoDesc);


        editButton.setOnClickListener(
            new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(appContext, FlyVideoOnPhoneDetailEditActivity.class);

                i.putExtra("video_name", videoName);
                i.putExtra("video_filename", fileName);
                i.putExtra("video_desc", videoDesc);
                i.putExtra("video_uuid", videoUuid);
                i.putExtra("video_date", videoDate);
                i.putExtra("upload_uuid", uploadUuid);

                // Request code 1 is the only case handled in onActivityResult.
                startActivityForResult(i, 1);
            }
            }
        );
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        updateBadge();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes back in the stack, unlike the share screen, which navigates up to its
                // parent.
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult called");

        switch (requestCode){
            case 1:

                Log.i(TAG, "onActivityResult called");

                if (resultCode == RESULT_OK){
                    Log.i(TAG, "onActivityResult called");
                    // With RESULT_OK, data carries the new name. fileName changes only when a
                    // suffixed name is returned.
                    videoName = data.getStringExtra("video_name");
                    if (data.getStringExtra("video_name_with_suffix") != null){
                        fileName = data.getStringExtra("video_name_with_suffix");
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Update the visibility of the badge for this media.
     */
    private void updateBadge(){
        if (MediaFileManager.isUploaded(this, fileName)){
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Read properties from file system into class fields.
     */
    public void loadProperties(){
        // Load property file
        Properties properties = PropertyUtils.loadProperties(fileName);

        // Every call overwrites these fields. The name falls back to its current value, so a name
        // returned by the edit screen survives only if the properties lack content_name.
        videoDesc = properties.getProperty(
                "content_desc", getResources().getString(R.string.video_desc));
        videoName = properties.getProperty(
                "content_name", videoName);
        videoUuid = properties.getProperty("content_uuid", "");
        uploadUuid = properties.getProperty("upload_uuid", "");
        videoDate = properties.getProperty("content_date", "");
    }
}
