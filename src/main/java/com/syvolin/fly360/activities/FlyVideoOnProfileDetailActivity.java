/*
 * Shows the title, duration, creation date, description and thumbnail of one media item on the
 * user's profile, loaded by id from the repository returned by ServiceLocator.getPhotoRepository.
 * The id comes from createIntent's extra or, after recreation, from the saved state under the same
 * key. The item is fetched again on every resume, so changes made in the edit screen opened by the
 * Edit button show once the user comes back. A failed load shows a toast and closes the screen.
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
import android.widget.Toast;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.data.source.UserMediaDataSource;
import com.syvolin.fly360.data.source.UserMediaRepository;
import com.syvolin.fly360.image.ImageLoader2;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This Activity is used to show details of a video on the user's profile.
 */

public class FlyVideoOnProfileDetailActivity extends CameraStatusBanner {

  public static final String TAG = FlyVideoOnProfileDetailActivity.class.getSimpleName();

  // Intent extra and saved-state key for the UserMedia id
  private static final String EXTRA_VIDEO_ID = "video_id";

  private ImageView thumbnailView;
  private TextView titleView;
  private TextView durationView;
  private TextView timeView;
  private TextView descView;

  private UserMediaRepository mediaRepository;
  private ImageLoader2 imageLoader;
  private String videoId;

  /**
   * Builds the intent this activity expects; onCreate reads the id back under EXTRA_VIDEO_ID and
   * has no fallback if it is absent.
   */
  public static Intent createIntent(Context context, String videoId) {
    Preconditions.requireNonNull(context);
    Preconditions.requireNonNull(videoId);
    final Intent intent = new Intent(context, FlyVideoOnProfileDetailActivity.class);
    intent.putExtra(EXTRA_VIDEO_ID, videoId);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    setContentView(
        R.layout.activity_fly_video_on_profile_info);

    LinearLayout view = (LinearLayout) findViewById(R.id.root_view);
    if (view != null) {
      ViewUtils.applyTypeface(view, FlyApplication.getTypeface(getApplicationContext()));
    }

    thumbnailView = (ImageView) findViewById(R.id.video_on_phone_thumbnail);
    titleView = (TextView) findViewById(R.id.video_on_phone_title);
    durationView = (TextView) findViewById(R.id.video_on_phone_duration);
    timeView = (TextView) findViewById(R.id.video_on_phone_time);
    descView = (TextView) findViewById(R.id.video_on_phone_desc);
    Button btnEdit = (Button) findViewById(R.id.edit_on_phone_button);
    btnEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Intent intent = FlyVideoOnProfileDetailEditActivity.createIntent(FlyVideoOnProfileDetailActivity.this, videoId);
        startActivity(intent);
      }
    });

    Toolbar toolbar = (Toolbar) findViewById(R.id.fly_video_detail_toolbar);
    if (toolbar != null) {
      toolbar.setTitleTextAppearance(this, R.style.XLargeText);
    }

    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    GoogleAnalyticsUtils.sendScreenView(this, "Video/Details");

    // Saved state wins over the intent, so a recreated activity keeps the id written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      videoId = savedInstanceState.getString(EXTRA_VIDEO_ID);
    } else {
      videoId = getIntent().getExtras().getString(EXTRA_VIDEO_ID);
    }
    mediaRepository = ServiceLocator.getPhotoRepository();
    imageLoader = new ImageLoader2();
  }

  @Override
  protected void onResume() {
    Log.i(TAG, "onResume");
    super.onResume();

    // Loading here rather than in onCreate re-reads the item each time the activity returns to the
    // front, such as after the edit screen finishes.
    loadMedia();
  }

  @Override
  protected void onPause() {
    Log.i(TAG, "onPause");
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow behaves like the back button, returning to the previous screen.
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
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(EXTRA_VIDEO_ID, videoId);
    super.onSaveInstanceState(outState);
  }

  private void loadMedia() {
    Log.d(TAG, "Attempt to load media with id= " + videoId);
    mediaRepository.loadMedia(videoId, new UserMediaDataSource.UserMediaCallback() {
      @Override
      public void onMediaLoaded(UserMedia userMedia) {
        bindMedia(userMedia);
      }

      @Override
      public void onError(Exception exception) {
        // Any load error ends the screen, since there is nothing to show.
        showError();
        finish();
      }
    });
  }

  private void bindMedia(UserMedia media) {
    titleView.setText(media.getTitle());

    // The duration row is hidden when the item has no duration, and shown again if a later load
    // has one.
    if (media.getDuration() != null) {
      durationView.setVisibility(View.VISIBLE);
      durationView.setText(media.getDuration());
    } else {
      durationView.setVisibility(View.GONE);
    }

    if (media.getDescription() != null) {
      descView.setText(media.getDescription());
    } else {
      // A missing description shows the placeholder string; the phone edit screen treats that same
      // text as an empty description.
      descView.setText(R.string.video_desc);
    }

    // Find the 600x315 thumbnail, falling back to the first one
    String thumbnailUrl = media.getThumbnails().get(0).getUrl();
    // The list must hold at least one thumbnail. Index 0 is the default, so the loop starts at 1
    // and takes the first th600315 entry: formats a, th600315, c give the URL at index 1, and a
    // list without th600315 keeps index 0.
    for (int i = 1; i < media.getThumbnails().size(); i++) {
      if (media.getThumbnails().get(i).getFormat().equals("th600315")) {
        thumbnailUrl = media.getThumbnails().get(i).getUrl();
        break;
      }
    }
    imageLoader.load(getApplicationContext(), thumbnailUrl, thumbnailView, null);

    try {
      // The pattern expects milliseconds and a trailing Z matched as a literal, so the time is
      // read in the device's default time zone; only the date part is shown, in the default
      // locale's date style.
      Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).parse(media.getCreatedAt());
      timeView.setText(DateFormat.getDateInstance().format(date));
    } catch (ParseException e) {
      // An unparseable timestamp hides the date row instead of showing a wrong or partial date.
      timeView.setVisibility(View.GONE);
    }
  }

  private void showError() {
    Toast.makeText(this, "An unknown error has occurred", Toast.LENGTH_SHORT).show();
  }

}
