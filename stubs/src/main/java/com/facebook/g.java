// Stand-in for the Facebook SDK's FacebookSdk under its mangled name (not served here).
package com.facebook;

import android.content.Context;

public final class g {

    private g() {
    }

    /** sdkInitialize */
    public static void a(Context context) {
        FacebookSdk.sdkInitialize(context);
    }
}
