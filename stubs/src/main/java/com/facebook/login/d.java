// Stand-in for the Facebook SDK's LoginManager under its mangled name (not served here): log-out only.
package com.facebook.login;

import com.facebook.AccessToken;

public class d {

    private static final d INSTANCE = new d();

    private d() {
    }

    /** getInstance */
    public static d a() {
        return INSTANCE;
    }

    /** logOut: forgets the current token. */
    public void b() {
        AccessToken.a((AccessToken) null);
    }
}
