// Stand-in for Google Play services' UserRecoverableAuthException (not served here). The served
// google-api-client-android wraps it (UserRecoverableAuthIOException), so the class must exist for that
// library to load; the stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
