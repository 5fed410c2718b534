// Stand-in for the Twitter kit's TwitterAuthClient (not served here): there is no Twitter sign-in, so
// authorize completes at once with a session holding a token and secret made here for the phone's
// user (the token begins with the user's id, a_2.USER_ID).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.a_2;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.p;

import java.util.UUID;

public class TwitterAuthClient {

    /** authorize: makes a new active session and reports it through callback.success. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        p session = new p(new TwitterAuthToken(a_2.USER_ID + "-" + UUID.randomUUID(), UUID.randomUUID().toString()));
        a_2.g().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }

    /** onActivityResult: nothing to do, authorize starts no activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
