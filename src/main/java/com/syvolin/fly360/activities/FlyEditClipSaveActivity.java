/*
 * Collects a title and description for an edited clip or 360 photo, saves them under the chosen
 * name and hands the media on for composition. onCreate reads the edit state from the launching
 * intent's extras: source path, filter, soundtrack, waypoint and playback-position managers, and
 * speed segments. onStart wires the text watchers and the Save button. saveClip works out the
 * target path, asks before replacing an existing file, and then either starts
 * FlyComposeVideoActivity for videos or exports a photo in an AsyncTask and opens the upload/share
 * screen. Back or Up rebuilds the preview intent so the same edit state returns to
 * FlyMediaPlayerActivity.
 */
package com.syvolin.fly360.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.image.VideoThumbnailLoader;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.utils.BlockedCharWatcher;
import com.syvolin.fly360.utils.MaxLengthWatcher;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

public class FlyEditClipSaveActivity extends CameraStatusBanner {
    public static final String LOG_TAG = FlyEditClipSaveActivity.class.getSimpleName();

    /**
     * Application context set in onCreate, used for the toolbar text style, the music directory
     * and the thumbnail loader.
     */
    private Context appContext = null;
    /**
     * Shared between ComposeVideoTask's onPreExecute, which creates it, and onComposeFinished,
     * which dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog = null;

    private ImageView thumbnailView = null;
    private EditText titleEdit = null;
    private EditText descEdit = null;
    private Button saveButton = null;
    /**
     * The watchers are kept in fields so that onStop removes exactly the instances onStart added;
     * otherwise every restart would stack another listener on the same field.
     */
    private BlockedCharWatcher titleWatcher = null;
    private MaxLengthWatcher descWatcher = null;

    /**
     * Filled from extras in onCreate, then overwritten with the edit texts' contents when Save is
     * pressed.
     */
    private String videoName = "";
    private String videoDesc = "";
    /**
     * Used only as the source for the thumbnail loader when no thumbnail file can be used.
     */
    private String oldPath = null;
    /**
     * Source media; its content type selects photo or video storage, it is sent to the composer as
     * "videoUrl" and it is the input of the photo export.
     */
    private String inputPath = null;
    private String filterName = null;

    /**
     * Destination path, assigned only once saveClip decides to save; saveClip has a local of the
     * same name, so the field is written through this.
     */
    private String fullPath = null;
    /**
     * Clip name plus a lowercase extension, e.g. "Trip.mp4"; used as the properties target in
     * saveVideoDetails and as the file name extra for the composer.
     */
    private String fileName = null;
    private String thumbPath = "";
    /**
     * Set by saveClip to the destination file's absolute path on every attempt, including attempts
     * that end in the overwrite dialog.
     */
    private String thumbUrl = null;
    private String videoUrl = null;
    /**
     * The URLs below, deviceId and videoScale are not used here except to be passed back to the
     * preview in returnToPreview.
     */
    private String fullResVideoUrl = null;
    private String originalVideoUrl = null;
    private String deviceId = null;
    private int videoScale;

    private WayPointManager waypointManager = null;
    private PlaybackPositionManager playbackPositionManager = null;
    /**
     * Forwarded unchanged to both the composer and the preview.
     */
    private ArrayList<PlaybackTimeEntry> speedSegments = null;
    private FlyMediaPlayerActivity.FlyMediaPlayerSource playerSource = null;

    private Bitmap thumbBitmap = null;

    private final VideoThumbnailLoader thumbLoader = new VideoThumbnailLoader();

    private String soundtrackUuid = null;
    /**
     * Non-null only when a soundtrack uuid extra was given; its presence is what makes
     * startComposing add the soundtrack extras.
     */
    private String soundtrackPath = null;
    private String soundtrackName = null;
    private boolean volumeMix = false;

    /**
     * Starts true and is set to false by saveClip when the input is a photo; nothing in this class
     * sets it back to true.
     */
    private boolean isVideo = true;

    /**
     * Called by the Save click so that saveClip and its callees read the current description.
     */
    public void setVideoDesc(String val) {
        videoDesc = val;
    }

