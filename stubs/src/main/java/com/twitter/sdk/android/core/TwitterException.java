// Stand-in for the Twitter kit's TwitterException (not served here).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
