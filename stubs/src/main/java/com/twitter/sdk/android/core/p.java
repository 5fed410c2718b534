// Stand-in for the Twitter kit's TwitterSession under its mangled name (not served here). It extends
// TwitterSession so one session object serves callers of both names.
package com.twitter.sdk.android.core;

public class p extends TwitterSession {

    public p(TwitterAuthToken authToken) {
        super(authToken);
    }

    /** getAuthToken */
    public TwitterAuthToken a() {
        return getAuthToken();
    }
}
