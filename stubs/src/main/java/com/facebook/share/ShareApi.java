// Stand-in for the Facebook SDK's ShareApi (not served here): there is no Facebook service, so a
// share made with a current token that grants publish_actions is kept in this process (shared())
// and reported a success; without one it is an error. The callback runs on the main thread.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {

    private static final List<ShareContent> SHARED = new ArrayList<>();

    private ShareApi() {
    }

    /** The contents shared in this process, oldest first. */
    public static synchronized List<ShareContent> shared() {
        return new ArrayList<>(SHARED);
    }

    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        final boolean allowed = token != null && token.getPermissions().contains("publish_actions");
        if (allowed) {
            synchronized (ShareApi.class) {
                SHARED.add(shareContent);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (allowed) {
                callback.onSuccess(new Sharer.Result());
            } else {
                callback.onError(new FacebookException("(#200) Requires publish_actions permission"));
            }
        });
    }
}
