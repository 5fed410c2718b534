// Stand-in for the Twitter kit's TweetComposer (not served here): there is no Twitter service, so a
// tweet is never posted; show() reports the failure the way the kit does, with the upload-failure
// broadcast.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URL;

public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The text is not used: nothing is posted. */
        public Builder text(String text) {
            return this;
        }

        /** The link is not used: nothing is posted. */
        public Builder url(URL url) {
            return this;
        }

        /** show: sends com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE. */
        public void d() {
            Log.w("TweetComposer", "Twitter stand-in: tweets cannot be posted here");
            context.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE"));
        }
    }
}
