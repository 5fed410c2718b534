// Stand-in for ExoPlayer's ExoPlayer (not served here): a player that cannot play. prepare reports an
// ExoPlaybackException to its listeners on the thread that created it (FlyMediaPlayer then falls back
// to the platform MediaPlayer); the other calls only keep or return plain values, and messages go
// straight to their target renderer.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.d.f;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.i;

import java.util.concurrent.CopyOnWriteArraySet;

public final class d_2 {

    /** EventListener */
    public interface a_2 {
        /** onLoadingChanged */
        void b(boolean isLoading);

        /** onPlayerStateChanged */
        void a(boolean playWhenReady, int playbackState);

        /** onTimelineChanged */
        void a(n timeline, Object manifest);

        /** onTracksChanged */
        void a(i trackGroups, f trackSelections);

        /** onPlayerError */
        void a(ExoPlaybackException error);

        /** onPositionDiscontinuity */
        void c();
    }

    /** ExoPlayerMessage */
    public static final class c {

        final MediaCodecRenderer target;
        final int messageType;
        final Object message;

        public c(MediaCodecRenderer target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    private final CopyOnWriteArraySet<a_2> listeners = new CopyOnWriteArraySet<>();
    private final Handler eventHandler;
    private volatile boolean playWhenReady;
    private volatile long positionMs;

    d_2() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    /** addListener */
    public void a(a_2 listener) {
        listeners.add(listener);
    }

    /** removeListener */
    public void b(a_2 listener) {
        listeners.remove(listener);
    }

    /** prepare: always fails, there is no ExoPlayer here. */
    public void a(com.google.android.exoplayer2.source.b mediaSource) {
        final ExoPlaybackException error = new ExoPlaybackException(
                "ExoPlayer is not available here; the platform MediaPlayer has to play this source");
        eventHandler.post(() -> {
            for (a_2 listener : listeners) {
                listener.a(error);
            }
        });
    }

    /** setPlayWhenReady */
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** getPlayWhenReady */
    public boolean a() {
        return playWhenReady;
    }

    /** seekTo: only remembered, nothing is loaded. */
    public void a(long positionMs) {
        this.positionMs = positionMs;
    }

    /** sendMessages */
    public void a(c[] messages) {
        deliver(messages);
    }

    /** blockingSendMessages */
    public void b(c[] messages) {
        deliver(messages);
    }

    /** stop: nothing is playing. */
    public void b() {
    }

    /** release: no further events are reported. */
    public void c() {
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    /** getDuration: nothing is loaded. */
    public long d() {
        return 0;
    }

    /** getCurrentPosition: the last seek position. */
    public long e() {
        return positionMs;
    }

    /** getBufferedPercentage: nothing is buffered. */
    public int f() {
        return 0;
    }

    private void deliver(c[] messages) {
        for (c message : messages) {
            try {
                message.target.a(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                Log.w("ExoPlayer", "Message " + message.messageType + " failed", e);
            }
        }
    }
}
