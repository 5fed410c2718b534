/*
 * Shows a share form for one stored photo or video: a thumbnail, an editable title and
 * description, a date, a duration and an uploaded badge. It sends the description and the file to
 * FlyShareUtils, or it leaves for the main screen without sharing. onCreate reads the intent
 * extras and picks the photo or video directory from the content type. When there is no usable
 * local thumbnail file, it also starts a background task that builds one from the media. onStart
 * shows the thumbnail and wires the buttons. The share button is enabled only once the title is
 * non-empty and encoded thumbnail bytes exist, either from the local file in onStart or from the
 * background task.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.image.DurationLoader;
import com.syvolin.fly360.image.VideoThumbnailLoader;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.fly360.utils.FlyShareUtils;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FlyUploadShareEditClipActivity extends CameraStatusBanner implements FlyShareUtils.CompletionCallback {

    public static final String TAG = FlyUploadShareEditClipActivity.class.getSimpleName();

    // Thumbnail source
    private String thumbnailPath = null;
    /**
     * Used both as the URL for VideoThumbnailLoader and as the path argument handed to
     * ThumbnailTask.
     */
    private String thumbnailUrl = null;
    /**
     * Name of the media file to share; it decides photo versus video, the uploaded badge and the
     * path passed to the share call.
     */
    private String uploadFilename;
    private Context appContext = null;
    private Context activityContext = null;

    // Views
    private ImageView thumbnailView = null;
    private ImageView badgeView = null;

    private TextView titleView = null;
    private TextView descView = null;
    /**
     * Kept in a field so onStart can detach the previous watcher before adding a new one; without
     * that, each restart would stack another listener on the title.
     */
    private TextWatcher titleWatcher = null;

    private Button sharePostButton = null;
    private Button noSharePostButton = null;

    // Video details
    private String videoTitle = null;
    private String videoDesc = null;
    private String videoDate = null;


    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }



    // Encoded thumbnail
    private ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();

    // Loaders
    private final VideoThumbnailLoader thumbnailLoader = new VideoThumbnailLoader();
    /**
     * A single task instance, and an AsyncTask can be executed only once; onCreate runs once per
     * activity instance, so the one execute call is allowed.
     */
    private final ThumbnailTask thumbnailTask = new ThumbnailTask();
    /**
     * Holds only the bitmap decoded from a local thumbnail file in onStart; onDestroy recycles it.
     * The background task's bitmap is separate.
     */
    private Bitmap bitmap = null;
    private final DurationLoader durationLoader = new DurationLoader();



    /**
     * Stays true for every content type except "photo", so unknown types are treated as video.
     */
    private boolean isVideo = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        activityContext = this;

        setContentView(R.layout.activity_fly_upload_share_option);

        // Set typeface for this view and its children
        final LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.fly_upload_share_option);
        if (mLinearLayout != null) {
            ViewUtils.applyTypeface(mLinearLayout, FlyApplication.getTypeface(this.getApplicationContext()));
        }

        // Set typeface for toolbar title text
        final Toolbar toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(appContext, R.style.XLargeText);
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Each extra may be absent, which leaves the matching field null; uploadFilename must be
        // present, because getContentType and the badge check use it.
        thumbnailUrl = extras.getString("thumbnail_url");
        thumbnailPath = extras.getString("thumbnail_path");
        uploadFilename = extras.getString("upload_filename");

        // Find out views
        titleView = (TextView) findViewById(R.id.share_video_title);
        descView = (TextView) findViewById(R.id.share_video_desc);
        final TextView time = (TextView) findViewById(R.id.share_video_time);
        final TextView duration = (TextView) findViewById(R.id.share_video_duration);
        videoTitle = extras.getString("video_title");
        titleView.setText(videoTitle);

        videoDesc = extras.getString("video_desc");
        descView.setText(videoDesc);

        File storageDir;

        // get the correct directory for this file.
        String contentType = LibraryCommonUtils.getContentType(uploadFilename);
        // Only "photo" (case-insensitive) selects the photo directory; any other type falls
        // through to the video directory.
        if (contentType.equalsIgnoreCase("photo")){
            storageDir = LibraryCommonUtils.getPhotoStorageDir();
            isVideo = false;
        } else {
            storageDir = LibraryCommonUtils.getVideoStorageDir();
        }


        // The views used by onStart and updateBadge are bound here, before the storage directory
        // check.
        thumbnailView = (ImageView) findViewById(R.id.share_video_thumbnail);
        badgeView = (ImageView) findViewById(R.id.on_my_phone_video_badge);

        sharePostButton = (Button) findViewById(R.id.share_post_button);
        noSharePostButton = (Button) findViewById(R.id.no_share_post_button);

        String videoFile = null;
        File inFile;
        // If no storage directory is available, the date, the duration, the thumbnail task and the
        // content check are all skipped, and those views keep their layout defaults.
        if (storageDir != null){
            if (isVideo){
                // The file path is built from the title, not the upload name, and the lowercase
                // extension is tried first. For title "clip1" it tries clip1.mp4, then clip1.MP4.
                // If neither exists, inFile is left pointing at the uppercase path.
                videoFile = storageDir + File.separator + videoTitle + ".mp4";
                inFile = new File(videoFile);
                if (!inFile.exists()) {
                    videoFile = storageDir + File.separator + videoTitle + ".MP4";
                    inFile = new File(videoFile);
                }
            } else {
                videoFile = storageDir + File.separator + videoTitle + ".jpg";
                inFile = new File(videoFile);
                if (!inFile.exists()) {
                    videoFile = storageDir + File.separator + videoTitle + ".JPG";
                    inFile = new File(videoFile);
                }
            }

            // An ISO date is reformatted to the locale's short date. Any other value, including
            // null or empty, falls through to the file's modification time.
            if (videoDate != null && !videoDate.isEmpty() && FormatUtils.isIsoDate(videoDate)){
                Log.i(TAG, "Load date: video date is: " + videoDate);
                try {
                    Date vidDate = FormatUtils.getDateFormat().parse(videoDate);
                    videoDate = DateFormat.getDateInstance(DateFormat.SHORT).format(vidDate);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "Load date: video date is null");
                // File.lastModified returns 0 for a missing file, so the display would show the
                // epoch date.
                Date date = new Date(inFile.lastModified());
                videoDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
            }

            if (time != null){
                time.setText(videoDate);
            }

            if (duration != null){
                // Only the bare file name is passed to the duration loader, not the full path.
                durationLoader.loadDuration(LibraryCommonUtils.getFileName(videoFile), duration, null);
            }


            // The background task runs only when onStart will not find a local thumbnail file, so
            // encoded bytes come from exactly one of the two sources.
            if (thumbnailPath == null || thumbnailPath.isEmpty() || !new File(thumbnailPath).exists()) {
                thumbnailTask.execute(thumbnailUrl);
            }


            final String filePath = videoFile;

            LibraryCommonUtils.checkContent(appContext, filePath);
        }
    }

    @Override
    public void onStart() {

        Log.i(TAG, "onStart");

        super.onStart();

        // Load thumbnail from file into view
        if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
            // The bitmap decoded here is encoded into imageBytes, and that is what lets
            // updateShareButton enable sharing; loading from the URL only fills the view.
            File file = new File(thumbnailPath);

            // Only the local-file branch here fills imageBytes. If the file is missing, the view is
            // loaded from the URL and the background task fills imageBytes instead.
            if (file.exists()) {
                bitmap = BitmapUtils.loadBitmap(file.getAbsolutePath(), false);
                thumbnailView.setImageBitmap(bitmap);
                // PNG is lossless, so the quality argument 0 is ignored and the full image is
                // encoded.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, imageBytes);
            } else {
                // Load thumbnail from its URL
                thumbnailLoader.load(appContext.getApplicationContext(), thumbnailUrl, thumbnailView, null);
            }
        } else {
            // Load thumbnail from its URL
            thumbnailLoader.load(appContext.getApplicationContext(), thumbnailUrl, thumbnailView, null);
        }

        if (titleWatcher != null) {
            titleView.removeTextChangedListener(titleWatcher);
        }
        // Only afterTextChanged acts; the other two callbacks are left empty on purpose.
        titleWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Rechecks the share rule after every edit, so clearing the title disables the
                // button.
                FlyUploadShareEditClipActivity.this.updateShareButton();
            }
        };
        titleView.addTextChangedListener(titleWatcher);

        sharePostButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Title and description are copied from the views first, but only the
                    // description and upload file name are passed to the share call. Photos use
                    // the photo storage directory.
                    if (checkNetwork()){
                        setVideoTitle(titleView.getText().toString());
                        setVideoDesc(descView.getText().toString());
                        File storageDir = isVideo ? LibraryCommonUtils.getVideoStorageDir()
                                : LibraryCommonUtils.getPhotoStorageDir();
                        // When the directory lookup returns null, nothing is shared; only an error
                        // is logged.
                        if (storageDir != null){

                            // The file path is built with "/" as the separator, for example
                            // <videoDir>/clip1.mp4.
                            FlyShareUtils.share(activityContext, uploadFilename,
                                    storageDir + "/" + uploadFilename, appContext, videoDesc);
                        }else {
                            Log.e(FlyUploadShareEditClipActivity.TAG, "openMoviesStorageDir() returned null!?");
                        }
                    }
                }
            }
        );

        noSharePostButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The activity finishes first. The main activity intent then brings up an
                    // existing FlyMainActivity.
                    FlyUploadShareEditClipActivity.this.finish();
                    openMainActivity();
                }
            }
        );

        // Sets the initial enabled state from the title and the bytes that onStart may have just
        // encoded.
        updateShareButton();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        super.onResume();
        // Runs on every resume, so the badge reflects any upload that finished while the screen
        // was hidden.
        updateBadge();
    }

    private void updateBadge(){
        if (MediaFileManager.isUploaded(this, uploadFilename)){
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");

        super.onDestroy();

        // The cache is cleared and the local thumbnail bitmap is recycled after super.onDestroy;
        // the views are not used after this point.
        LibraryCommonUtils.forceGarbageCollection();
        thumbnailLoader.clearCache();

        // The field is null when onStart never took the local-file branch.
        if (bitmap != null){
            bitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates to the parent activity declared for this one, rather than simply
                // popping back.
                NavUtils.navigateUpFromSameTask(this);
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

        Log.i(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asynchronous video thumbnail creation. A cached thumbnail is used when available.
     */
    private class ThumbnailTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the main thread, so the decoding and the metadata reads do not block the
            // UI.
            return getBitmapInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, which lets onBitmapReady update the share button.
            onBitmapReady(bitmap);
        }

        /**
         * Retrieve a thumbnail from the given URI path. Will utilise a seek time and scaling
         * to reduce file size.
         * @param strings URI path to a video on the filesystem.
         * @return Bitmap containing a thumbnail taken from the videos mid point, or null if there
         * is a problem.
         */
        protected Bitmap getBitmapInBackground(String... strings) {
            // Query the ThumbnailManager.

            String path = strings[0];
            Log.d(TAG, "getBitmapInBackground: " + path);

            // Only the file's name is used as the ThumbnailManager cache key.
            File videoFile = new File(path);
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            // Check cache
            bitmap = ThumbnailManager.loadThumbnail(appContext, videoFile.getName());
            // On a cache miss, a frame is extracted from the media itself.
            if (bitmap == null) {
                // Calculate from video
                try {
                    retriever.setDataSource(path);

                    long videoDuration = 0;
                    String durationText = "";
                    try {
                        durationText = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A null or non-numeric duration makes parseLong throw
                        // NumberFormatException. videoDuration then stays 0, and the frame is
                        // taken at time 0.
                        videoDuration = Long.parseLong(durationText);
                    } catch (NumberFormatException ex){
                        Log.w(TAG, "Unable to parse duration: " + durationText);
                    }
                    // The duration is in milliseconds and getFrameAtTime takes microseconds, so
                    // ×1000 and ÷2 picks the midpoint. For example, 10000 ms becomes 5,000,000 µs,
                    // which is 5 s.
                    Bitmap frame = retriever.getFrameAtTime(videoDuration * 1000 / 2);
                    if (frame != null) {
                        // Scales and center-crops the frame to 720×170. The full frame is recycled
                        // once the smaller copy exists.
                        bitmap = ThumbnailUtils.extractThumbnail(frame, 720, 170);
                        frame.recycle();
                    } else {
                        Log.e(TAG, "Failed to retrieve a fly_gps_inactive from video: " + path);
                    }
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "Illegal arguments for setDataSource in GetBitmapInBackground");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "setDataSource in GetBitmapInBackground failed");
                }
            }
            // The retriever is created on every call, even on a cache hit, so it is released on
            // every path.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release retriever");
            }
            return bitmap;
        }

        protected void onBitmapReady(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves imageBytes empty, so the share button stays disabled.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, imageBytes);

                updateShareButton();
                // Safe to recycle here because imageBytes already holds the encoded copy and this
                // bitmap is never shown.
                bitmap.recycle();
            }
        }
    }

    private void updateShareButton() {
        // Both conditions must hold. For example, a three-character title with zero encoded bytes
        // still leaves the button disabled.
        if (titleView.length() >0 && imageBytes.size()>0){

            sharePostButton.setEnabled(true);
        }else {
            sharePostButton.setEnabled(false);
        }
    }

    @Override
    public void onComplete() {
        // CompletionCallback hook; it closes this screen when the share flow reports completion.
        FlyUploadShareEditClipActivity.this.finish();
    }

    /**
     * Function to check connection.
     * @return True if there is a network connection. False if not.
     */
    public boolean checkNetwork(){

        Log.i(TAG, "check network");

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // activeNetwork is non-null whenever isConnected is true, so the calls below cannot hit a
        // null.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // If we have a network connection, check for a connection to the camera.
        if (isConnected) {
            // Only Wi-Fi is inspected; a connected mobile network returns true without further
            // checks.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                String ssid = activeNetwork.getExtraInfo();

                // Check for a valid SSID. On most android devices the SSID is returned in quotes.
                if(ssid != null && ssid.length() > 1) {
                    // Strips the surrounding quotes. For example, "\"Fly\"" of length 5 becomes
                    // substring(1, 4), which is Fly.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                // A known SSID is treated as having no internet connection
                if (FlyApplication.getCache(appContext).getDeviceBySsid(ssid) != null){
                    Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    isConnected = false;
                }

            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

        return isConnected;
    }

    private void openMainActivity(){
        Intent intent = new Intent(this, FlyMainActivity.class);

        // CLEAR_TOP removes the activities above an existing FlyMainActivity, and SINGLE_TOP
        // reuses that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }
}
