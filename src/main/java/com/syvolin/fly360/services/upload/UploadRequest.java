package com.syvolin.fly360.services.upload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvolin.fly360.utils.Preconditions;

import java.util.UUID;

/**
 * Stores all the parameters required for a video to be queued and uploaded, as well
 * as defining a set of defaults. The following code illustrates constructing and
 * queueing a new UploadRequest.
 * <pre>
 * {@code
 * UploadRequest request = new UploadRequest.Builder(videoName, filePath, thumbFilePath)
 *                             .setDescription(description)
 *                             .build();
 * request.enqueue(context);
 * }
 * </pre>
 */
public class UploadRequest {

    /**
     * The parameters passed to the upload service
     */
    private final UploadTaskParameters params;

    /**
     * The id comes from the Builder, so several builds from one Builder share an id. UploadService
     * rejects a repeat while the first is still tracked.
     */
    private UploadRequest(Builder builder){
        params = new UploadTaskParameters();
        params.setId(builder.id);
        params.setVideoName(builder.videoName);
        params.setDescription(builder.description);
        params.setFilePath(builder.filePath);
        params.setThumbFilePath(builder.thumbFilePath);
        params.setMaxRetries(builder.maxRetries);
        params.setResumable(builder.resumable);
    }

    /**
     * Starts the upload service with this request.
     *
     * @return the id of this upload request.
     */
    public String enqueue(Context context){
        Preconditions.requireNonNull(context);

        // Create the intent and pass it to the service
        Intent intent = new Intent(context, UploadService.class);

        // The extra key and action must match what UploadService.onStartCommand reads. Otherwise
        // the service sees no job and stops when idle.
        intent.putExtra("extra_upload_params", this.params);
        intent.setAction("com.syvolin.action.ACTION_START_UPLOAD");

        // Returns right after starting the service; size, duration and file checks happen later in
        // the service.
        context.startService(intent);

        // Returns the id of the upload
        return params.getId();
    }

    /**
     * A Builder class for upload requests
     */
    public static class Builder {
        
        private final String id;

        private final String videoName;

        private String description;

        private final String filePath;

        private final String thumbFilePath;

        private int maxRetries;

        private boolean resumable;

        public Builder(String videoName, String filePath, String thumbFilePath) {
            // isEmpty covers null and "". getTrimmedLength also rejects whitespace-only values
            // such as "  ".
            if(TextUtils.isEmpty(videoName) || TextUtils.getTrimmedLength(videoName) == 0){
                throw new IllegalArgumentException("videoName cannot be null or empty");
            }

            if(TextUtils.isEmpty(filePath) || TextUtils.getTrimmedLength(filePath) == 0){
                throw new IllegalArgumentException("filepath cannot be null or empty");
            }

            if(TextUtils.isEmpty(thumbFilePath) || TextUtils.getTrimmedLength(thumbFilePath) == 0){
                throw new IllegalArgumentException("thumbFilePath cannot be null or empty");
            }

            // A new random UUID per Builder. It becomes the task's key in UploadService.
            this.id = UUID.randomUUID().toString();
            this.videoName = videoName;
            this.filePath = filePath;
            this.thumbFilePath = thumbFilePath;

            this.description = null;
            this.maxRetries = 3;
            this.resumable = false;
        }

        public Builder setDescription(String description) {
            // Null or blank descriptions are ignored and keep the earlier value, which is null by
            // default.
            if(!TextUtils.isEmpty(description) && TextUtils.getTrimmedLength(description) > 0){
                this.description = description;
            }
            return this;
        }

        public UploadRequest build() {
            return new UploadRequest(this);
        }
    }
}
