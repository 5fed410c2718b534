package com.syvolin.library360.listeners;

import android.widget.Button;
import android.widget.ImageView;

import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.util.ArrayList;

/**
 * Events the player controls (PlayerControllerView and the nav, effects, seek bar, clip capture
 * and soundtrack views it owns) report to the screen hosting the player. A host registers with
 * PlayerControllerView.setFlyComposerPlayerControllerListener.
 */
public interface PlayerControllerListener {

    // ---- playback

    void onPlay();

    /** The video was paused (named apart from Activity.onPause, which a host activity has). */
    void onSoundtrackPaused();

    void onPlaybackPaused();

    void onReset();

    /** Position in ms the player was moved to when the user let go of the seek bar. */
    void onSeekCompleted(int position);

    void onProgressUpdate(int progress);

    void onStateChanged(boolean state);

    void onMessage(String message);

    void onRendererRebuilt();

    // ---- editor

    /** The heart-edit segments changed; the host shows or refreshes the Done button. */
    void updateDoneButton(Button doneButton);

    void onSelectThumbnail();

    void onForwardPressed();

    void onEffectsDone();

    void onClipCaptureCancelled();

    void onClipPreviewRequested();

    void onClipPreviewCancelled();

    void onClipPreviewSave(ImageView forwardButton);

    void onStillCapture();

    void onStillCaptureSave();

    void onStillCaptureShare();

    void onStillCaptureDone();

    void onImageSave();

    // ---- effects

    void onFiltersShown();

    void onFiltersClosed();

    void onMotionShown();

    void onMotionClosed();

    /** The motion (speed) segments, start times in seconds with their speed codes. */
    void onSpeedSegmentsChanged(ArrayList<PlaybackTimeEntry> segments);

    void onVolumeMixChanged(LibraryCommonUtils.VolumeMix mix);

    // ---- soundtracks

    void onSoundtracksRequested();

    void onSoundtracksUnavailable();

    void onSoundtracksClosed();

    void onSoundtrackOverlayClosed();

    void onSoundtrackPlay(Song song);

    void onSoundtrackPause(Song song);

    void onSoundtrackPreviewEnded(Song song);

    void onSoundtrackApplied(Song song);

    void onSoundtrackRemoved();

    void onSongDownload(Song song, boolean showProgressDialog, SoundtrackOverlayView overlayView);

    // ---- navigation and view modes

    void onAutopilotSpeedChanged(int speed);

    void onCardboardModeChanged(boolean enabled);

    void onVRModeChanged(int mode, boolean vrMode);

    void onBlindSpotModeChanged(BlindSpotRenderer.Mode mode);

    void onBlindSpotUpdate();
}
