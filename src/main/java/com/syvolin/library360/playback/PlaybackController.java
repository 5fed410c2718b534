/*
 * Base for playback controllers, holding the state they share: the nine control and overlay views,
 * the media size, visibility and enabled flags, and a pending capture position that the renderer
 * reads and clears. createController picks the subclass from a content-type string and records the
 * source URL in a static field, so the latest call sets the URL seen by every instance. pause2,
 * stop and toggleControls are abstract, and the other lifecycle methods default to doing nothing.
 * Subclasses create views in initControls, attach them and set the enabled flag in showControls,
 * and flip them in toggleControls, which checks that flag.
 */
package com.syvolin.library360.playback;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.widget.FrameLayout;

import com.syvolin.library360.controls.PlayerControllerEffectsView;
import com.syvolin.library360.controls.PlayerControllerNavView;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.controls.PlayerSeekBar;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerOverlayViews.ClipCaptureOverlayView;
import com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView;
import com.syvolin.library360.playerOverlayViews.PlayerOverlayController;
import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;

/**
 * Main class for VW media player container. Also provides some common
 * functionalities like creation of main controls, overlays, etc.
 * Start/pause/stop/seek handled in derived classes as we have now different types of
 * playback modes, like VideoPlaybackController and ImagePlaybackController
 */

public abstract class PlaybackController {
  /**
   * Static, so there is one URL for the whole process; createController and setCurrentSourceUrl
   * both overwrite it and the instance getter reads it.
   */
  private static String currentSourceUrl = null;

  /**
   * Media size in pixels, 0 until set; showControls passes it to the still capture and progress
   * overlays, and captureStill reads it.
   */
  private int videoWidth = 0;
  private int videoHeight = 0;
  /**
   * Only read and written through its getter and setter.
   */
  private boolean controllerVisible = false;
  /**
   * False until showControls enables controls; toggleControls in both subclasses returns at once
   * while it is false.
   */
  private boolean controlsEnabled = false;
  /**
   * Player position in ms at which the renderer should capture a frame, or -1 for none. The
   * renderer compares it for exact equality with the player position and sets it back to -1 before
   * capturing, so one request gives at most one capture.
   */
  public int pendingCapturePosition = -1;

  /**
   * Views owned by this controller; null before initControls and again after
   * VideoPlaybackController.releaseControls.
   */
  private PlayerControllerView mainControls = null;
  private PlayerSeekBar playbackControls = null;
  private PlayerControllerNavView captureControls = null;
  private PlayerControllerEffectsView secondaryControls = null;
  private ClipCaptureOverlayView infoOverlay = null;
  private PlayerOverlayController stillCaptureOverlay = null;
  private PlayerControllerOverlayTutorialView tutorialOverlay = null;
  private SettingsOverlayView progressOverlay = null;
  private SoundtrackOverlayView bottomOverlay = null;

  public boolean isControllerVisible() {
    return controllerVisible;
  }

  public void setControllerVisible(boolean controllerVisible) {
    this.controllerVisible = controllerVisible;
  }

  public SoundtrackOverlayView getBottomOverlay() {
    return bottomOverlay;
  }

  public void setBottomOverlay(SoundtrackOverlayView bottomOverlay) {
    this.bottomOverlay = bottomOverlay;
  }

  public PlayerControllerOverlayTutorialView getTutorialOverlay() {
    return tutorialOverlay;
  }

  public void setTutorialOverlay(PlayerControllerOverlayTutorialView tutorialOverlay) {
    this.tutorialOverlay = tutorialOverlay;
  }

  public boolean isControlsEnabled() {
    return controlsEnabled;
  }

  public void setControlsEnabled(boolean controlsEnabled) {
    this.controlsEnabled = controlsEnabled;
  }

  public PlayerOverlayController getStillCaptureOverlay() {
    return stillCaptureOverlay;
  }

  public void setStillCaptureOverlay(PlayerOverlayController stillCaptureOverlay) {
    this.stillCaptureOverlay = stillCaptureOverlay;
  }

  public PlayerSeekBar getPlaybackControls() {
    return playbackControls;
  }

  public void setPlaybackControls(PlayerSeekBar playbackControls) {
    this.playbackControls = playbackControls;
  }

  public PlayerControllerNavView getCaptureControls() {
    return captureControls;
  }

