// Stand-in for the Facebook SDK's ShareApi (not served here): there is no Facebook service, so every
// share reports an error through the callback on the main thread.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {

    private ShareApi() {
    }

    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        final FacebookException error = new FacebookException(
                "Sharing to Facebook is not possible here: no Facebook service");
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(error));
    }
}
