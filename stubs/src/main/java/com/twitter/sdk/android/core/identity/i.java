// Stand-in for the Twitter kit's TwitterAuthClient under its mangled name (not served here): there is
// no Twitter sign-in, so a login completes at once with a session holding a token and secret made here
// for the phone's user (the token begins with the user's id, a_2.USER_ID).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.a_2;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.p;

import java.util.UUID;

public class i {

    /** authorize: makes a new active session and reports it through callback.a(result). */
    public void a(Activity activity, c<p> callback) {
        p session = new p(new TwitterAuthToken(a_2.USER_ID + "-" + UUID.randomUUID(), UUID.randomUUID().toString()));
        a_2.g().setActiveSession(session);
        callback.a(new com.twitter.sdk.android.core.i<p>(session));
    }

    /** onActivityResult: nothing to do, a() starts no activity. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
