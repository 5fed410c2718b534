/*
 * Edits the title and description of a media item on the user's profile, reusing the phone edit
 * layout. The item is loaded by id on every resume. bindMedia fills the fields only the first time
 * but attaches the Save listener on each load, and onPause removes it, so Save works only after a
 * load has finished. saveChanges compares the trimmed fields with the loaded item, ignoring case,
 * and sends an update through the repository only when something changed and sessionStore returns
 * a user. A successful update shows a toast and finishes; a failed one shows a toast and leaves
 * the screen open for another try.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.data.source.UserMediaDataSource;
import com.syvolin.fly360.data.source.UserMediaRepository;
import com.syvolin.fly360.image.ImageLoader2;
import com.syvolin.fly360.utils.MaxLengthWatcher;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.BlockedCharWatcher;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

public class FlyVideoOnProfileDetailEditActivity extends CameraStatusBanner {

  public static final String TAG = FlyVideoOnPhoneDetailEditActivity.class.getSimpleName();
  private static final String EXTRA_VIDEO_ID = "video_id";

  /* Layout views */
  private ImageView thumbnailView;
  private EditText titleEdit;
  private EditText descEdit;
  private Button saveButton;

  private String videoId;
  private UserMediaRepository mediaRepository;
  private UserSessionStore sessionStore;
  private ImageLoader2 imageLoader;
  /**
   * Last item delivered by loadMedia; saveChanges edits this same object before sending it to
   * updateMedia.
   */
  private UserMedia media;
  /**
   * Guards against refilling the fields on later resumes, which would discard text typed before
   * the activity was paused and add a second copy of each watcher.
   */
  private boolean fieldsBound;

  public static Intent createIntent(Context context, String videoId) {
    Preconditions.requireNonNull(context);
    Preconditions.requireNonNull(videoId);
    final Intent intent = new Intent(context, FlyVideoOnProfileDetailEditActivity.class);
    intent.putExtra(EXTRA_VIDEO_ID, videoId);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    setContentView(
        R.layout.activity_fly_video_on_phone_info_edit);

    LinearLayout view = (LinearLayout) findViewById(R.id.root_view);
    if (view != null) {
      ViewUtils.applyTypeface(view, FlyApplication.getTypeface(getApplicationContext()));
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);
    if (toolbar != null) {
      toolbar.setTitleTextAppearance(this, R.style.XLargeText);
    }

    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    setTitle("Edit Details");

    titleEdit = (EditText) findViewById(R.id.video_on_phone_title);
    descEdit = (EditText) findViewById(R.id.video_on_phone_desc);
    thumbnailView = (ImageView) findViewById(R.id.video_on_phone_thumbnail);
    saveButton = (Button) findViewById(R.id.save_inf_button);

    GoogleAnalyticsUtils.sendScreenView(this, "Video/Details/Edit");


    if (savedInstanceState != null) {
      videoId = savedInstanceState.getString(EXTRA_VIDEO_ID);
    } else {
      // Expects the intent from createIntent; without extras this line throws.
      videoId = getIntent().getExtras().getString(EXTRA_VIDEO_ID);
    }
    mediaRepository = ServiceLocator.getPhotoRepository();
    sessionStore = ServiceLocator.getDataStore(this);
    imageLoader = new ImageLoader2();
  }

  @Override
  public void onResume() {
    Log.i(TAG, "onResume");
    super.onResume();
    loadMedia();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
    // Save stays inert from here until the next load delivers the item and bindMedia sets the
    // listener again; if that load fails, the activity finishes.
    saveButton.setOnClickListener(null);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(EXTRA_VIDEO_ID, videoId);
    super.onSaveInstanceState(outState);
  }

  private void loadMedia() {
    Log.d(TAG, "Attempt to load media with id= " + videoId);
    mediaRepository.loadMedia(videoId, new UserMediaDataSource.UserMediaCallback() {
      @Override
      public void onMediaLoaded(UserMedia userMedia) {
        media = userMedia;
        bindMedia();
      }

      @Override
      public void onError(Exception exception) {
        showError();
        finish();
      }
    });
  }

  private void bindMedia() {
    if (!fieldsBound) {
      fieldsBound = true;
      titleEdit.setText(media.getTitle());
      // The title must be non-null here; the cursor is placed after its last character.
      titleEdit.setSelection(media.getTitle().length());
      titleEdit.addTextChangedListener(new BlockedCharWatcher(244,
          titleEdit));
      // A missing description leaves the field empty, so the layout's hint shows.
      if (media.getDescription() != null) {
        descEdit.setText(media.getDescription());
      }
      descEdit.addTextChangedListener(new MaxLengthWatcher(512, descEdit));
    }

    // Find the 600x315 thumbnail, falling back to the first one
    String thumbnailUrl = media.getThumbnails().get(0).getUrl();
    // Same choice as the detail screen: index 0 unless a later entry has format th600315, and the
    // list must be non-empty.
    for (int i = 1; i < media.getThumbnails().size(); i++) {
      if (media.getThumbnails().get(i).getFormat().equals("th600315")) {
        thumbnailUrl = media.getThumbnails().get(i).getUrl();
        break;
      }
    }
    imageLoader.load(getApplicationContext(), thumbnailUrl, thumbnailView, null);

    // setOnClickListener replaces the previous listener, so repeated loads still leave a single
    // handler.
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveChanges();
      }
    });
  }

  private void showError() {
    Toast.makeText(this, "An unknown error has occurred", Toast.LENGTH_SHORT).show();
  }

  private void saveChanges() {
    final User user = sessionStore.getUser();
    // Without a session user, Save does nothing and shows nothing.
    if (user != null) {
      String newTitle = titleEdit.getText().toString().trim();
      String newDescription = descEdit.getText().toString().trim();
      boolean save = false;
      // An empty title keeps the old one, and a case-only change such as Beach to beach does not
      // count as a change, so neither sets save.
      if (!TextUtils.isEmpty(newTitle) && !newTitle.equalsIgnoreCase(media.getTitle())) {
        media.setTitle(newTitle);
        save = true;
      }

      // A missing description is compared as an empty string, so an empty field against a null
      // description is no change, while typing Sunset sets the new description.
      if (!newDescription.equalsIgnoreCase(
          media.getDescription() == null ? "" : media.getDescription())) {
        media.setDescription(newDescription);
        save = true;
      }

      // With no changes the repository is not called and the screen stays open.
      if (save) {
        mediaRepository.updateMedia(media, user, new UserMediaDataSource.UserMediaCallback() {
          @Override
          public void onMediaLoaded(UserMedia userMedia) {
            Log.d(TAG, "Video was updated successfully");
            showToast(R.string.video_updated, Toast.LENGTH_SHORT);
            finish();
          }

          @Override
          public void onError(Exception exception) {
            Log.e(TAG, "Failed attempting to update the video", exception);
            // Every update error shows the no-connection message, whatever the exception, and the
            // screen stays open.
            showToast(R.string.no_internet_connection, Toast.LENGTH_SHORT);
          }
        });
      }
    }
  }

  private void showToast(int resource, int duration) {
    Toast.makeText(this, resource, duration).show();
  }

}
