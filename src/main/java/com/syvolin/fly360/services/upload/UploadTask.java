/*
 * Holds one upload's configuration and runtime state and serves as the host for both VideoUploader
 * and ThumbnailUploader. Their status calls become UploadStateEvent posts on EventBus keyed by id:
 * video status -1, 0 and 1 map to states -1, 1 and 2, and the thumbnail result always posts 3. The
 * service reacts to state 2 by running the thumbnail runnable. cancel clears the active flag that
 * both runnables check. configure must succeed before either runnable runs, since they read the
 * files, token and id set there.
 */
package com.syvolin.fly360.services.upload;

import com.syvolin.fly360.services.upload.events.UploadProgressEvent;
import com.syvolin.fly360.services.upload.events.UploadStateEvent;
import com.syvolin.fly360.utils.Preconditions;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

class UploadTask implements ThumbnailUploader.UploadTaskHost, VideoUploader.UploadJob {

    private String id;

    private String videoName;

    private String description;

    private File videoFile;

    private File thumbFile;

    private String videoId;

    private int maxRetries;

    private boolean resumable;

    private String authToken;

    /**
     * volatile so increments from the uploader's executor thread are visible to readers on other
     * threads.
     */
    private volatile int attemptCount;

    /**
     * Written by cancel from the service's main-thread handlers and read by uploader threads, so
     * it must be volatile to be seen.
     */
    private volatile boolean active;

    private Runnable uploadRunnable;

    private Runnable thumbnailRunnable;

    /**
     * Both runnables are built before configure and read the task's fields through this reference
     * when they run.
     */
    UploadTask() {
        // Initialize
        attemptCount = 0;
        active = true;

        // Define the uploadRunnable for this upload task
        uploadRunnable = new VideoUploader(this);

        // Define thumbnailUploader for this upload task
        thumbnailRunnable = new ThumbnailUploader(this);
    }

    /**
     * Configures the task with the given parameters and user token
     */
    public void configure(UploadTaskParameters params, String userToken) {
        // Validates the user token
        this.authToken = Preconditions.requireNonNull(userToken, "userToken cannot be null!");

        // Validates the task parameters
        Preconditions.requireNonNull(params, "params cannot be null");

        // Validate paths and store files
        videoFile = new File(params.getFilePath());

        // The IllegalArgumentException thrown here is caught by UploadService.createTask, which
        // then creates no task.
        if (!(videoFile.exists() && videoFile.isFile())) {
            throw new IllegalArgumentException("Invalid video file path");
        }

        thumbFile = new File(params.getThumbFilePath());

        if (!(thumbFile.exists() && thumbFile.isFile())) {
            throw new IllegalArgumentException("Invalid thumbnail file path");
        }

        // Store task parameters
        this.id = params.getId();
        this.videoName = params.getVideoName();
        this.description = params.getDescription();
        this.maxRetries = params.getMaxRetries();
        this.resumable = params.isResumable();
    }

    /**
     * Return the runnable that implements the upload task
     */
    public Runnable getUploadRunnable() {
        return uploadRunnable;
    }

    /**
     * Return the runnable that implements the thumbnail upload task
     */
    public Runnable getThumbnailRunnable() {
        return thumbnailRunnable;
    }

    void cancel() {
        active = false;
    }

    String getId() {
        return id;
    }

    @Override
    public void onProgress(long progress, long total) {
        try {
            // Multiplies in long before the division, then casts. 5242880 of 20971520 bytes gives
            // 524288000 / 20971520 = 25. A total of 0 throws ArithmeticException and that report
            // is skipped.
            int p = (int) (progress * 100 / total);

            EventBus.getDefault().post(new UploadProgressEvent(videoFile, p));
        } catch (ArithmeticException e) {
            // Ignore this progress
        }
    }

    @Override
    public void setStatus(int status) {
        int state;
        // Translates the uploader's status into service states: -1 failed, 0 started to 1, 1 video
        // uploaded to 2. Any other value throws.
        switch (status) {
            case -1:
                state = -1;
                break;
            case 0:
                state = 1;
                break;
            case 1:
                state = 2;
                break;
            default:
                throw new IllegalArgumentException();
        }

        EventBus.getDefault().post(new UploadStateEvent(id, state));
    }

    @Override
    public void onResult(int status) {
        // The thumbnail upload finishes the task whatever its result
        EventBus.getDefault().post(new UploadStateEvent(id, 3));
    }

    @Override
    public String getVideoId() {
        return videoId;
    }

    @Override
    public void setUuid(String uuid) {
        // Stores the server-side video id, which ThumbnailUploader puts in its URL and the service
        // writes to the video's properties as "upload_uuid".
        this.videoId = uuid;
    }

    @Override
    public int getAttempt() {
        return attemptCount;
    }

    @Override
    public void incrementAttempt() {
        attemptCount++;
    }

    @Override
    public int getMaxAttempts() {
        // Comes from the parameters, where the Builder sets 3 unless changed.
        return maxRetries;
    }

    @Override
    public String getTitle() {
        return videoName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public File getFile() {
        return videoFile;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public File getThumbFile() {
        return thumbFile;
    }
}
