/*
 * Pairs a YouTube LiveBroadcast with its stream URL; the id comes from the broadcast.
 */
package com.syvolin.fly360.livestreaming;

class LiveEvent {
    private com.google.api.services.youtube.model.LiveBroadcast event;
    private String streamUrl;

    public void setEvent(com.google.api.services.youtube.model.LiveBroadcast event) {
        this.event = event;
    }

    /**
     * setEvent must be called first, since event starts null.
     */
    public String getId() {
        return event.getId();
    }

    String getStreamUrl() {
        return streamUrl;
    }

    void setStreamUrl(final String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
