/*
 * Plays media opened through a deep link. It builds on PlaybackActivity and marks the launching
 * intent as a deep link before the base onCreate runs. A file URI is decoded into a local path
 * and, depending on its content type, opened as a photo or a video in FlyMediaPlayerActivity. Any
 * other URI with a "url" query parameter streams that URL directly, choosing projections from
 * optional "w" and "h" values. Without that parameter, the last path segment is fetched as an
 * asset id through VideoAssetRequest, guarded by a ten-second timeout message on timeoutHandler
 * that a received body cancels.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity.FlyMediaPlayerState;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.WebAsyncRequest;
import com.syvolin.fly360.media.MediaAsset;
import com.syvolin.fly360.media.MediaItem;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.CameraProfileLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class FlyDeepLinkMediaPlayerActivity extends PlaybackActivity {

    private static final String TAG2 = FlyDeepLinkMediaPlayerActivity.class.getSimpleName();

    /**
     * Carries the timeout as message code 1. The code is posted when the asset lookup starts and
     * removed when a body arrives or the activity is destroyed.
     */
    private Handler timeoutHandler;

    @Override
    public void onCreate(Bundle bundle) {
        // Created first, on the UI thread, so it exists before the lookup can post the timeout to
        // it.
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Log.d(TAG2, "MSG_TIMEOUT");
                        // show error message and quit
                        showErrorAndFinish();
                        break;
                }
            }
        };

        // get deep link url
        Uri uri = getIntent().getData();
        // The extras go on the launching intent before super.onCreate, so every later getIntent()
        // read already sees "deep_link" and, for non-file links, the web source.
        Intent intent = getIntent();

        intent.putExtra("deep_link", true);

        if (!uri.getScheme().equals("file"))
            intent.putExtra("video_src", "VIDEO_SRC_WEB");

        super.onCreate(bundle);

        Log.d(TAG2, "url:" + uri + " host:" + uri.getHost() + " scheme:" + uri.getScheme());

        if (uri.getScheme().equals("file")) {
            String path = Uri.decode(uri.toString());
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
                Log.e(TAG2, "local path:" + path);
            }
            String ext = LibraryCommonUtils.getContentType(path);
            if (ext.equals("photo")) {
                playLocalPhoto(path);
            } else if (ext.equals("video")) {
                playLocalVideo(path);
            }
        } else {
            String url = uri.getQueryParameter("url");

            // A missing or empty "url" both trigger the asset lookup.
            if (url == null || url.isEmpty()) {
                // deep link where url is NOT provided: look up the asset by its id
                intent.putExtra("video_url", uri.toString());
                // The id is the last path segment, so a link ending in "/v/42" looks up "42".
                final String assetId = uri.getLastPathSegment();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // play asset...
                            timeoutHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                            VideoAssetRequest request = new VideoAssetRequest(FlyDeepLinkMediaPlayerActivity.this, assetId);
                            // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks
                            // instead of waiting on the default serial executor.
                            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.requestParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // show error message and quit
                            showErrorAndFinish();
                        }
                    }
                });
            } else {
                // deep link where the stream url is provided
                String width = uri.getQueryParameter("w");
                String height = uri.getQueryParameter("h");

                Log.e(TAG2, "stream url:" + url);

                Hashtable<String, Object> projList = CameraProfileLoader.loadDefaultProjections(FlyDeepLinkMediaPlayerActivity.this);
                // Both sizes must be present and numeric. Otherwise the default projections are
                // kept and the video size is not set.
                if (width != null && height != null) {
                    try {
                        int w = Integer.parseInt(width);
                        int h = Integer.parseInt(height);
                        String guessedProjection = CameraProfileLoader.guessProjection(w, h);
                        Log.e(TAG2, "using guessed projection:" + guessedProjection);

                        // Any guess other than these two names keeps the default projection list.
                        if (guessedProjection.equalsIgnoreCase("equirectangular"))
                            projList = CameraProfileLoader.getEquirectangularProjectionList(FlyDeepLinkMediaPlayerActivity.this);
                        else if (guessedProjection.equalsIgnoreCase(("planar")))
                            projList = CameraProfileLoader.getPlanarProjectionList();

                        setVideoWidth(w);
                        setVideoHeight(h);
                    } catch (NumberFormatException e) {
                        // ignored
                    }
                }
                intent.putExtra("video_url", url);
                loadVideo(url, "VIDEO_SRC_WEB", projList);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from calling finish on an activity that is already being
        // destroyed.
        timeoutHandler.removeMessages(1);
        super.onDestroy();
    }

    private void showErrorAndFinish() {
        Toast.makeText(getPlaybackContext(), R.string.video_playback_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Looks up one asset as a GET on "videos/" + id with a JSON content type. Its parameter map is
     * passed as the execute argument.
     */
    private class VideoAssetRequest extends WebAsyncRequest {
        private final String tag = VideoAssetRequest.class.getSimpleName();
        private HashMap<String, Object> requestParams = new HashMap<>();

        VideoAssetRequest(Context context, String id) {
            super(context);
            requestParams.put("HTTP_REQUEST_PATH_KEY", "videos/" + id);
            requestParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
            // add request headers
            ArrayList<FlyParcelableNameValuePair> headers = new ArrayList<>();
            headers.add(new FlyParcelableNameValuePair("Content-Type", "application/json"));
            requestParams.put("HTTP_REQUEST_HEADERS_KEY", headers);
        }

        // handle no response
        @Override
        protected void onResponseStart() {
            Log.d(tag, "handleNoResponse");
            // show error message and quit
            showErrorAndFinish();
        }

        // handle a response body
        @Override
        protected void onBodyReceived(String reply) {
            // Cleared first, so a timeout cannot also fire after a response has arrived.
            timeoutHandler.removeMessages(1);
            // process a successful response
            final MediaItem mediaItem = MediaItem.fromJson(reply);
            if (mediaItem == null) {
                // show error message and quit
                showErrorAndFinish();
            } else {
                setResult("SUCCESS");

                // play the video
                ((Activity) getPlaybackContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first asset of the item is played.
                        int index = 0;
                        String videoUrl = ((MediaAsset) mediaItem.getAssets().get(index)).getUrl();
                        Log.d(tag, "playing asset at index " + index + ", url=" + videoUrl);
                        // FlyDeepLinkMediaPlayerActivity.super calls PlaybackActivity's loadVideo
                        // directly, using entry 1 of the projections loaded under this request's
                        // tag.
                        FlyDeepLinkMediaPlayerActivity.super.loadVideo(videoUrl, "VIDEO_SRC_WEB", (Hashtable) CameraProfileLoader.loadProjections(tag, context).get(1));
                    }
                });
            }
        }
    }

    /**
     * Sends the same extras as playLocalVideo; the content type only decides which of the two
     * methods runs. This activity is not finished, so it stays below the player.
     */
    private void playLocalPhoto(String path) {

        Intent intent = new Intent(getBaseContext(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_src", "VIDEO_SRC_LOCAL");
        intent.putExtra("video_url", path);
        intent.putExtra("full_res_video_url", path);
        intent.putExtra("state_extra", FlyMediaPlayerState.Normal);
        intent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        intent.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);

        // Entry 1 of the loaded projections is cast to Serializable so it can travel as an intent
        // extra.
        intent.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections(TAG2, getBaseContext()).get(1));
        startActivity(intent);

    }

    private void playLocalVideo(String path) {

        Intent intent = new Intent(getBaseContext(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_src", "VIDEO_SRC_LOCAL");
        intent.putExtra("video_url", path);
        intent.putExtra("full_res_video_url", path);
        intent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        intent.putExtra("state_extra", FlyMediaPlayerState.Normal);
        intent.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);

        intent.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections(TAG2, getBaseContext()).get(1));
        startActivity(intent);
    }

}
