// Stand-in for ExoPlayer's ExoPlayer (not served here): a player that cannot play. prepare reports an
// ExoPlaybackException to its listeners on the thread that created it (FlyMediaPlayer then falls back
// to the platform MediaPlayer); the other calls only keep or return plain values, and messages go
// straight to their target renderer.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ExoPlayer {

    public interface EventListener {
        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    public static final class ExoPlayerMessage {

        final MediaCodecRenderer target;
        final int messageType;
        final Object message;

        public ExoPlayerMessage(MediaCodecRenderer target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler eventHandler;
    private volatile boolean playWhenReady;
    private volatile long positionMs;

    ExoPlayer() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Always fails, there is no ExoPlayer here. */
    public void prepare(ExtractorMediaSource mediaSource) {
        final ExoPlaybackException error = new ExoPlaybackException(
                "ExoPlayer is not available here; the platform MediaPlayer has to play this source");
        eventHandler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Only remembered, nothing is loaded. */
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public void sendMessages(ExoPlayerMessage... messages) {
        deliver(messages);
    }

    public void blockingSendMessages(ExoPlayerMessage... messages) {
        deliver(messages);
    }

    /** Nothing is playing. */
    public void stop() {
    }

    /** No further events are reported. */
    public void release() {
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    /** Nothing is loaded. */
    public long getDuration() {
        return 0;
    }

    /** The last seek position. */
    public long getCurrentPosition() {
        return positionMs;
    }

    /** Nothing is buffered. */
    public int getBufferedPercentage() {
        return 0;
    }

    private void deliver(ExoPlayerMessage[] messages) {
        for (ExoPlayerMessage message : messages) {
            try {
                message.target.handleMessage(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                Log.w("ExoPlayer", "Message " + message.messageType + " failed", e);
            }
        }
    }
}
