package com.syvolin.fly360.services.upload.events;

/**
 * Event with no data; it only signals its own type when posted.
 */
public class NoUserEvent {
    public NoUserEvent() {

    }
}
