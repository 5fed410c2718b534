package com.syvolin.fly360.livestreaming;

class LiveEvent {
    private com.google.api.a.a.a.c event;
    private String streamUrl;

    public void setEvent(com.google.api.a.a.a.c event) {
        this.event = event;
    }

    public String getId() {
        return event.b();
    }

    String getStreamUrl() {
        return streamUrl;
    }

    void setStreamUrl(final String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
