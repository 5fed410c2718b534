/*
 * Lets the user pick one or more share targets (Twitter, Facebook, Break), edit a message and post
 * a video link to each chosen target in turn. onCreate reads the video URL, thumbnail URL, title
 * and description from the launching intent and sets up the views and the Facebook and Twitter SDK
 * clients. onStart fills the views and attaches the text and click listeners. Pressing post runs a
 * chain through shareNext, which starts the first target still selected in the order Break,
 * Twitter, Facebook. Each target's completion handler clears its own flag and calls shareNext
 * again, so the chain ends once no flag is set. The three selection flags drive the post button
 * state, the character limit and the counter.
 */
package com.syvolin.fly360.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.http.BreakShareRequest;
import com.syvolin.fly360.image.ImageLoader2;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Activity to share videos to social channels.
 */

public class FlyShareActivity extends CameraStatusBanner {

    private static final String TAG = "FlyShareActivity";

    /**
     * Publish permission requested by the Facebook login from the share button and checked by
     * shareToFacebook before posting; the login button itself asks only for read permission.
     */
    private static final List<String> facebookPermissions = Arrays.asList("publish_actions");

    private String videoUrl = null;
    private String thumbnailUrl = null;
    private Context appContext = null;
    private TextView titleView = null;
    private TextView descView = null;
    private ImageView thumbnailView = null;
    private ImageView twitterButton = null;
    private ImageView facebookButton = null;
    private ImageView breakButton = null;
    private EditText copyEditText = null;
    private Button postButton = null;
    private TextView countView = null;
    /**
     * Greys out characters past the 116th while Twitter is selected; the same instance is set
     * again on each edit, so the span is moved rather than stacked.
     */
    private ForegroundColorSpan overLimitSpan;
    /**
     * Non-null only while a progress dialog is showing; showProgressDialog creates it once, and
     * shareNext or shareToFacebook dismiss it and set it back to null.
     */
    private ProgressDialog progressDialog;




    /**
     * Selection flags for each target, set by the button handlers and login callbacks and cleared
     * one by one by the completion handlers as the share chain advances.
     */
    private boolean facebookSelected = false;
    private boolean twitterSelected = false;
    private boolean breakSelected = false;
    /**
     * Token from the most recent login through the Facebook login button, also written to the
     * session store.
     */
    private String facebookToken;

    /**
     * Rating chosen in the rating dialog and sent with the Break request; null when the picked row
     * is outside 0 to 4.
     */
    private String ratingCode = null;
    private String videoTitle = null;
    private String videoDesc = null;
    /**
     * Snapshot of the message taken when post is pressed; every share method reads this value
     * rather than the live edit box.
     */
    private String message = null;

    private UserSessionStore sessionManager;
    private CallbackManager callbackManager;
    private TwitterAuthClient twitterAuthClient;

    /**
     * Loads the thumbnail; its cache is cleared in onStop and the image is loaded again in
     * onStart.
     */
    private final ImageLoader2 imageLoader = new ImageLoader2();

