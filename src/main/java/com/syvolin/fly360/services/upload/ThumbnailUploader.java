package com.syvolin.fly360.services.upload;

import android.os.Build;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.utils.MediaTypes;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A Runnable task for uploading the video thumbnail
 */
class ThumbnailUploader implements Runnable {

    /**
     * Two requests: a POST creates the thumbnail entry and returns presigned_url, then a PUT sends
     * the JPEG there. The host gets onResult 1 on success and -1 on failure.
     */
    private final UploadTaskHost host;

    /**
     * Constructs a new thumbnail upload task to be executed
     *
     * @param uploadTask The owner of this upload
     */
    ThumbnailUploader(UploadTaskHost uploadTask) {
        this.host = uploadTask;
    }

    @Override
    public void run() {
        HttpUrl thumbsURL = HttpUrl.parse(ApiClient.cloud("https://api.videohost.example/")).newBuilder()
                .addPathSegment("videos")
                .addPathSegment(host.getVideoId())
                .addPathSegment("thumbnails")
                .build();

        JsonObject jsonRoot = new JsonObject();
        jsonRoot.addProperty("media_type", MediaTypes.JPEG_TYPE.toString());
        jsonRoot.addProperty("format", "Thumbnail 65x65");

        Gson gson = new Gson();

        try {

            // Check if the upload job is still active before proceeding
            if (!host.isActive()) {
                // Only this check reaches the outer catch, so a cancel noticed here calls no
                // onResult and the task never posts its completed state.
                throw new InterruptedIOException();
            }

            OkHttpClient okHttpClient;

            // From API 21 the client comes from ServiceLocator with the network from
            // FlyConnectionUtils; earlier versions use the default client.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                okHttpClient = ServiceLocator.getNetworkClient(FlyConnectionUtils.getActiveNetwork());

            } else {
                okHttpClient = ServiceLocator.getDefaultClient();
            }

            Request upstreamRequest = new Request.Builder()
                    .url(thumbsURL)
                    .post(RequestBody.create(MediaTypes.JSON_TYPE, gson.toJson(jsonRoot)))
                    .addHeader("Authorization", "Token " + host.getAuthToken())
                    .build();

            // InterruptedIOException is an IOException, so the cancel checks inside this try end
            // in the catch below as onResult(-1).
            Response upstreamResponse = null;
            Response uploadResponse = null;
            try {
                upstreamResponse = okHttpClient.newCall(upstreamRequest).execute();
                if (!upstreamResponse.isSuccessful()) {
                    throw new IOException("Unexpected code " + upstreamResponse);
                }

                // Check if the upload job is still active before proceeding
                if (!host.isActive()) {
                    throw new InterruptedIOException();
                }

                // Parse the response body
                JsonObject responseRoot = gson.fromJson(upstreamResponse.body().charStream(), JsonObject.class);

                // Retrieve the assigned presigned URL to upload the thumbnail
                String presignedURL = responseRoot.get("presigned_url").getAsString();

                Request uploadRequest = new Request.Builder()
                        .url(presignedURL)
                        .put(RequestBody.create(MediaTypes.JPEG_TYPE, host.getThumbFile()))
                        .build();

                uploadResponse = okHttpClient.newCall(uploadRequest).execute();
                if (!uploadResponse.isSuccessful()) {
                    throw new IOException("Unexpected code " + uploadResponse);
                }

                // Check if the upload job is still active before proceeding
                if (!host.isActive()) {
                    throw new InterruptedIOException();
                }

                // Thumbnail upload success
                host.onResult(1);
            } catch (IOException e) {
                host.onResult(-1);
            } finally {
                if (upstreamResponse != null) {
                    upstreamResponse.body().close();
                }
                if (uploadResponse != null) {
                    uploadResponse.body().close();
                }
            }
        } catch (InterruptedIOException e) {
            // Task was cancelled, do not do anything here
        }
    }

    /**
     * Defines the interface to be implemented by the owner of this runnable.
     */
    interface UploadTaskHost {
        String getVideoId();

        File getThumbFile();

        String getAuthToken();

        boolean isActive();

        /**
         * 1 on success, -1 on failure.
         */
        void onResult(int status);
    }
}
