/*
 * MediaPlayer-backed controller. The constructor creates the views and registers itself with them
 * as their player, then prepares a FlyMediaPlayer asynchronously from the source URL. Playback
 * starts when setSurface hands it a Surface, or through start. pause2, stop and any player error
 * all go through releasePlayer, which hides and drops every view and releases the player, so after
 * any of them the views must be created again and prepare run before the controller is usable. The
 * seek bar and main control view call back through the PlayerControls and PlayerControl methods,
 * whose position, duration and playing queries answer 0 or false while there is no player.
 */
package com.syvolin.library360.playback;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.View;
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

import java.io.IOException;

public class VideoPlaybackController extends PlaybackController
    implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnVideoSizeChangedListener, PlayerSeekBar.PlayerControls,
    PlayerControllerView.PlayerControl {

  private FrameLayout anchorLayout = null;
  private FlyMediaPlayer mediaPlayer = null;
  private Context context = null;
  /**
   * Last percentage from onBufferingUpdate, returned unchanged by getBufferPercentage; 0 until the
   * first update.
   */
  private int bufferPercent = 0;
  private String sourceUrl = null;

  public VideoPlaybackController(Context context, String videoUrl, FrameLayout anchorLayout) {
    // Nothing is set yet at this point, so this call only logs: releaseControls and the player
    // release both see nulls.
    releasePlayer();
    this.context = context;
    this.sourceUrl = videoUrl;
    this.anchorLayout = anchorLayout;
    // Views exist and know this controller before prepare creates the player; their getters stay
    // non-null until releaseControls.
    initControls(context);
    prepare();
  }

  /**
   * Prepare source to play
   */
  @Override public void prepare() {

    // A new player on each call; MediaPlayerSourceRenderer calls prepare again after releasing the
    // previous player internally.
    FlyMediaPlayer mp = new FlyMediaPlayer();
    Uri lastVideoFileUrl = Uri.parse(sourceUrl);

    // On an argument, security or state failure, releasePlayer hides and drops the views; mp is
    // still stored and prepared below.
    try {
      mp.setDataSource(context, lastVideoFileUrl);
    } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
      e.printStackTrace();
      releasePlayer();
    } catch (IOException e) {
      e.printStackTrace();
      Log.i("VWMediaPlayerSource", "Encode the url and setDataSource once more");
      lastVideoFileUrl = Uri.parse(Uri.encode(sourceUrl));
      try {
        mp.setDataSource(context, lastVideoFileUrl);
      } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) {
        e1.printStackTrace();
      }
    }
    // Stored through setMediaPlayer, so getPlayer returns it before preparation finishes.
    setMediaPlayer(mp);

    try {
      // Preparation is asynchronous and playback is started later by setSurface; listeners are
      // registered only after prepareAsync returns, so if it throws none are set and everything is
      // released.
      mediaPlayer.prepareAsync();
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnBufferingUpdateListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnVideoSizeChangedListener(this);
    } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
      e.printStackTrace();
      releasePlayer();
    }
  }


  /**
   * Null-safe playing check that isPlaying uses to guard its own player access.
   */
  private boolean isPlaying2() {
    return (mediaPlayer != null && mediaPlayer.isPlaying());
  }

  /**
   * Always reports true, whether or not a player exists.
   */
  @Override public boolean canPause() {
    return true;
  }

  @Override public int getBufferPercentage() {
    return this.bufferPercent;
  }

  @Override public int getCurrentPosition() {
    // Reports 0 when there is no player.
    return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
  }

  /**
   * 0 without a player; otherwise the value comes straight from the player.
   */
  @Override public int getDuration() {
    return (mediaPlayer != null) ?  mediaPlayer.getDuration(): 0;
  }

  /**
   * isPlaying2 already guards null, so this is true only with a player that is playing.
   */
  @Override public boolean isPlaying() {
    return (isPlaying2() && mediaPlayer.isPlaying());
  }

  /**
   * Pauses the player in place, unlike pause2, which releases everything.
   */
  @Override public void pause() {
    if (mediaPlayer != null) {
      mediaPlayer.pause();
    }
  }

  /**
   * Position in ms, passed straight to the player; ignored without one.
   */
  @Override public void seekTo(int i) {
    if (mediaPlayer != null) {
      mediaPlayer.seekTo(i);
    }
  }

  /**
   * Releases real player and all controls
   */
  @Override public void releasePlayer() {
    Log.d("VWMediaPlayerSource", "releasePlayer");

    // Views are dropped before the player. If release throws IllegalStateException, the error is
    // only logged and setMediaPlayer(null) is skipped, so getPlayer still returns the old player.
    releaseControls();

    try {
      if (mediaPlayer != null) {
        mediaPlayer.release();
        setMediaPlayer(null);
      }
    } catch (IllegalStateException e) {
      Log.e("VWMediaPlayerSource", "Media player stop called in an illegal state");
    }
  }

  /**
   * Releases all controls
   */
  public void releaseControls() {
    Log.d("VWMediaPlayerSource", "releasePlayerControls");

    // Each view is hidden and then nulled behind a null check, so releaseControls can run several
    // times, e.g. from onError and then stop; the floating menu is closed before the main controls
    // hide.
    if (this.getControllerView() != null) {
      if (this.getControllerView().getFloatingActionMenu() != null) {
        this.getControllerView().getFloatingActionMenu().close(false);
      }
      this.getControllerView().hide();
      setMainControls(null);
    }
    if (this.getPlaybackControls() != null) {
      this.getPlaybackControls().hide();
      setPlaybackControls(null);
    }
    if (this.getCaptureControls() != null) {
      this.getCaptureControls().hideController();
      setCaptureControls(null);
    }
    if (this.getSecondaryControls() != null) {
      this.getSecondaryControls().hideController();
      setSecondaryControls(null);
    }
    if (this.getInfoOverlay() != null) {
      this.getInfoOverlay().hideOverlay();
      setInfoOverlay(null);
    }
    if (this.getStillCaptureOverlay() != null) {
      this.getStillCaptureOverlay().detach();
      setStillCaptureOverlay(null);
    }
    if (this.getTutorialOverlay() != null) {
      this.getTutorialOverlay().hideTutorial(true);
      setTutorialOverlay(null);
    }
    if (this.getProgressOverlay() != null) {
      this.getProgressOverlay().hideOverlay();
      setProgressOverlay(null);
    }
    if (this.getBottomOverlay() != null) {
      this.getBottomOverlay().hideOverlay();
      setBottomOverlay(null);
    }
  }

  /**
   * Releases the player and views instead of pausing, so continuing needs initControls and prepare
   * again or a new controller; pause keeps the player.
   */
  @Override public void pause2() {
    Log.d("VWMediaPlayerSource", "MediaPlayer pause");
    releasePlayer(); // On Pause
  }

  @Override public void stop() {
    Log.d("VWMediaPlayerSource", "MediaPlayer stop");
    releasePlayer(); // On stop
  }

  /**
   * Show/hide controllers
   */
  @Override public synchronized void toggleControls() {
    // Four overlays block the toggle; the still capture overlay blocks by its layout's visibility
    // rather than by isControllerShowing.
    if (isControlsEnabled()) {
      if (this.getInfoOverlay() != null
          && this.getInfoOverlay().isControllerShowing()) {
        return;
      }
      if (this.getStillCaptureOverlay() != null
          && this.getStillCaptureOverlay().getStillCaptureOverlayLayout().getVisibility()
          == View.VISIBLE) {
        return;
      }

      if (this.getTutorialOverlay() != null
          && this.getTutorialOverlay().isShowing()) {
        return;
      }
      if (this.getBottomOverlay() != null
          && this.getBottomOverlay().isControllerShowing()) {
        return;
      }
      // The main controller view and the seek bar alternate: showing one hides the other, and
      // nothing happens if either is null.
      if ((this.getControllerView() != null)
              && (this.getPlaybackControls() != null)) {
        if (!this.getControllerView().isControllerShowing()) {
          this.getPlaybackControls().hide();
          this.getControllerView().show();
        } else {
          this.getControllerView().hide();

          // In VR mode the seek bar stays hidden even after the main controls hide.
          if (!this.getControllerView().getGLSurface().getVRMode()) {
            this.getPlaybackControls().show();
          }
        }
      }

    } // end of isControlsEnabled
    // end of toggleControls methods
  }

  /**
   * The main view, seek bar and secondary controls get this controller as their player, so their
   * callbacks reach seekTo, getCurrentPosition and the other control methods here.
   */
  @Override public synchronized void initControls(Context context) {
    setMainControls(new PlayerControllerView(context));
    this.getControllerView().setMediaPlayer(this);
    setPlaybackControls(new PlayerSeekBar(context));
    this.getPlaybackControls().setMediaPlayer(this);
    setSecondaryControls(new PlayerControllerEffectsView(context));
    this.getSecondaryControls().setPlayer(this);
    setCaptureControls(new PlayerControllerNavView(context));
    setInfoOverlay(new ClipCaptureOverlayView(context));
    setStillCaptureOverlay(new PlayerOverlayController(context));
    setTutorialOverlay(new PlayerControllerOverlayTutorialView(context));
    setProgressOverlay(new SettingsOverlayView(context));
    setBottomOverlay(new SoundtrackOverlayView(context));
  }

  /**
   * Requires initControls to have run and releaseControls not to have run since, as every view is
   * dereferenced; initialize comes after all attachments, and enabling controls comes before the
   * optional toggle.
   */
  @Override public synchronized void showControls(boolean atStart) {
    this.getPlaybackControls().setAnchorView(anchorLayout);
    this.getCaptureControls().attach(anchorLayout, this.getControllerView());
    this.getSecondaryControls().attachTo(anchorLayout, this.getControllerView());
    this.getInfoOverlay().attachOverlay(anchorLayout, this.getControllerView());
    this.getStillCaptureOverlay().show(
        anchorLayout, this.getControllerView(), getVideoWidth(), getVideoHeight());
    this.getTutorialOverlay().attachToContainer(anchorLayout, this.getControllerView());
    this.getProgressOverlay().attachToContainer(
        anchorLayout, this.getControllerView(), getVideoWidth(), getVideoHeight());
    this.getBottomOverlay().attachOverlay(anchorLayout, this.getControllerView());
    this.getControllerView().initialize(
        anchorLayout,
        this.getCaptureControls(),
        this.getPlaybackControls(),
        this.getStillCaptureOverlay(),
        this.getSecondaryControls(),
        this.getTutorialOverlay(),
        this.getProgressOverlay(),
        this.getBottomOverlay());
    setControlsEnabled(true);

    if (atStart) {
      toggleControls();
    }
  }

  /**
   * Does nothing once releasePlayer has cleared the player.
   */
  @Override public void start() {
    if (mediaPlayer != null) {
      Log.d("VWMediaPlayerSource", "starting playback");
      mediaPlayer.start();
    }
  }

  /**
   * Set the surface and start playback
   * @param surface
   * @param surfaceTexture
   * @param audioSessionId
   */
  @Override public void setSurface(Surface surface,
      SurfaceTexture surfaceTexture, int audioSessionId) {
    // Attaching the surface starts playback at once, then refreshes the play/pause icon; an
    // IllegalStateException releases the player and all views.
    if (mediaPlayer != null) {
      try {
        Log.i("VWMediaPlayerSource", "MP: video set surface");
        mediaPlayer.setSurface(surface);
        mediaPlayer.start();
        if (this.getControllerView() != null) {
          this.getControllerView().updatePlayPauseIcon();
        }
      } // end of TRY block, setSurface
      catch (IllegalStateException e) {
        releasePlayer();
      } // end of CATCH block
    }
  } // end of media player instance set surface

  @Override public void onCompletion(MediaPlayer mp) {
    Log.d("VWMediaPlayerSource", "onCompletion called");

    // media player should be already at 100% progressBar but we should reflect it on
    // playback controls and pause button
    if (getPlaybackControls() != null) {
      // The final position goes to the seek bar only when the duration is positive; the paused
      // state is set either way.
      int lastPosition = mp.getDuration();
      if (lastPosition > 0) {
        getPlaybackControls().setMediaPlayerCurrentPosition(lastPosition);
      }
      getPlaybackControls().setPausedState(true);
    }
    if (this.getControllerView() != null) {
      this.getControllerView().updatePlayPauseIcon();
      // Marks playback as complete on the main view as well as updating its icon.
      this.getControllerView().setPlaybackCompleteState(true);
    }
  }

  @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
    this.bufferPercent = percent;
  }

  /**
   * Any error releases the player and views; returning true tells MediaPlayer the error was
   * handled, so onCompletion is not called for it.
   */
  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e("VWMediaPlayerSource", " " + what + " " + extra);
    releasePlayer();

    return true; // error handled here
  }

  @Override public void stopPlayback() {

  }

  /**
   * The new size is only logged; the stored width and height used by showControls and captureStill
   * are not updated here.
   */
  @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    Log.i("VWMediaPlayerSource", "MP: onVideoSizeChanged called with " + width
        + "x" + height);
  }

  @Override public FlyMediaPlayer getPlayer() {
    return mediaPlayer;
  }

  /**
   * Used both to install a new player and, with null, to mark it released.
   */
  @Override public void setMediaPlayer(FlyMediaPlayer mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
  }
}