    /**
     * Handles the tweet composer's upload result broadcast: the success action advances the share
     * chain, and any other action (only the failure action is registered) keeps Twitter selected
     * so the user can post again.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
                Log.v(TAG, "Tweet was posted successfully");
                onTweetPosted();
            } else {
                Log.e(TAG, "Failed attempting to posted a tweet");
                onTweetFailed();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        // Collects the Facebook login results; onActivityResult must forward results to it, or the
        // login callbacks never run.
        callbackManager = CallbackManager.Factory.create();
        sessionManager = ServiceLocator.getDataStore(this);
        twitterAuthClient = new TwitterAuthClient();
        // Registered for the whole life of the activity, so upload results that arrive while the
        // composer screen is in front are still handled. Unregistered in onDestroy().
        IntentFilter uploadFilter = new IntentFilter("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
        uploadFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
        registerReceiver(uploadReceiver, uploadFilter);
        setContentView(R.layout.activity_fly_social_share);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
        if (rootView != null) {
            Typeface typeface = FlyApplication.getTypeface(getApplicationContext());
            ViewUtils.applyTypeface(rootView, typeface);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_share_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(appContext, R.style.XLargeText);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        GoogleAnalyticsUtils.sendScreenView(this, "Share");

        // The launching intent must carry extras with these keys spelled exactly as written,
        // including "thumnail_url".
        Bundle bundle = getIntent().getExtras();
        videoUrl = bundle.getString("video_url");
        thumbnailUrl = bundle.getString("thumnail_url");
        videoTitle = bundle.getString("video_title");
        videoDesc = bundle.getString("video_desc");

        titleView = (TextView) findViewById(R.id.share_video_title);
        descView = (TextView) findViewById(R.id.share_video_desc);
        copyEditText = (EditText) findViewById(R.id.share_video_copy);
        if (copyEditText != null) {
            // Puts the cursor after any text already in the message box.
            copyEditText.setSelection(copyEditText.getText().length());
        }
        thumbnailView = (ImageView) findViewById(R.id.share_video_thumbnail);
        twitterButton = (ImageView) findViewById(R.id.share_twitter);
        facebookButton = (ImageView) findViewById(R.id.share_facebook);
        breakButton = (ImageView) findViewById(R.id.share_break);
        countView = (TextView) findViewById(R.id.text_count);

        overLimitSpan = new ForegroundColorSpan(getResources().getColor(R.color.fly_color_black_30));
        // No target is selected yet, so this hides the counter.
        updateCountView();

        LoginButton loginButton = (LoginButton) findViewById(R.id.facebook_login);
        if (loginButton != null) {
            loginButton.setReadPermissions(Arrays.asList("email"));
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i(TAG, "facebook log in success");
                    // A successful login through the button selects Facebook directly and stores
                    // the token in the session store that the Facebook share button checks before
                    // asking to log in.
                    facebookSelected = true;
                    facebookButton.setImageResource(R.drawable.fly_icon_facebook_green);
                    facebookToken = loginResult.getAccessToken().getToken();
                    Log.i(TAG, "Saving facebook token");
                    saveFacebookToken(facebookToken);
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "facebook log in cancelled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.i(TAG, "facebook log in error");
                }
            });
        }

        postButton = (Button) findViewById(R.id.share_post_button);
        // The Break button keeps its layout visibility unless the caller sets this extra to true.
        boolean breakEnabled = getIntent().getBooleanExtra("com.syvolin.fly360.activities.FlyShareActivity.SHARE_BREAK_ENABLED_EXTRA", false);
        if (breakEnabled) {
            breakButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        // thumbnail and text
        imageLoader.load(appContext.getApplicationContext(), thumbnailUrl, thumbnailView, null);
        titleView.setText(videoTitle);
        // videoDesc must be non-null; an empty description leaves the description view unchanged.
        if (!videoDesc.isEmpty()) {
            descView.setText(videoDesc);
        }

        // watch for updates to the message
        copyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refreshes the counter and over-limit span first, then whether posting
                // is allowed.
                updateCountView();
                updatePostButton();
            }
        });

        // watch for changes to the twitter share button
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unselected Twitter button without stored tokens starts authorization instead
                // of selecting; selection happens later in loginTwitter's success callback, so the
                // refreshes below still see Twitter unselected.
                if (!twitterSelected) {
                    if (!sessionManager.hasTwitterTokens()) {
                        loginTwitter();
                    } else {
                        setTwitterSelected(true);
                    }
                } else {
                    setTwitterSelected(false);
                }
                updatePostButton();
                updateCharLimit();
            }
        });

        // watch for changes to the facebook share button
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a stored token this starts the publish-permission login instead of
                // selecting Facebook.
                if (!facebookSelected) {
                    if (!sessionManager.hasFacebookToken()) {
                        Log.i(TAG, "Log in to Facebook");
                        loginFacebook();
                    } else {
                        setFacebookSelected(true);
                    }
                } else {
                    setFacebookSelected(false);
                }
                updatePostButton();
                updateCharLimit();
            }
        });

        // watch for changes to the break share button
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Break needs no login, so a tap only toggles it.
                setBreakSelected(!breakSelected);
                updatePostButton();
                updateCharLimit();
            }
        });
// watch for clicks on the post button
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message = copyEditText.getText().toString();

                if (message.isEmpty()) {
                    Toast.makeText(FlyShareActivity.this, R.string.share_message_required, Toast.LENGTH_SHORT).show();
                } else if (twitterSelected || facebookSelected || breakSelected) {
                    // Disabled so another tap cannot start a second chain; updatePostButton
                    // enables it again, for example after a failed tweet or in onResume.
                    postButton.setEnabled(false);
                    hideKeyboard();

                    shareNext();
                } else {
                    Toast.makeText(FlyShareActivity.this, R.string.share_select_target, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * With Twitter and Facebook selected, the tweet composer opens first and the Facebook share
     * starts only after the upload success broadcast. When no target is left, the progress dialog
     * is closed and the limit is reset to 500, since all flags are now false.
     */
    private void shareNext() {
        if (breakSelected) {
            Log.i(TAG, "Share to Break");
            showRatingDialog();
        } else if (twitterSelected) {
            Log.i(TAG, "Share to Twitter");
            shareToTwitter();
        } else if (facebookSelected) {
            Log.i(TAG, "Share to Facebook");
            shareToFacebook();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            updateCharLimit();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Update button states
        updatePostButton();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Keeps the soft keyboard from staying open when this screen leaves the foreground.
        hideKeyboard();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        // Frees memory while hidden; the thumbnail cache is cleared here and onStart loads the
        // thumbnail again on return.
        LibraryCommonUtils.forceGarbageCollection();
        imageLoader.clearCache();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Pairs with the registration in onCreate so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(uploadReceiver);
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
        // Both SDKs get the result; without these forwards neither the Facebook login callbacks
        // nor the Twitter authorize callback run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation goes back to the parent activity in this task and hides the
                // keyboard.
                NavUtils.navigateUpFromSameTask(this);
                hideKeyboard();
                value = true;
                break;
            }

            default: {
                value = super.onOptionsItemSelected(item);
                break;
            }
        }

