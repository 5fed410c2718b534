/*
 * Loads the camera's media list and reports it through a required callback. onBodyReceived parses
 * the body and marks SUCCESS only when a list came back. handleResult replaces the parent's
 * handling entirely: it calls onFailure for any other status and onSuccess otherwise.
 */
package com.syvolin.fly360.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.http.model.MediaListResponse;
import com.syvolin.fly360.http.settings.MediaListParser;
import com.syvolin.fly360.utils.Preconditions;

import java.io.IOException;

@SuppressLint("LongLogTag")
public class VideoListRequest extends SessionRequest {

    public interface VideoListCallback {
        void onFailure();
        void onSuccess(MediaListResponse videoList);
    }

    private MediaListResponse videoList;
    private VideoListCallback callback;

    @Override
    protected void onPostExecute(String result) {
        handleResult((String) result);
    }

    public VideoListRequest(Context context, VideoListCallback videoListCallback) {
        super(context);
        // handleResult calls the callback with no null check, so it must be given here.
        callback = Preconditions.requireNonNull(videoListCallback);
    }

    @Override
    protected void onBodyReceived(String result) {
        try {
            Log.d("FlyDeviceVideoListRequest", "video list: " + result);
            this.videoList = MediaListParser.parse(result);
            if (videoList != null) {
                setResult("SUCCESS");
            }
        } catch (IOException e) {
            // A parse failure leaves the status unchanged, so unless it was already SUCCESS the
            // callback gets onFailure.
            Log.e("FlyDeviceVideoListRequest", "Failed to parse response Json");
        }
    }

    @Override
    protected void handleResult(String result) {
        // super.handleResult is not called, so the 401 broadcast from SessionRequest never runs
        // for this request.
        if (!isCancelled()) {
            if (!result.equals("SUCCESS")) {
                callback.onFailure();
            } else {
                if (videoList == null) {
                    // empty
                    videoList = new MediaListResponse();
                }
                callback.onSuccess(videoList);
            }
        }
    }

}
