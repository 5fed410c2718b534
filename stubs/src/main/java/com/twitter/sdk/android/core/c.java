// Stand-in for the Twitter kit's Callback under its mangled name (not served here).
package com.twitter.sdk.android.core;

public abstract class c<T> {

    /** success */
    public abstract void a(i<T> result);

    /** failure */
    public abstract void a(TwitterException exception);
}
