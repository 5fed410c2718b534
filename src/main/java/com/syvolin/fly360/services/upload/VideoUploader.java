/*
 * Uploads one video in two steps: it posts the title and description as JSON with the job's token
 * to register the video, then puts the file to the presigned URL returned in the reply. All shared
 * state lives in the UploadJob. The uploader reads its inputs from it, bumps its attempt count and
 * writes back the uuid and a status. A failed pass waits two seconds and retries. isActive is
 * checked before and between requests, so a job that turns inactive stops the run.
 */
package com.syvolin.fly360.services.upload;

import android.os.Build;
import android.util.Log;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.utils.MediaTypes;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class VideoUploader implements Runnable {
    private static final String tag = VideoUploader.class.getSimpleName();
    private final String endpointUrl;

    private final UploadJob job;

    VideoUploader(UploadJob job) {
        this.job = job;
        this.endpointUrl = ApiClient.cloud("https://api.camera-cloud.example/videos");
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Built once before the loop, so every retry sends the same registration body; tags is
        // always an empty string.
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("title", job.getTitle());
        jsonBody.addProperty("description", job.getDescription());
        jsonBody.addProperty("media_type", MediaTypes.MP4_TYPE.toString());
        jsonBody.addProperty("tags", "");

        Gson gson = new Gson();

        try {
            // An inactive job ends here through the silent outer catch, and its status is left
            // unchanged.
            if (!job.isActive()) {
                throw new InterruptedIOException();
            }

            // Status 0 is set before any request; the loop later sets 1 on success or -1 after the
            // last failed attempt.
            job.setStatus(0);

            // The count is bumped before each try. With attempt starting at 0 and a maximum of 3,
            // the tries are numbered 1 to 4, and after the fourth fails, 4 > 3 sets status -1. If
            // the job turns inactive, the loop breaks and status stays 0.
            while (job.getAttempt() <= job.getMaxAttempts()) {
                if (!job.isActive()) {
                    break;
                }

                job.incrementAttempt();
                Log.d(tag, "Attempt: " + job.getAttempt()
                        + "File Path: " + job.getFile().getPath());

                OkHttpClient networkClient;
                // From API level 21 the client is obtained for the currently active network; older
                // devices use the default client.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    networkClient = ServiceLocator.getNetworkClient(FlyConnectionUtils.getActiveNetwork());
                } else {
                    networkClient = ServiceLocator.getDefaultClient();
                }

                try {
                    Request.Builder requestbuilder = new Request.Builder().url(endpointUrl).post(
                            RequestBody.create(MediaTypes.JSON_TYPE, gson.toJson(jsonBody)))
                            .addHeader("Authorization", "Token " + job.getAuthToken());

                    Request request = requestbuilder.build();

                    Response response = networkClient.newCall(request).execute();

                    // The response is closed before throwing, and the IOException then takes the
                    // retry path below.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    // InterruptedIOException is an IOException, so it is caught by the handler
                    // below and logged, and the next loop pass breaks on the inactive job.
                    if (!job.isActive()) {
                        response.close();
                        throw new InterruptedIOException();
                    }

                    // the registration response carries the video's UUID and the upload URL
                    JsonObject videoRegistrationResponse;
                    try {
                        videoRegistrationResponse = gson.fromJson(response.body().charStream(), JsonObject.class);
                    } finally {
                        response.close();
                    }

                    // The uuid is stored on the job before the file upload starts, so it is kept
                    // even if that upload fails.
                    String uuid = videoRegistrationResponse.get("uuid").getAsString();
                    job.setUuid(uuid);
                    String presignedUrl = videoRegistrationResponse.get("presigned_url").getAsString();

                    //start upload
                    RequestBody fileRB = RequestBody.create(MediaTypes.MP4_TYPE, job.getFile());

                    //wrap the file in a countable provider
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(fileRB, job);

                    Request put = new Request.Builder()
                            .url(presignedUrl)
                            .put(progressRequestBody)
                            .build();

                    // Only the status code is used, never the body, so the response is closed at
                    // once.
                    Response uploadResponse = networkClient.newCall(put).execute();
                    uploadResponse.close();

                    if (!uploadResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + uploadResponse);
                    }

                    if (!job.isActive()) {
                        throw new InterruptedIOException();
                    }

                    job.setStatus(1);

                    return;
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);

                    // Only the attempt that pushed the count past the maximum marks the job
                    // failed; otherwise the thread sleeps two seconds and loops.
                    if (job.getAttempt() > job.getMaxAttempts()) {
                        job.setStatus(-1);
                        return;
                    } else {
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (Throwable th) {
                            // ignore!
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
        }
    }

    /**
     * Implemented by the caller: it supplies the inputs and keeps the attempt counter, and it
     * receives the uuid, the status and progress.
     */
    interface UploadJob {
        boolean isActive();

        int getAttempt();

        int getMaxAttempts();

        String getAuthToken();

        File getFile();

        String getTitle();

        String getDescription();

        void incrementAttempt();

        void setUuid(String uuid);

        void setStatus(int status);

        void onProgress(long total, long current);
    }
}
