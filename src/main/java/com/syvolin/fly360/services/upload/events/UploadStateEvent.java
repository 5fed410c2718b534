package com.syvolin.fly360.services.upload.events;

/**
 * Posted by an upload task when its state changes: the task id and the new state (-1 failed,
 * 1 started, 2 video uploaded, 3 thumbnail done).
 */
public class UploadStateEvent {
    private final String taskId;
    private final int state;

    public UploadStateEvent(String taskId, int state) {
        this.taskId = taskId;
        this.state = state;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public int getState() {
        return this.state;
    }
}