    public void setVideoName(String val) {
        videoName = val;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        setContentView(R.layout.activity_fly_edit_clip_save);

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.fly_edit_clip_save);
        if (linearLayout != null)
            ViewUtils.applyTypeface(linearLayout, FlyApplication.getTypeface(getApplicationContext()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);
        if (toolbar != null)
            toolbar.setTitleTextAppearance(appContext, R.style.XLargeText);
        setSupportActionBar(toolbar);

        ActionBar actionBar = null;
        try {
            actionBar = getSupportActionBar();
        } catch (NullPointerException e) {
        }
        // Shows the Up arrow with no title; Up is routed to returnToPreview in
        // onOptionsItemSelected.
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The launching intent must carry extras, since every read below goes through this bundle
        // without a null check.
        Bundle extras = getIntent().getExtras();

        videoName = extras.getString("video_name");
        videoDesc = extras.getString("video_desc");

        soundtrackName = extras.getString("video_soundtrack_name");
        volumeMix = extras.getBoolean("video_volume_mix");

        oldPath = extras.getString("video_old_path");
        inputPath = extras.getString("video_input_path");
        filterName = extras.getString("video_filter_name");
        thumbPath = extras.getString("thumb_path");

        soundtrackUuid = extras.getString("video_soundtrack_uuid");
        if (soundtrackUuid != null) {
            // Built from the music directory and the uuid, e.g. uuid "abc" gives
            // "<musicDir>/abc.m4a".
            soundtrackPath = LibraryCommonUtils.getMusicDir(appContext).getAbsolutePath() + "/" + soundtrackUuid + ".m4a";
        }

        // Absent keys yield null here, which is why every later use of these managers and of
        // speedSegments is null-checked.
        waypointManager = (WayPointManager)extras.getSerializable("waypointmanager");
        playbackPositionManager = (PlaybackPositionManager)extras.getSerializable("playbackpositionmanager");
        speedSegments = extras.getParcelableArrayList("speedsegments");

        videoUrl = extras.getString("video_url");
        fullResVideoUrl = extras.getString("full_res_video_url");
        // This key must match the one written in returnToPreview so the value survives the round
        // trip to the preview.
        originalVideoUrl = extras.getString("originial_video_url");
        playerSource = (FlyMediaPlayerActivity.FlyMediaPlayerSource)extras.getSerializable("PLAYER_SOURCE_EXTRA");
        deviceId = extras.getString("device_id");
        videoScale = extras.getInt("video_scale");

        titleEdit = (EditText) findViewById(R.id.clip_capture_video_title);
        descEdit = (EditText) findViewById(R.id.clip_capture_video_desc);
        thumbnailView = (ImageView) findViewById(R.id.clip_capture_thumbnail);
        saveButton = (Button) findViewById(R.id.save_inf_button);

        // Save stays disabled until the title watcher sees a non-empty title.
        disableSaveButton();
    }

    @Override
    public void onStart() {
        Log.i(LOG_TAG, "onStart");
        super.onStart();

        // Use the saved thumbnail file if present, otherwise load it from the video
        if (thumbPath != null && !thumbPath.isEmpty()) {
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                thumbBitmap = BitmapUtils.loadBitmap(thumbFile.getAbsolutePath(), false);
                thumbnailView.setImageBitmap(thumbBitmap);
            } else {
                // Falls back to the loader with oldPath when the stored thumbnail file no longer
                // exists; in this path thumbBitmap stays null.
                thumbLoader.load(appContext.getApplicationContext(), oldPath, thumbnailView, null);
            }
        }
        else {
            thumbLoader.load(appContext.getApplicationContext(), oldPath, thumbnailView, null);
        }

