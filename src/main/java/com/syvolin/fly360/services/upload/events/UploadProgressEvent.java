/*
 * Event carrying a progress value and the upload's file name, read from the given File when the
 * event is built.
 */
package com.syvolin.fly360.services.upload.events;

import java.io.File;

public class UploadProgressEvent {
    private final String fileName;
    private final int progress;

    public UploadProgressEvent(File file, int progress) {
        this.fileName = file.getName();
        this.progress = progress;
    }

    /**
     * Returns the plain file name taken in the constructor, without its directory.
     */
    public String getVideoUri() {
        return this.fileName;
    }

    public int getProgress() {
        return this.progress;
    }
}
