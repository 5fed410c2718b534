/*
 * Reports a created live video's id and stream URL, or an error.
 */
package com.syvolin.fly360.livestreaming;

interface LiveStreamCallback {
    void onLiveVideoCreated(String liveVideoId, String liveVideoUrl);

    void onLiveVideoError(String error, String errorMessage);
}
