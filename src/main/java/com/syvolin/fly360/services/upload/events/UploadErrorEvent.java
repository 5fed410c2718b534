package com.syvolin.fly360.services.upload.events;

/**
 * Posted when an upload ends without completing: the file name of the video (the key the upload
 * views match) and the reason, 0 when the user cancelled it and 1 when the upload was refused.
 */
public class UploadErrorEvent {
    private final String videoUri;
    private final int reason;

    public UploadErrorEvent(String videoUri, int reason) {
        this.videoUri = videoUri;
        this.reason = reason;
    }

    public String getVideoUri() {
        return this.videoUri;
    }

    public int getReason() {
        return this.reason;
    }
}
