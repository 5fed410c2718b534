// Stand-in for the Twitter kit (not served here): the kit object handed to Fabric.with. Its session
// state lives in the mangled kit class a_2.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

    /** The consumer key and secret are not used: there is no Twitter service here. */
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
