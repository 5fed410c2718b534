// Stand-in for the Twitter kit's TwitterAuthToken (not served here): an OAuth token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    /** token */
    public final String b;
    /** secret */
    public final String c;

    public TwitterAuthToken(String token, String secret) {
        this.b = token;
        this.c = secret;
    }
}