        return value;
    }

    private void updatePostButton() {
        // Posting needs at least one target and non-empty text; an alpha of 0.3 shows the disabled
        // state.
        final boolean enabled = (facebookSelected || twitterSelected || breakSelected) && (copyEditText.getText().length() > 0);
        if (enabled) {
            postButton.setAlpha(1.0f);
        } else {
            postButton.setAlpha(0.3f);
        }
        postButton.setEnabled(enabled);
    }

    private void showProgressDialog() {
        // Creates and shows at most one dialog; a call while one is open does nothing. It cannot
        // be cancelled, so it stays until shareNext or shareToFacebook dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.share_sharing));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void updateCharLimit() {
        // Twitter alone caps input at 116 characters; any other mix, including Twitter plus
        // another target, allows 500, and the tweet text is then shortened in shareToTwitter. A
        // new filter applies only to later edits, so longer text already entered stays.
        final int limit = (twitterSelected && !facebookSelected && !breakSelected) ? 116 : 500;
        copyEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(limit)
        });
        updateCountView();
    }

    private void updateCountView() {
        if (twitterSelected) {
            // Counts down from 116, never below 0: a 110-character message shows 6 in red (10 or
            // fewer left), and a 100-character message shows 16 in green.
            final int charsLeft = Math.max(0, 116 - copyEditText.getText().length());
            final String formatted = Integer.toString(charsLeft);
            countView.setText(formatted);
            countView.setTextColor(getResources().getColor(R.color.fly_color_green));
            if (charsLeft <= 10) {
                countView.setTextColor(getResources().getColor(R.color.fly_color_red));
            }
            countView.setVisibility(View.VISIBLE);

            // Text past 116 characters, possible when the limit was 500 while another target was
            // selected, gets the grey span from index 116 to the end.
            if (copyEditText.getText().length() > 116) {
                copyEditText.getText().setSpan(overLimitSpan, 116, copyEditText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                clearCountSpans();
            }
        } else {
            clearCountSpans();
            countView.setVisibility(View.GONE);
        }
    }

    private void clearCountSpans() {
        // Removes every foreground colour span overlapping index 116 onward, which includes
        // overLimitSpan.
        final ForegroundColorSpan[] olds = copyEditText.getText().getSpans(116, copyEditText.getText().length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan old : olds) {
            copyEditText.getText().removeSpan(old);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method is taking text and a focused view with a window token
        // exists to hide it from.
        if (inputMethodManager.isAcceptingText() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Stores the token from the login button in the session store.
     */
    public void saveFacebookToken(final String token) {
        sessionManager.setFacebookToken(token);
    }

    private void loginFacebook() {
        // Results of this login arrive through onActivityResult and the callback manager.
        LoginManager.getInstance().logInWithPublishPermissions(this, facebookPermissions);
    }

    private void loginTwitter() {
        // On success stores both the token and its secret, then selects Twitter;
        // setTwitterSelected changes only the flag and icon.
        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.d(TAG, "Twitter log in was successful");

                final TwitterAuthToken authToken = result.data.getAuthToken();
                sessionManager.setTwitterToken(authToken.token);
                sessionManager.setTwitterSecretToken(authToken.secret);
                setTwitterSelected(true);
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter log in failed", exception);
                showToast("Twitter account couldn't be linked", Toast.LENGTH_SHORT);
            }
        });
    }

    private void shareToTwitter() {
        String limitedMessage = message;
        // Messages over 116 characters become their first 115 characters plus an ellipsis, 116 in
        // total; a 130-character message keeps characters 0 to 114.
        if (message.length() > 116) {
            limitedMessage = message.substring(0, 115) + "…";
        }
        try {
            // videoUrl must be an absolute URL; a malformed one shows an error toast and the chain
            // does not advance, with Twitter still selected.
            final URL url = new URL(videoUrl);
            // Opens the composer screen; the outcome is reported later by the upload broadcast,
            // not returned here.
            new TweetComposer.Builder(this)
                    .text(limitedMessage)
                    .url(url)
                    .show();
        } catch (MalformedURLException error) {
            showToast(this.getString(R.string.share_twitter_error), Toast.LENGTH_SHORT);
        }
    }

    private void onTweetPosted() {
        setTwitterSelected(false);
        shareNext();
    }

    private void onTweetFailed() {
        // Keeps Twitter selected and re-evaluates the post button so the user can post again; the
        // chain is not advanced.
        twitterSelected = true;
        twitterButton.setImageResource(R.drawable.fly_icon_twitter_green);
        updatePostButton();
    }

    /**
     * Changes only the flag and icon; callers refresh the post button, limit and counter
     * themselves when needed.
     */
    private void setTwitterSelected(final boolean twitterSelected) {
        this.twitterSelected = twitterSelected;
        if (twitterSelected) {
            twitterButton.setImageResource(R.drawable.fly_icon_twitter_green);
        } else {
            twitterButton.setImageResource(R.drawable.fly_icon_twitter_grey);
        }
    }

    private void setFacebookSelected(final boolean facebookSelected) {
        this.facebookSelected = facebookSelected;
        if (facebookSelected) {
            facebookButton.setImageResource(R.drawable.fly_icon_facebook_green);
        } else {
            facebookButton.setImageResource(R.drawable.fly_icon_facebook_grey);
        }
    }

    private void setBreakSelected(final boolean breakSelected) {
        this.breakSelected = breakSelected;
        if (breakSelected) {
            breakButton.setImageResource(R.drawable.fly_icon_break_green);
        } else {
            breakButton.setImageResource(R.drawable.fly_icon_break_grey);
        }
    }

    private void shareToFacebook() {
        // Shares only when the current access token holds every permission in facebookPermissions;
        // otherwise it drops the progress dialog and starts the publish login, and the chain stops
        // with Facebook still selected.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Set<String> grantedPermissions = null;
        if (accessToken != null) {
            grantedPermissions = accessToken.getPermissions();
        }
        Log.i(TAG, "Current session permission is: " + grantedPermissions);

        if ((grantedPermissions == null) || !containsAll(facebookPermissions, grantedPermissions)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            LoginManager.getInstance().logInWithPublishPermissions(this, facebookPermissions);
        } else {
            showProgressDialog();
            // Posts a link share carrying the video URL, thumbnail image, title and typed message.
            final ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(videoTitle)
                    .setContentDescription(message)
                    .setImageUrl(Uri.parse(thumbnailUrl))
                    .setContentUrl(Uri.parse(videoUrl))
                    .build();

            // Success, cancel and error all clear Facebook and call shareNext, so the chain
            // continues whatever the outcome.
            FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.i(TAG, "Share to facebook success");
                    Toast.makeText(getApplicationContext(), R.string.share_facebook_success, Toast.LENGTH_SHORT).show();
                    onFacebookShareDone();
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "Sharing to facebook cancel");
                    onFacebookShareDone();
                }

                @Override
                public void onError(FacebookException error) {
                    Log.i(TAG, "Sharing to facebook exception");
                    Toast.makeText(getApplicationContext(), R.string.share_facebook_error, Toast.LENGTH_SHORT).show();
                    onFacebookShareDone();
                }
            };

            ShareApi.share(content, shareCallback);
        }
    }

    private void onFacebookShareDone() {
        setFacebookSelected(false);
        shareNext();
    }

    private void shareToBreak() {
        // The dialog stays up for the rest of the chain and is dismissed when shareNext finds
        // nothing left.
        showProgressDialog();

        final BreakShareRequest breakshare = new BreakShareRequest(
                getApplicationContext()) {

            @Override
            protected void onPostExecute(String result) {
                handleResult((String) result);
            }

            @Override
            protected void handleResult(String result) {
                super.handleResult(result);
                // Any result other than SUCCESS (ignoring case) shows the error toast, but in both
                // cases Break is cleared and the chain continues.
                if (result.equalsIgnoreCase("SUCCESS")) {
                    Toast.makeText(FlyShareActivity.this.getApplicationContext(), R.string.share_breakcom_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FlyShareActivity.this.getApplicationContext(), R.string.share_breakcom_error,
                            Toast.LENGTH_SHORT).show();
                }
                onBreakShareDone();
            }
        };

        // The filename is the part after the last slash, so ".../videos/abc.mp4" gives "abc.mp4";
        // a URL with no slash gives the whole string because lastIndexOf returns -1.
        String filename = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
        HashMap<String, Object> uiData = BreakShareRequest.buildParams(sessionManager, filename,
                message, ratingCode);
        // Runs on the thread pool, so it does not queue behind other tasks on the default serial
        // executor.
        breakshare.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uiData);
    }

    private void onBreakShareDone() {
        setBreakSelected(false);
        shareNext();
    }



    // Util
    // Check if permissions are granted
    private boolean containsAll(final Collection<String> requiredPermissions, final Collection<String> grantedPermissions) {
        // True when every required entry appears in the granted set; an empty required list
        // returns true.
        for (String requiredPermission : requiredPermissions) {
            if (!grantedPermissions.contains(requiredPermission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dialog for Break to set the rating code, then starts the Break share.
     */
    public void showRatingDialog() {

        // Picking a row is the only thing that starts the Break share here, so the chain waits on
        // this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.Theme_360fly_AlertDialogStyle);
        builder.setTitle(R.string.content_rating_title);
        builder.setItems(R.array.break_ratings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps row index 0 to 4 to its rating code; any other index sends a null code.
                switch (which) {
                    case 0:
                        ratingCode = "G";
                        break;
                    case 1:
                        ratingCode = "PG";
                        break;
                    case 2:
                        ratingCode = "13";
                        break;
                    case 3:
                        ratingCode = "R";
                        break;
                    case 4:
                        ratingCode = "MA";
                        break;
                    default:
                        ratingCode = null;
                        break;
                }

                dialog.dismiss();
                shareToBreak();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a plain-string toast against this activity, used where the text is not a string
     * resource.
     */
    private void showToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }
}
