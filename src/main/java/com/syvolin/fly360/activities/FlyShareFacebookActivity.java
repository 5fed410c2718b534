/*
 * Lets the user write a message and post one local video or image to Facebook, then leave the
 * screen while the upload runs. onCreate builds the layout, reads the "video_url" extra to find
 * the thumbnail and title, and starts a Facebook login when there is no stored token or no publish
 * permission. The Post button checks the network and the message, then shareToFacebook shows an
 * ongoing notification, marks the file busy with the upload service, calls ShareApi.share and
 * finishes the activity at once. The share callbacks later post the final notification and clear
 * the busy mark. A static table of pending notification titles, shared by all instances, lets
 * notifyCancelled mark every outstanding upload as cancelled.
 */
package com.syvolin.fly360.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.auth.AuthStore;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.services.FlyVideoUploadService;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 *  Share Activity
 */
public class FlyShareFacebookActivity extends CameraStatusBanner {

	public static final String TAG = FlyShareFacebookActivity.class.getSimpleName();
	/**
	 * The one permission requested by linkFacebook; hasPublishPermission checks for the same
	 * string.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	// Incremented to give each upload its own notification ID.
	private static int notificationIdCounter = 100000;
	/**
	 * Static and shared by every instance of this activity. It maps each in-progress upload's
	 * notification ID to its video name. Entries stay until a share callback removes them or
	 * notifyCancelled clears the table.
	 */
	private static Hashtable<Integer, String> pendingNotificationTitles = new Hashtable<Integer, String>();

	/**
	 * An empty stored token in onCreate triggers login, and the share error callback clears the
	 * token so the next launch logs in again.
	 */
	private AuthStore facebookLinkStore = null;
	/**
	 * Receives the login results that onActivityResult forwards; without that forwarding the
	 * LoginManager callback never runs.
	 */
	private CallbackManager callbackManager;

	/**
	 * The path from the intent extra, used as the file to share, for the content type and
	 * extension, and as the busy-marking file name.
	 */
	private String videoUrl = null;
	/**
	 * The thumbnail path, not the video; it supplies the thumbnail bitmap, the title and the base
	 * of the notification name.
	 */
	private String localVideoPath = null;
	private Context appContext = null;
	private TextView videoTitleView = null;
	private EditText shareCopyEditText = null;
	private Button postButton = null;
	private TextView charCountView = null;
	private String videoTitle = null;
	private String shareMessage = null;
	private boolean isVideo = false;
	private String platformName = null;
	/**
	 * False for spherical exports; it gates both markFileBusy and clearFileBusy, so the service is
	 * never told about those files.
	 */
	private boolean uploadToService = true;

	/**
	 * Stays null until the first notification; showUploadNotification uses that null check to
	 * allocate notificationId exactly once per instance.
	 */
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	private int notificationId = 0;

