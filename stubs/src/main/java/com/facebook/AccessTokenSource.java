// Stand-in for the Facebook SDK's AccessTokenSource (not served here): how a token was obtained.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
