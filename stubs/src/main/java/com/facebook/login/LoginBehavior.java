// Stand-in for the Facebook SDK's LoginBehavior (not served here).
package com.facebook.login;

public enum LoginBehavior {
    WEB_VIEW_ONLY
}