  public void setCaptureControls(PlayerControllerNavView captureControls) {
    this.captureControls = captureControls;
  }

  public PlayerControllerEffectsView getSecondaryControls() {
    return secondaryControls;
  }

  public void setSecondaryControls(PlayerControllerEffectsView secondaryControls) {
    this.secondaryControls = secondaryControls;
  }

  public ClipCaptureOverlayView getInfoOverlay() {
    return infoOverlay;
  }

  public void setInfoOverlay(ClipCaptureOverlayView infoOverlay) {
    this.infoOverlay = infoOverlay;
  }

  public SettingsOverlayView getProgressOverlay() {
    return progressOverlay;
  }

  public void setProgressOverlay(SettingsOverlayView progressOverlay) {
    this.progressOverlay = progressOverlay;
  }

  /**
   * Returns mainControls; there is no separate controller view field.
   */
  public PlayerControllerView getControllerView() {
    return mainControls;
  }

  public void setMainControls(PlayerControllerView mainControls) {
    this.mainControls = mainControls;
  }

  public int getVideoWidth() {
    return videoWidth;
  }

  public void setVideoWidth(int videoWidth) {
    this.videoWidth = videoWidth;
  }

  public int getVideoHeight() {
    return videoHeight;
  }

  public void setVideoHeight(int videoHeight) {
    this.videoHeight = videoHeight;
  }

  /**
   * Factory method to create controllers.
   */
  public static PlaybackController createController(
      String contentType,
      Context context,
      String videoUrl,
      FrameLayout anchorLayout){

    // Stays null for any content type other than the two PlayerContentType constants, so callers
    // must handle a null result.
    PlaybackController controller = null;
    // The URL is stored before the switch, even when the type is unknown and no controller is
    // returned.
    currentSourceUrl = videoUrl;

    // Strings are compared exactly and case-sensitively; a null contentType throws
    // NullPointerException from the string switch.
    switch (contentType) {
      case PlaybackController.PlayerContentType.VIDEO_PLAYBACK:
        controller = new VideoPlaybackController(context, videoUrl, anchorLayout);
        break;

      case PlaybackController.PlayerContentType.IMAGE_PLAYBACK:
        // videoUrl is not passed to the image controller.
        controller = new ImagePlaybackController(context, anchorLayout);
        break;

      default:
        break;

    }
    return controller;
  }

  /**
   * Reads the static field, so any instance returns the URL from the most recent factory call or
   * setter.
   */
  public String getCurrentSourceUrl() {
    return currentSourceUrl;
  }

  /**
   * Writes the static field, changing the URL for every controller instance, not only this one.
   */
  public void setCurrentSourceUrl(String currentSourceUrl) {
    PlaybackController.currentSourceUrl = currentSourceUrl;
  }

  /**
   * Besides toggleControls, only pause2 and stop are abstract; releasePlayer, prepare, start,
   * showControls, initControls, setSurface and setMediaPlayer do nothing by default.
   */
  public abstract void pause2();
  public void releasePlayer() {};
  public abstract void stop();
  public void prepare() {};

  /**
   * Supported player content types
   */
  public static class PlayerContentType {
    /**
     * Values createController matches contentType against.
     */
    public static final String VIDEO_PLAYBACK = "VideoPlayback";
    public static final String IMAGE_PLAYBACK = "ImagePlayback";
  }

  /**
   * Start playback
   */
  public void start() {};

  /**
   * Attaches controls to the anchor layout and enables them
   * @param atStart toggle the controls right away
   */
  public void showControls(boolean atStart) {};

  /**
   * Instantiates controls without showing them.
   */
  public void initControls(Context context) {};

  /**
   * Toggle controllers state
   */
  public abstract void toggleControls();

  /**
   * Set surface to media player instance
   * @param surface
   * @param surfaceTexture
   * @param currentAudioSessionId
   */
  public void setSurface(Surface surface,
      SurfaceTexture surfaceTexture, int currentAudioSessionId) {};

  /**
   * Getter to media player, returns null for ImagePlaybackController
   */
  public FlyMediaPlayer getPlayer() {return null;};

  /**
   * Sets media player object in case of ImagePlaybackController does nothing
   * @param mediaPlayer
   */
  public void setMediaPlayer(FlyMediaPlayer mediaPlayer) {};
}
