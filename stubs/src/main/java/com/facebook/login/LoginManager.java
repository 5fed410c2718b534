// Stand-in for the Facebook SDK's LoginManager (not served here): there is no Facebook sign-in, so a
// login completes on the main thread with a token made here (numeric user id kept from the current
// token, else the phone's user's, the same at every login; a new token, the user id, a dash and a
// random UUID, from which the cloud stand-in reads the user; the requested permissions added to the
// ones already granted). The token becomes the current one and goes to the callback registered last.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    /** The Facebook user id of the phone's user. */
    private static final String USER_ID = "100004242";

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The callback manager is not needed: results go straight to the callback. */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Nothing to choose: there is no login UI. */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /** Forgets the current token. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken current = AccessToken.getCurrentAccessToken();
            Set<String> granted = new HashSet<>(permissions);
            String userId;
            if (current != null) {
                granted.addAll(current.getPermissions());
                userId = current.getUserId();
            } else {
                userId = USER_ID;
            }
            Date now = new Date();
            AccessToken token = new AccessToken(userId + "-" + UUID.randomUUID(), null, userId, granted,
                    Collections.<String>emptySet(), AccessTokenSource.WEB_VIEW,
                    new Date(now.getTime() + TimeUnit.DAYS.toMillis(60)), now);
            AccessToken.setCurrentAccessToken(token);
            FacebookCallback<LoginResult> target;
            synchronized (this) {
                target = callback;
            }
            if (target != null) {
                target.onSuccess(new LoginResult(token));
            }
        });
    }
}
