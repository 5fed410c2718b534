// Stand-in for Google Play services' GoogleAuthUtil (not served here), which the served
// google-api-client-android calls from GoogleAccountCredential.getToken: without Play services no
// OAuth token can be had, so getToken always fails with GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        throw new GoogleAuthException("Google Play services are not available: no token for " + scope);
    }

    /** Nothing to invalidate: no token is ever handed out. */
    public static void invalidateToken(Context context, String token) {
    }
}
