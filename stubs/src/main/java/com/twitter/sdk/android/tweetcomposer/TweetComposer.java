// Stand-in for the Twitter kit's TweetComposer (not served here): there is no Twitter service, so a
// tweet is kept in this process (tweets()) and reported posted the way the kit does, with the
// upload-success broadcast.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TweetComposer {

    private static final List<String> TWEETS = new ArrayList<>();

    private TweetComposer() {
    }

    /** The tweets posted in this process, as "text url", oldest first. */
    public static synchronized List<String> tweets() {
        return new ArrayList<>(TWEETS);
    }

    public static class Builder {

        private final Context context;
        private String text = "";
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /** Posts the tweet and sends com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS. */
        public void show() {
            synchronized (TweetComposer.class) {
                TWEETS.add(url == null ? text : text + " " + url);
            }
            context.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS"));
        }
    }
}