        // The watcher's own handling runs first through super, then the Save button's state
        // follows the title length, so an emptied title cannot be saved.
        titleEdit.addTextChangedListener(titleWatcher = new BlockedCharWatcher(244, titleEdit) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                if (s.length() > 0) {
                    FlyEditClipSaveActivity.this.enableSaveButton();
                } else {
                    FlyEditClipSaveActivity.this.disableSaveButton();
                }
            }
        });

        // The description is handed to MaxLengthWatcher with 512 as its argument; it has no effect
        // on the Save button.
        descEdit.addTextChangedListener(descWatcher = new MaxLengthWatcher(512, descEdit));

        // The click copies both texts into the fields first, because saveClip, saveVideoDetails
        // and startComposing all read the fields rather than the views.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlyEditClipSaveActivity.this.setVideoName(titleEdit.getText().toString());
                FlyEditClipSaveActivity.this.setVideoDesc(descEdit.getText().toString());

                // Passing overwrite false makes an existing file of the same name open the
                // confirmation dialog instead of saving.
                saveClip(videoDesc, videoName, false);
            }
        });
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop");
        // Pairs with the registration in onStart, which runs again on each restart.
        titleEdit.removeTextChangedListener(titleWatcher);
        descEdit.removeTextChangedListener(descWatcher);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();
        // The bitmap is recycled only if onStart decoded it from the thumbnail file; after this it
        // must not be drawn again.
        thumbLoader.clearCache();
        if (null != thumbBitmap) {
            thumbBitmap.recycle();
        }
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToPreview();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code 11 ends this screen, whatever resultCode is.
        if (requestCode == 11) {
            Log.i(LOG_TAG, "share: resultCode is: " + resultCode);
            finish();
            return;
        }
    }

    public void enableSaveButton() {
        // Full opacity when enabled, 0.3 alpha when disabled, so the button's look matches whether
        // it accepts clicks.
        saveButton.setAlpha(1.0f);
        saveButton.setEnabled(true);
    }
    public void disableSaveButton() {
        saveButton.setAlpha(0.3f);
        saveButton.setEnabled(false);
    }

    /**
     * Hides the soft keyboard only when the input method is accepting text and the focused view
     * has a window token, so it does nothing when no field is focused.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            View focusView = this.getCurrentFocus();
            if (focusView != null) {
                IBinder token = focusView.getWindowToken();
                if (token != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Writes name, description and the soundtrack name (if any) as properties stored under
     * fileName, which saveClip must set first; any exception is logged and swallowed, so composing
     * still goes ahead.
     */
    public void saveVideoDetails() {
        Log.i(LOG_TAG, "Save video detail changes");
        // save values to properties
        try {
            Properties prop = new Properties();
            prop.setProperty("content_name", videoName);
            prop.setProperty("content_desc", videoDesc);
            if (soundtrackName != null && !soundtrackName.isEmpty()) {
                prop.setProperty("sound_track_name", soundtrackName);
            }
            PropertyUtils.storeProperties(fileName, prop);
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception thrown");
            e.printStackTrace();
        }
    }

    private void saveClip(String videoDesc, String name, boolean overwrite) {
        File dir;

        // A "photo" content type, compared ignoring case, switches to photo storage and the .jpg
        // extension; every other type is treated as video.
        String contentType = LibraryCommonUtils.getContentType(inputPath);
        if (contentType.equalsIgnoreCase("photo")) {
            dir = LibraryCommonUtils.getPhotoStorageDir();
            isVideo = false;
        } else {
            dir = LibraryCommonUtils.getVideoStorageDir();
        }


        // With no storage directory nothing is saved and no message is shown.
        if (dir != null) {
            String fullPath;
            String fullPathUpperCase;
            File file;
            File fileUppercase;
            if (isVideo) {
                // Both extension cases are checked, e.g. name "Trip" in video storage tests
                // "<dir>/Trip.mp4" and "<dir>/Trip.MP4".
                fullPath = dir + File.separator + name + ".mp4";
                fullPathUpperCase = dir + File.separator + name + ".MP4";
                file = new File(fullPath);
                fileUppercase = new File(fullPathUpperCase);
            } else {
                fullPath = dir + File.separator + name + ".jpg";
                fullPathUpperCase = dir + File.separator + name + ".JPG";
                file = new File(fullPath);
                fileUppercase = new File(fullPathUpperCase);
            }
            setThumbUrl(file.getAbsolutePath());
            // When either case exists and overwrite is false, saving stops here; the dialog's
            // Overwrite button re-enters this method with overwrite true, which skips the check.
            if (!overwrite && (file.exists() || fileUppercase.exists())) {
                showOverwriteDialog(FlyEditClipSaveActivity.this, videoDesc, name);
            } else {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

                // Order matters: fullPath and fileName must be set before saveVideoDetails and
                // startComposing read them.
                this.fullPath = fullPath;
                this.fileName = name + (isVideo ? ".mp4" : ".jpg");
                saveVideoDetails();

                // The stored thumbnail is renamed to "<thumbnail dir>/<name>.<PNG_EXTENSION>" to
                // match the clip; thumbPath takes the new path whether or not renameTo returned
                // true.
                if (thumbPath != null && !thumbPath.isEmpty()) {
                    Log.i(LOG_TAG, "thumbdebug:rename thumbnail file name too");
                    File existingFile = new File(thumbPath);
                    String newThumbPath = ThumbnailManager.getThumbnailDirPath(this) + File.separator + name + "." + ThumbnailManager.PNG_EXTENSION;
                    File toBeFile = new File(newThumbPath);
                    existingFile.renameTo(toBeFile);
                    setThumbPath(newThumbPath);
                }

                startComposing();
            }
        }
    }

    /**
     * Cancel and the back key only dismiss the dialog, leaving the user on this screen; the clip
     * name is formatted into the message.
     */
    private void showOverwriteDialog(Context mContext, final String videoDesc, final String name) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, R.style.CustomFontTheme);
        AlertDialog.Builder overwriteDialogBuilder = new AlertDialog.Builder(ctw, R.style.Theme_360fly_AlertDialogStyle);

        overwriteDialogBuilder.setTitle(getString(R.string.file_exists_title));
        overwriteDialogBuilder.setMessage(String.format(getString(R.string.file_exists_msg), name));

        overwriteDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        overwriteDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        overwriteDialogBuilder.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id1) {
                dialog.cancel();
                // The dialog is cancelled before saving again, so it is not left showing while
                // composition starts.
                saveClip(videoDesc, name, true);
            }
        });

        AlertDialog overwriteDialog = overwriteDialogBuilder.create();
        overwriteDialog.show();

    }

    private void startComposing() {
        GPUFilters.FilterType filterType = GPUFilters.findFilterType(filterName);

        // Photos are exported here in the background; videos are handed to the compose activity.
        if (!isVideo) {
            composeInBackground(filterType);
        } else {
            Intent composeIntent = new Intent(this, FlyComposeVideoActivity.class);

            // if there are segments we know we need to crop the video
            if ((playbackPositionManager != null && playbackPositionManager.hasSegments()) ||
                (waypointManager != null && waypointManager.getWayPoints().size() > 1)) {
                Log.d(LOG_TAG, "Composing cropped video!");
                composeIntent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_CROPPED);
            } else {
                Log.d(LOG_TAG, "Composing 360 video!");
                composeIntent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_360);
            }

            composeIntent.putExtra("fileName", fileName);
            composeIntent.putExtra("videoUrl", inputPath);
            composeIntent.putExtra("filter", filterType);
            composeIntent.putExtra("fullpath", fullPath);
            composeIntent.putExtra("videoName", videoName);
            composeIntent.putExtra("videoDesc", videoDesc);
            composeIntent.putExtra("thumbUrl", getThumbUrl());
            composeIntent.putExtra("thumbPath", getThumbPath());
            // The same fileName is sent under both "fileName" and "newVideoFileName".
            composeIntent.putExtra("newVideoFileName", fileName);

            if (null != waypointManager) {
                composeIntent.putExtra("waypointmanager", waypointManager);
            }
            if (null != playbackPositionManager) {
                composeIntent.putExtra("playbackpositionmanager", playbackPositionManager);
            }
            if (null != speedSegments) {
                composeIntent.putParcelableArrayListExtra("speedsegments", speedSegments);
            }

            // Soundtrack extras and the analytics event are sent only when a uuid was supplied,
            // with the mix flag travelling alongside the path.
            if (soundtrackPath != null) {
                Log.d(LOG_TAG, "Tracking sound tracks save: " + soundtrackName);
                GoogleAnalyticsUtils.sendEvent(this, "Compose Media", "Background Music", soundtrackName);
                composeIntent.putExtra("soundtrackuri", soundtrackPath);
                composeIntent.putExtra("soundtrackmix", volumeMix);
            }

            startActivity(composeIntent);
            // This screen finishes as soon as composing starts, so Back from the composer does not
            // return here.
            finish();
        }

    }

    private void composeInBackground(GPUFilters.FilterType filterType) {
        new ComposeVideoTask(filterType).execute();
    }

    /**
     * Runs the photo export off the UI thread and shows a progress dialog while it runs; results
     * are handled in onPostExecute on the UI thread.
     */
    private class ComposeVideoTask extends AsyncTask<Void, Void, Void> {
        private final GPUFilters.FilterType filterType;

        public ComposeVideoTask(GPUFilters.FilterType filterType) {
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(FlyEditClipSaveActivity.this);
            progressDialog.setMessage(getString(R.string.composing_video));
            // The dialog cannot be cancelled by back or by touching outside, so the user cannot
            // interact with the screen mid-export.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the inputPath and fullPath fields, which saveClip has set before the task
            // starts.
            OffscreenRenderThread.export360ImageWithFilter(FlyEditClipSaveActivity.this,
                    inputPath, fullPath, filterType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onComposeFinished(result);
        }

        /**
         * Dismisses the dialog, registers the new file with the media scanner, opens the share
         * screen and ends this activity, in that order.
         */
        protected void onComposeFinished(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Make sure that the media scanner knows about the new file, so it can be shared right away
            MediaScannerConnection.scanFile(FlyEditClipSaveActivity.this, new String[] { fullPath },
                    null, null);

            openUploadShare();
            finish();
        }
    }

    private void openUploadShare() {
        Intent openUploadShareActivity = new Intent(this, FlyUploadShareEditClipActivity.class);
        openUploadShareActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openUploadShareActivity.putExtra("video_title", videoName);
        openUploadShareActivity.putExtra("video_desc", videoDesc);
        // The upload name is videoName plus the extension, e.g. "Trip" gives "Trip.jpg"; this
        // matches fileName because the Save click sets videoName from the same title.
        openUploadShareActivity.putExtra("upload_filename", videoName + (isVideo ? ".mp4" : ".jpg"));
        openUploadShareActivity.putExtra("thumbnail_url", getThumbUrl());
        openUploadShareActivity.putExtra("thumbnail_path", getThumbPath());
        startActivity(openUploadShareActivity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Only the first Back key-down triggers the return; key repeats and other keys go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (0 == event.getRepeatCount())) {
            returnToPreview();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Sends the preview back the same extras this screen was given, marked as a Preview state with
     * backFromEditClipSave set, so the edit state is not lost.
     */
    private void returnToPreview() {
        hideKeyboard();

        Intent intent = new Intent(getApplicationContext(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("full_res_video_url", fullResVideoUrl);
        intent.putExtra("originial_video_url", originalVideoUrl);
        intent.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Preview);
        intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("video_scale", videoScale);
        intent.putExtra("video_src", "VIDEO_SRC_CLIP_CAPTURE_PREVIEW");
        intent.putExtra("original_video_src", "VIDEO_SRC_LOCAL");
        if (null != speedSegments) {
            intent.putParcelableArrayListExtra("speedsegments", speedSegments);
        }
        intent.putExtra("backFromEditClipSave", true);
        if (null != waypointManager) {
            intent.putExtra("waypointmanager", waypointManager);
        }
        if (null != playbackPositionManager) {
            intent.putExtra("playbackpositionmanager", playbackPositionManager);
        }
        if (null != filterName) {
            intent.putExtra("video_filter_name", filterName);
        }

        if (null != soundtrackUuid) {
            intent.putExtra("video_soundtrack_uuid", soundtrackUuid);
        }
        intent.putExtra("video_volume_mix", volumeMix);

        // Adds the second entry of the loaded camera projections as "proj_list".
        intent.putExtra("proj_list", (Serializable)CameraProfileLoader.loadProjections(LOG_TAG, getBaseContext()).get(1));

        // CLEAR_TOP reuses an existing preview activity in the task and removes anything above it,
        // and finish removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
