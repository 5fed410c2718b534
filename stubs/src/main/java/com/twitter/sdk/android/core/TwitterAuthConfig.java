// Stand-in for the Twitter kit's TwitterAuthConfig (not served here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /** The consumer key and secret are not used: there is no Twitter service here. */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
