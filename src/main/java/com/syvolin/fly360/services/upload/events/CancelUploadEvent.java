/*
 * Event carrying one string, returned by getFilename, that names the upload to cancel.
 */
package com.syvolin.fly360.services.upload.events;

public class CancelUploadEvent {
    private final String value;

    public CancelUploadEvent(String value) {
        this.value = value;
    }

    public String getFilename() {
        return this.value;
    }
}
