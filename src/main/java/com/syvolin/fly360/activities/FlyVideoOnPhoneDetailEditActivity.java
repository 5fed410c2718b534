/*
 * Lets the user edit the title and description of a media file stored on the phone, then returns
 * the new name to the caller through the activity result. onCreate reads the file name, title,
 * description, ids and date from the launching intent's extras, and onStart fills the fields once
 * and wires the Save button. Saving with a title unchanged apart from letter case only rewrites
 * the file's properties. A new title goes through performSave, which renames the content and its
 * thumbnail, asking first if a file with the target name already exists. Both paths end with
 * RESULT_OK and finish.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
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
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.Properties;

public class FlyVideoOnPhoneDetailEditActivity extends CameraStatusBanner {

  public static final String TAG = FlyVideoOnPhoneDetailEditActivity.class.getSimpleName();

  /* Application context */
  private Context context = null;

  /* Layout views */
  private ImageView thumbnailView = null;
  private ImageView badgeView = null;

  private EditText titleEdit = null;
  private EditText descEdit = null;
  private Button saveButton = null;

  private String videoName = "";
  private String videoFilename = "";
  private String videoDesc = "";
  /**
   * Title as received at launch; Save compares the edited title against it, and renameFiles uses
   * it to find the existing thumbnail.
   */
  private String originalName = "";
  private String videoUuid = "";
  private String uploadUuid = "";
  private String videoDate = "";

  /**
   * Content path of the file at launch, built in onCreate only when a file name extra is present;
   * it is not updated when videoFilename changes, because the activity finishes right after a
   * rename.
   */
  private String contentPath = null;

  /* Set once the edit fields have been filled and their watchers added */
  private boolean fieldsInitialized = false;

  private final VideoThumbnailLoader thumbnailLoader = new VideoThumbnailLoader();

  public void setVideoDesc(String desc) {
    videoDesc = desc;
  }

  public void setVideoName(String name) {

    videoName = name;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    /* Get context (application) */
    context = getApplicationContext();

    setContentView(
        R.layout.activity_fly_video_on_phone_info_edit);

    LinearLayout view = (LinearLayout) findViewById(R.id.root_view);
    if (view != null) {
      ViewUtils.applyTypeface(view, FlyApplication.getTypeface(getApplicationContext()));
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);
    if (toolbar != null) {
      toolbar.setTitleTextAppearance(context, R.style.XLargeText);
    }

    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    GoogleAnalyticsUtils.sendScreenView(this, "Video/Details/Edit");

    // Every value comes from the extras, so the intent must carry extras; video_name and
    // video_desc must also be non-null because onStart calls methods on them.
    Bundle extras = getIntent().getExtras();
    videoFilename = extras.getString("video_filename");
    videoName = extras.getString("video_name");
    videoDesc = extras.getString("video_desc");
    videoUuid = extras.getString("video_uuid");
    uploadUuid = extras.getString("upload_uuid");
    videoDate = extras.getString("video_date");
    // Kept separately because videoName is overwritten from the title field when Save is clicked.
    originalName = videoName;

    if (videoFilename != null) {
      contentPath = LibraryCommonUtils.buildContentPath(videoFilename);
    }

    titleEdit = (EditText) findViewById(R.id.video_on_phone_title);
    descEdit = (EditText) findViewById(R.id.video_on_phone_desc);
    badgeView = (ImageView) findViewById(R.id.on_my_phone_video_badge);
    thumbnailView = (ImageView) findViewById(R.id.video_on_phone_thumbnail);
    saveButton = (Button) findViewById(R.id.save_inf_button);
  }

  @Override
  public void onStart() {
    Log.i(TAG, "onStart");
    super.onStart();

    // Runs on every start, before the guard below, so the thumbnail is reloaded each time the
    // activity becomes visible again.
    thumbnailLoader.load(context.getApplicationContext(), videoFilename, thumbnailView, null);

    // onStart runs again after every stop, and addTextChangedListener adds rather than replaces,
    // so without this guard the watchers would stack and the typed text would be reset to the
    // launch values.
    if (fieldsInitialized) {
      return;
    }
    fieldsInitialized = true;

    titleEdit.setText(videoName);
    // Places the cursor after the last character of the title.
    titleEdit.setSelection(videoName.length());
    titleEdit.addTextChangedListener(new BlockedCharWatcher(244,
            titleEdit));
    titleEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Keeps Save disabled while the title is empty; whitespace is only trimmed later, in
        // onClick.
        if (s.length() <= 0) {
          saveButton.setEnabled(false);
        } else {
          saveButton.setEnabled(true);
        }
      }
    });

    // A description equal to the placeholder string, ignoring case, counts as no description, so
    // the field is left empty instead of showing the placeholder as real text.
    if (!videoDesc.equalsIgnoreCase(getResources().getString(R.string.video_desc))) {
      descEdit.setText(videoDesc);
    }
    descEdit.addTextChangedListener(new MaxLengthWatcher(512, descEdit));

    saveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setVideoName(titleEdit.getText().toString().trim());
        setVideoDesc(descEdit.getText().toString().trim());
        // The comparison ignores case, so changing only letter case, such as Beach to beach, takes
        // the else branch: the properties get the new name but no file is renamed.
        if (!originalName.equalsIgnoreCase(videoName)) {

          // check if renamed file already exists
          performSave(videoDesc, videoName, false);

        } else {
          saveVideoDetails();
          Intent returnIntent = new Intent();
          returnIntent.putExtra("video_name", videoName);

          // This path puts only video_name in the result; the rename path also adds
          // video_name_with_suffix.
          setResult(Activity.RESULT_OK, returnIntent);
          finish();
        }
      }
    });
  }

  @Override
  public void onResume() {
    Log.i(TAG, "onResume");
    super.onResume();
    // The badge is shown only when MediaFileManager.isMarkedUploaded returns true for uploadUuid;
    // checking on every resume lets it follow changes made while the activity was in the
    // background.
    updateBadgeVisibility();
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
  }


  private void updateBadgeVisibility() {
    if (MediaFileManager.isMarkedUploaded(this, uploadUuid)) {
      badgeView.setVisibility(View.VISIBLE);
    } else {
      badgeView.setVisibility(View.GONE);
    }
  }

  public void saveVideoDetails() {

    Log.i(TAG, "Save video detail changes, name:" + videoFilename + " desc:" + videoDesc);

    // Reads the properties stored for the current videoFilename, changes only the name and
    // description keys and writes them back, leaving every other key as loaded.
    Properties properties;
    try {
      // Load existing properties for this video
      properties = PropertyUtils.loadProperties(videoFilename);

      // Update properties name and desc values
      properties.setProperty("content_name", videoName);
      properties.setProperty("content_desc", videoDesc);

      // Save properties to override with changes
      PropertyUtils.storeProperties(videoFilename, properties);

    } catch (Exception e) {
      // Any failure is only logged; callers still set RESULT_OK and finish, so a failed write is
      // not shown to the user.
      Log.i(TAG, "Exception thrown");
      e.printStackTrace();
    }
  }

  private void renameFiles() {
    // Apply the new name to the stored content and its thumbnail
    LibraryCommonUtils.renameContentItem(context, contentPath, videoName);

    // Uses originalName as the old name and contentPath from launch, so both calls work on the
    // launch-time file even though the title has already been replaced.
    ThumbnailManager.renameThumbnail(context, originalName, videoName);
  }

  private void performSave(String desc, String name, boolean forceOverwrite) {

    // Prepare a new file name
    File path = null;
    // Only the types video and photo have a target directory; for any other type path stays null
    // and the method does nothing, leaving the screen open.
    String type = LibraryCommonUtils.getContentType(videoFilename);

    if (type.equalsIgnoreCase("video")) {
      path = LibraryCommonUtils.getVideoStorageDir();
    } else if (type.equalsIgnoreCase("photo")) {
      path = LibraryCommonUtils.getPhotoStorageDir();
    }

    if (path != null) {

      // Keeps the old extension: a name of Beach with extension mp4 gives Beach.mp4, checked in
      // the video or photo directory.
      String newFilenameWithSuffix =
          name + "." + LibraryCommonUtils.getFileExtension(videoFilename);
      String newFileLocation =
          path + File.separator + newFilenameWithSuffix;

      // The first pass only checks; the dialog's Overwrite button calls back with forceOverwrite
      // true, which skips this check and goes straight to the rename.
      if (!forceOverwrite && (new File(newFileLocation).exists())) {

        // Present user with alert confirming overwrite
        showOverwriteDialog(this, desc, name);

      } else {

        // Proceed to rename existing files and save video details
        renameFiles();

        // Set after renameFiles and before saveVideoDetails, so the properties are written under
        // the new file name.
        videoFilename = newFilenameWithSuffix;
        saveVideoDetails();

        // Update activity result
        Intent returnIntent = new Intent();
        returnIntent.putExtra("video_name", videoName);
        returnIntent.putExtra("video_name_with_suffix", newFilenameWithSuffix);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
      }
    }
  }

  /**
   * desc and name are final so the button callback can pass them back to performSave unchanged.
   */
  private void showOverwriteDialog(Context context, final String desc, final String name) {

    Context dialogContext =
        new ContextThemeWrapper(context, com.syvolin.fly360.R.style.CustomFontTheme);

    final AlertDialog.Builder builder =
        new AlertDialog.Builder(dialogContext, R.style.Theme_360fly_AlertDialogStyle);
    builder.setTitle(getString(R.string.file_exists_title));
    // The file_exists_msg string is a format that takes the new name as its argument.
    builder.setMessage(String.format(getString(R.string.file_exists_msg), name));

    DialogInterface.OnCancelListener dismissOnCancel =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        };

    builder
        .setOnCancelListener(dismissOnCancel)
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; the edited fields stay as typed and Save can be
                // pressed again.
                dialog.cancel();
              }
            });

    builder
        .setPositiveButton(
            getString(R.string.overwrite),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Closes the dialog, then retries with forceOverwrite true so performSave goes
                // straight to renameFiles and finishes the activity.
                dialog.cancel();
                performSave(desc, name, true);
              }
            });

    builder.show();
  }
}
