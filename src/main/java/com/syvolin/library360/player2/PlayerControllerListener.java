/*
 * Declares the calls through which other code drives a media player and its interface. These cover
 * binding a play button and thumbnail, and loading, showing and hiding Song items. They also drive
 * playback: pause, resume, stop, seek, position, looping, mute, speed and volume mix. Others
 * toggle loading, error, overlay, controls, settings, stats, touch and orientation state. No
 * implementation is present, so what each call does is up to the implementing class.
 */
package com.syvolin.library360.player2;

import android.widget.Button;
import android.widget.ImageView;

import com.syvolin.library360.songs.Song;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.util.ArrayList;

public interface PlayerControllerListener {

    void setSpeedLevel(int speedLevel, boolean updatePlaybackSpeed);

    void bindPlayButton(Button playButton);

    void bindThumbnail(ImageView thumbnail);

    void showItem(Song song);

    void showItemWithOverlay(Song song, boolean autoplay, SoundtrackOverlayView overlayView);

    void setBlindSpotMode(BlindSpotRenderer.Mode mode);

    void setVolumeMix(LibraryCommonUtils.VolumeMix mix);

    void showMessage(String message);

    void setTimeEntries(ArrayList<PlaybackTimeEntry> entries);

    void hideLoading();

    void setDuration(int duration);

    void hideItem(Song song);

    void pausePlayback();

    void setLooping(boolean looping);

    void loadItem(Song song);

    void resumePlayback();

    void setMuted(boolean muted);

    void setIndex(int index);

    void stopPlayback();

    void setPlaybackPosition(int position);

    void showLoading();

    void showError();

    void toggleFullscreen();

    void nextItem();

    void previousItem();

    void showOverlay();

    void showControls();

    void hideOverlay();

    void resetHideTimer();

    /**
     * Seeking is split into a start call and an end call, and the interface itself enforces no
     * order between them.
     */
    void startSeek();

    void endSeek();

    void enableTouch();

    void disableTouch();

    void showSettings();

    void hideSettings();

    void lockOrientation();

    void unlockOrientation();

    void showStats();

    void hideStats();

    void refreshUi();
}
