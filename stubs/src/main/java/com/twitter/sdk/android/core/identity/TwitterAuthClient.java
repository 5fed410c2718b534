// Stand-in for the Twitter kit's TwitterAuthClient (not served here): there is no Twitter sign-in, so
// authorize completes at once with a session holding a token and secret made here for the phone's
// user (the token begins with the user's id, Twitter.USER_ID).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {

    /** Makes a new active session and reports it through callback.success. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = new TwitterSession(new TwitterAuthToken(Twitter.USER_ID + "-" + UUID.randomUUID(), UUID.randomUUID().toString()));
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }

    /** Nothing to do, authorize starts no activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