	/**
	 * Set only once shareToFacebook has started a share; the result handlers post a final
	 * notification only while it is true.
	 */
	private boolean isUploading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		// Initializes the Facebook SDK before the callback manager and login manager below are
		// created and used.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();
		// Login results are only logged; nothing is posted after a login, so the user has to press
		// Post again.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i(TAG, "LoginManager Facebook login success");
			}
			@Override
			public void onCancel() {
				Log.i(TAG, "LoginManager Facebook login cancelled");
			}
			@Override
			public void onError(FacebookException exception) {
				Log.i(TAG, "LoginManager Facebook login error", exception);
			}
		});

		setContentView(R.layout.activity_fly_social_share);


		LinearLayout linearView = (LinearLayout) findViewById(R.id.root_view);
		if(linearView != null) {
			ViewUtils.applyTypeface(linearView, FlyApplication.getTypeface(getApplicationContext()));
		}

		platformName = getString(R.string.linked_accounts_facebook);
		// For example, the platform name followed by a space and the share text.
		String title = platformName + " " + getString(R.string.share_text);

		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		if(toolbarTitle != null) {
			toolbarTitle.setText(title);
		}

		Toolbar fly_share_toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);

		if(fly_share_toolbar != null) {
			fly_share_toolbar.setTitleTextAppearance(appContext, R.style.XLargeText);
		}
		setSupportActionBar(fly_share_toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		GoogleAnalyticsUtils.sendScreenView(this, "Share");

		videoTitleView = (TextView) findViewById(R.id.share_video_title);
		shareCopyEditText = (EditText) findViewById(R.id.share_video_copy);
		// On focus, the whole message is selected and the soft keyboard is forced visible.
		shareCopyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					EditText text = (EditText) view;
					text.selectAll();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		shareCopyEditText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(500)
		});
		ImageView videoThumbnailView = (ImageView) findViewById(R.id.share_video_thumbnail);
		charCountView = (TextView) findViewById(R.id.text_count);

		// remove views not applicable to Facebook
		View descView = findViewById(R.id.share_video_desc);
		if(descView != null) {
			descView.setVisibility(View.GONE);
		}
		View twitterView = findViewById(R.id.share_twitter);
		if(twitterView != null) {
			twitterView.setVisibility(View.GONE);
		}
		View facebookView = findViewById(R.id.share_facebook);
		if(facebookView != null) {
			facebookView.setVisibility(View.GONE);
		}
		View shareBreakView = findViewById(R.id.share_break);
		if(shareBreakView != null) {
			shareBreakView.setVisibility(View.GONE);
		}
		View shareView = findViewById(R.id.share);
		if(shareView != null) {
			shareView.setVisibility(View.GONE);
		}

		// Must run after charCountView is found above, because resetCharCount hides that view.
		resetCharCount();

		facebookLinkStore = new AuthStore(appContext.getApplicationContext());

		postButton = (Button) findViewById(R.id.share_post_button);
		videoUrl = getIntent().getExtras().getString("video_url");
		// A spherical export URL holds the original path, one separator character and the marker.
		// Cutting at the marker index minus one drops both, so "/a/clip.mp4_SPHERICAL_EXPORT"
		// gives "/a/clip.mp4", whose thumbnail is then used.
		if (videoUrl != null && videoUrl.contains("SPHERICAL_EXPORT")) {
			String originalVideoPath = videoUrl.substring(0, videoUrl.indexOf("SPHERICAL_EXPORT") - 1);
			localVideoPath = ThumbnailManager.getThumbnailPath(this, originalVideoPath);
			uploadToService = false;
		} else {
			localVideoPath = ThumbnailManager.getThumbnailPath(this, videoUrl);
		}
		if(videoThumbnailView != null) {
			videoThumbnailView.setImageBitmap(ThumbnailManager.loadThumbnail(this, localVideoPath));
		}

		if(localVideoPath != null) {
			// The title is the thumbnail file name without its extension, and stays null when
			// there is no thumbnail path.
			videoTitle = LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(localVideoPath));
		}

		// The content type of the URL selects video or photo content in shareToFacebook.
		isVideo = LibraryCommonUtils.getContentType(videoUrl).equalsIgnoreCase("video");

		// check that user has registered Facebook credentials
		if(facebookLinkStore.getFacebookToken().isEmpty()) {
			// link facebook
			linkFacebook();
		} else {
			// Check if currently logged in with publish permissions
			hasPublishPermission();
		}
	}

	/**
	 * Returns true only when a current access token exists and holds publish_actions. In every
	 * other case it starts linkFacebook and returns false, so callers must not post on false.
	 */
	private boolean hasPublishPermission() {
		boolean hasPublishPermissions = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null) {
			linkFacebook();
		} else {
			Set<String> permissions = accessToken.getPermissions();
			boolean hasPublish = permissions.contains("publish_actions");
			if (!hasPublish) {
				linkFacebook();
			} else {
				hasPublishPermissions = true;
			}
		}
		return hasPublishPermissions;
	}



	@Override
	public void onStart() {
		Log.i(TAG, "onStart");

		super.onStart();

		videoTitleView.setText(videoTitle);

		// After every edit the count is hidden again and the Post button is re-evaluated.
		shareCopyEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				resetCharCount();
				updatePostButtonState();
			}
		});

		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isNetworkAvailable shows its own toast when offline, so this handler does
				// nothing more in that case.
				boolean isNetworkAvailable = isNetworkAvailable(appContext);
				if(isNetworkAvailable) {
					shareMessage = shareCopyEditText.getText().toString();
					if(shareMessage.isEmpty()) {
						Toast.makeText(FlyShareFacebookActivity.this, R.string.share_message_required, Toast.LENGTH_SHORT).show();
						return;
					}
					// Disabled before sharing to block a second tap. If permission is missing the
					// button stays disabled until the next edit or onResume re-enables it.
					postButton.setEnabled(false);
					hideKeyboard();
					shareToFacebook();
				}
			}
		});
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		super.onResume();

		// enable/disable post button.
		updatePostButtonState();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");

		super.onPause();
		hideKeyboard();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the Facebook callback manager; the login callback in onCreate
		// depends on this.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didHandleEvent;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			hideKeyboard();
			didHandleEvent = true;
			break;
		default:
			didHandleEvent = super.onOptionsItemSelected(item);
			break;
		}
		return didHandleEvent;
	}

	/**
	 * Update enable/disable state of the "Post" button
	 */
	private void updatePostButtonState() {
		// Enabled only for a non-empty message; a disabled button is dimmed to 0.3 alpha.
		boolean enable = true;

		// Disable if there is no content
		int length = shareCopyEditText.getText().length();
		if (length <= 0) {
			enable = false;
		}

		if(enable) {
			postButton.setAlpha(1.0F);
		} else {
			postButton.setAlpha(0.3F);
		}
		postButton.setEnabled(enable);
	}

	/**
	 * Clear the character count highlighting and hide the count
	 */
	private void resetCharCount() {
		clearForegroundSpans();
		charCountView.setVisibility(View.GONE);
	}

	/**
	 * Clear all previous ForegroundColorSpans from the EditText view.
	 */
	private void clearForegroundSpans() {
		// getSpans is queried from offset 116 to the end, so only colour spans overlapping that
		// range are removed and spans lying wholly before it remain.
		ForegroundColorSpan[] spans = shareCopyEditText.getText().getSpans(116, shareCopyEditText.getText().length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan span : spans) {
			shareCopyEditText.getText().removeSpan(span);
		}
	}

	/**
	 * Hide the virtual keyboard if visible
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The guards skip hiding when no view has focus or the focused view has no window token.
		if(imm.isAcceptingText() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Link with facebook
	 */
	private void linkFacebook() {
		Log.i(TAG, "Link facebook");

		// Offline, login is not started; the only feedback is the toast from isNetworkAvailable.
		boolean isNetworkAvailable = isNetworkAvailable(appContext);
		if(!isNetworkAvailable) {
			return;
		}

		// start process to get Facebook credentials
		LoginManager.getInstance().logInWithPublishPermissions(this, PUBLISH_PERMISSIONS);
	}



	/**
	 * Static and callable with any context. Each pending upload is reposted under its own ID with
	 * the cancelled text, replacing its ongoing notification with a dismissable one, and the table
	 * is then cleared. It neither clears busy marks nor changes any instance's isUploading.
	 */
	public static void notifyCancelled(Context context) {
		Log.i(TAG, "notifyCancelled()");

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Enumeration<Integer> iterator = pendingNotificationTitles.keys();
		while(iterator.hasMoreElements()) {
			Integer id = iterator.nextElement();
			String notificationTitle = pendingNotificationTitles.get(id);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setContentTitle(context.getString(R.string.linked_accounts_facebook) + " " + context.getString(R.string.share_text) + " " + notificationTitle);
			notificationBuilder.setContentText(context.getString(R.string.upload_cancelled));
			notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(false);
			notificationBuilder.setAutoCancel(true);

			notificationManager.notify(id, notificationBuilder.build());
		}
		pendingNotificationTitles.clear();
	}

	/**
	 * Show upload message in a notification
	 */
	private void showUploadNotification(String notificationMessage, boolean appearOnceOnly) {

		// Combines the thumbnail name without its extension with the extension of videoUrl. For
		// example, a thumbnail ".../clip.jpg" and a URL ".../clip.mp4" give "clip.mp4".
		final String videoName = LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(localVideoPath)) + "." + LibraryCommonUtils.getFileExtension(videoUrl);

		// Later calls reuse the same builder and ID, so the final status replaces the uploading
		// notification instead of adding a new one.
		if(notificationManager == null) {
			// Create the notification and notification manager
			notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new NotificationCompat.Builder(appContext);

			// The counter is static, so IDs are unique within the process and start at 100000.
			notificationId = notificationIdCounter++;
			pendingNotificationTitles.put(notificationId, videoName);
		}

		notificationBuilder.setContentTitle(platformName + " " + getString(R.string.share_text) + " " + LibraryCommonUtils.removeExtension(videoName));
		notificationBuilder.setContentText(notificationMessage);
		notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
		notificationBuilder.setWhen(System.currentTimeMillis());
		// With appearOnceOnly false, for the uploading message, the notification is ongoing; with
		// true, for a final status, it alerts once and can be dismissed.
		notificationBuilder.setOnlyAlertOnce(appearOnceOnly);
		notificationBuilder.setOngoing(!appearOnceOnly);
		notificationBuilder.setAutoCancel(true);

		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	private void handleUploadFailure() {
		if(uploadToService) {
			// The busy mark is cleared only when shareToFacebook could have set it.
			FlyVideoUploadService.clearFileBusy(appContext, LibraryCommonUtils.getFileName(videoUrl));
		}

		// The final notification appears only if shareToFacebook actually started an upload. The
		// pending entry is removed afterwards so notifyCancelled cannot overwrite the result.
		if(isUploading && notificationManager != null) {
			showUploadNotification(getString(R.string.upload_failed), true);
		}

		isUploading = false;

		// Reset the notification
		pendingNotificationTitles.remove(notificationId);
	}

	/**
	 * Same cleanup as the failure handler, but it also shows a success toast when an upload had
	 * been started.
	 */
	private void handleUploadSuccess() {
		if(uploadToService) {
			FlyVideoUploadService.clearFileBusy(appContext, LibraryCommonUtils.getFileName(videoUrl));
		}

		if(isUploading && notificationManager != null) {
			Toast.makeText(getApplicationContext(), R.string.share_facebook_success, Toast.LENGTH_SHORT).show();
			showUploadNotification(getString(R.string.upload_complete), true);

		}

		isUploading = false;

		// Reset the notification
		pendingNotificationTitles.remove(notificationId);
	}

	/**
	 * Same cleanup as the failure handler, with the cancelled message.
	 */
	private void handleUploadCancelled() {
		if(uploadToService) {
			FlyVideoUploadService.clearFileBusy(appContext, LibraryCommonUtils.getFileName(videoUrl));
		}

		if(isUploading && notificationManager != null) {
			showUploadNotification(getString(R.string.upload_cancelled), true);
		}

		isUploading = false;

		// Reset the notification
		pendingNotificationTitles.remove(notificationId);
	}

	/**
	 * Does nothing when permission is missing, apart from the login that hasPublishPermission
	 * starts.
	 */
	private void shareToFacebook() {
		boolean hasPublishPermissions = hasPublishPermission();
		if(hasPublishPermissions) {
			// Post button is pressed, so bring up the notification
			showUploadNotification(getString(R.string.uploading), false);

			if(uploadToService) {
				FlyVideoUploadService.markFileBusy(appContext, LibraryCommonUtils.getFileName(videoUrl));
			}

			// Set before ShareApi.share so the callbacks see an upload in progress.
			isUploading = true;

			ShareContent shareContent;

			if(isVideo){
				// videoUrl is treated as a local file path; the video carries the title and the
				// message.
				ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(new File(videoUrl))).build();
				shareContent = new ShareVideoContent.Builder()
				.setContentTitle(videoTitle)
				.setContentDescription(shareMessage)
				.setVideo(video)
				.build();
			} else {
				// The photo branch attaches no title or message text.
				SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(videoUrl))).setUserGenerated(true).build();
				shareContent = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();
			}

			// Each callback clears the busy mark and pending entry through its handler, then calls
			// finish.
			ShareApi.share(shareContent, new FacebookCallback<Sharer.Result>(){
				@Override
				public void onSuccess(Sharer.Result result) {
					Log.i(TAG, "Share success");

					handleUploadSuccess();

					finish();

				}
				@Override
				public void onCancel() {
					Log.i(TAG, "Share cancelled");

					handleUploadCancelled();

					finish();

				}
				@Override
				public void onError(FacebookException exception) {
					Log.e(TAG, "Share exception", exception);

					handleUploadFailure();

					boolean isNetworkAvailable = isNetworkAvailable(appContext);
					if(isNetworkAvailable) {
						// clear the stored Facebook token
						facebookLinkStore.setFacebookToken("");

						Toast.makeText(getApplicationContext(), R.string.share_facebook_error, Toast.LENGTH_SHORT).show();
					}

					finish();
				}
			});

			Toast.makeText(getApplicationContext(), R.string.upload_started, Toast.LENGTH_SHORT).show();

			// The activity finishes right after the share starts; the callbacks above arrive later
			// and report through the notification.
			finish();
		}
	}

	/**
	 * Returns true only for a connected active network that is not a Wi-Fi network matching a
	 * device in the app cache, and shows the no-connection toast whenever it returns false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetworkAvailable = false;
		Log.i(TAG, "Check network");

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isNetworkAvailable = true;
		}

		// A Wi-Fi network whose SSID the app recognizes has no internet access
		if(isNetworkAvailable  && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			String ssid = networkInfo.getExtraInfo();
			// The first and last characters are stripped whenever the length exceeds 1, taking off
			// the quotes around the SSID, so "\"MyNet\"" becomes "MyNet".
			if(ssid != null && ssid.length() > 1) {
				// remove leading/trailing quotation marks
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			// A Wi-Fi SSID that matches a cached device is treated as having no internet.
			if(FlyApplication.getCache(context).getDeviceBySsid(ssid) != null) {
				isNetworkAvailable = false;
			}
		}

		if(!isNetworkAvailable) {
			Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}

		return isNetworkAvailable;
	}
}
