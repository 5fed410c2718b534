/*
 * Event carrying one string for an upload added to the queue, returned by getVideoUri.
 */
package com.syvolin.fly360.services.upload.events;

public class UploadQueuedEvent {
    private final String value;

    public UploadQueuedEvent(String value) {
        this.value = value;
    }

    public String getVideoUri() {
        return this.value;
    }
}
