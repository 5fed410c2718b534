/*
 * Shows whether Facebook and Twitter are linked, judged only by whether the UserSessionStore holds
 * their tokens, and toggles each when its line is tapped. Facebook linking runs through
 * FlyFacebookLoginActivity and comes back in onActivityResult. Twitter linking runs through
 * TwitterAuthClient, whose callback depends on its result being forwarded from onActivityResult.
 * Every change ends with showStatus, which redraws both status lines from the store, and onResume
 * redraws them again on return.
 */
package com.syvolin.fly360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.utils.ViewUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The social accounts (Facebook, Twitter) linked for sharing; opened from the account settings. A
 * tap on an account that is not linked logs in to it and keeps its tokens in the UserSessionStore,
 * as FlyShareActivity does before sharing; a tap on a linked one forgets the tokens and logs the
 * service out.
 */
public class FlyLinkedAccountsActivity extends AppCompatActivity {
    private static final String TAG = FlyLinkedAccountsActivity.class.getSimpleName();
    /**
     * Request code for FlyFacebookLoginActivity; a result with any other request code is handed to
     * the Twitter client.
     */
    private static final int FACEBOOK_AUTH_REQUEST_CODE = 1;

    private UserSessionStore sessionStore;
    private TwitterAuthClient twitterAuthClient;
    private TextView facebookStatus;
    private TextView twitterStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_linked_accounts);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
        ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(getApplicationContext()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_linked_accounts_toolbar);
        toolbar.setTitleTextAppearance(this, R.style.XLargeText);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.linked_accounts_title);

        sessionStore = ServiceLocator.getDataStore(this);
        // One client is kept for the activity's life, because the result forwarded in
        // onActivityResult must reach the same instance that started authorize.
        twitterAuthClient = new TwitterAuthClient();
        facebookStatus = (TextView) findViewById(R.id.linked_facebook_status);
        twitterStatus = (TextView) findViewById(R.id.linked_twitter_status);

        findViewById(R.id.linked_facebook_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionStore.hasFacebookToken()) {
                    // Unlinking clears the stored token, then the Facebook SDK login, and redraws
                    // the status at once; no activity result is involved.
                    sessionStore.clearFacebookToken();
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showStatus();
                } else {
                    // Asks only for the publish_actions permission; the result comes back under
                    // FACEBOOK_AUTH_REQUEST_CODE.
                    startActivityForResult(FlyFacebookLoginActivity.createIntent(FlyLinkedAccountsActivity.this,
                            new ArrayList<>(Collections.singletonList("publish_actions")), 1, false),
                            FACEBOOK_AUTH_REQUEST_CODE);
                }
            }
        });

        findViewById(R.id.linked_twitter_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionStore.hasTwitterTokens()) {
                    // Both stored parts are removed, matching linkTwitter, which stores both.
                    sessionStore.clearTwitterToken();
                    sessionStore.clearTwitterSecretToken();
                    Twitter.getSessionManager().clearActiveSession();
                    showStatus();
                } else {
                    linkTwitter();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, covering changes made elsewhere while it was
        // hidden.
        showStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FACEBOOK_AUTH_REQUEST_CODE) {
            // FlyFacebookLoginActivity answers RESULT_OK for every outcome; the extra tells them
            // apart.
            if (resultCode == RESULT_OK && data.getBooleanExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL", false)) {
                // Only the token string is stored; the rest of the AccessToken is dropped.
                AccessToken accessToken = data.getParcelableExtra("EXTRA_FACEBOOK_ACCESS_TOKEN");
                sessionStore.setFacebookToken(accessToken.getToken());
            } else if (data != null && data.getStringExtra("EXTRA_FACEBOOK_ERROR_MESSAGE") != null) {
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
            // Runs for success, error and cancel alike, so the line always matches the store.
            showStatus();
        } else {
            // Lets TwitterAuthClient complete the authorize started in linkTwitter; its success or
            // failure callback depends on this forwarding.
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void linkTwitter() {
        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The token and the secret are stored separately, and both are cleared together on
                // unlink.
                TwitterAuthToken authToken = result.data.getAuthToken();
                sessionStore.setTwitterToken(authToken.token);
                sessionStore.setTwitterSecretToken(authToken.secret);
                showStatus();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter log in failed", exception);
                Toast.makeText(FlyLinkedAccountsActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showStatus() {
        // Linked means a stored token exists, not that the service still accepts it.
        facebookStatus.setText(sessionStore.hasFacebookToken() ? R.string.linked : R.string.not_linked);
        twitterStatus.setText(sessionStore.hasTwitterTokens() ? R.string.linked : R.string.not_linked);
    }
}
