/*
 * Image-mode playback controller. It has no media player, so pause2 and stop do nothing and
 * getPlayer returns null; its work is building and wiring the control and overlay views. The
 * constructor stores the anchor layout and creates the views only when that layout is non-null.
 * showControls then attaches every view to the layout, hands them all to the main controller view,
 * enables controls and may toggle them once. toggleControls does nothing while any of five
 * overlays is showing; otherwise it flips the capture controls and brings the secondary controls
 * along.
 */
package com.syvolin.library360.playback;

import android.content.Context;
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

/**
 * Handles the way we work with images
 */

public class ImagePlaybackController extends PlaybackController{
  public static final String TAG = ImagePlaybackController.class.getSimpleName();

  /**
   * Container that showControls attaches every control and overlay to; when it is null the
   * constructor skips initControls and all view getters stay null.
   */
  private FrameLayout anchorLayout = null;

  /**
   * Images have no playback to pause or stop, so both lifecycle calls are no-ops.
   */
  @Override public void pause2() {

  }

  @Override public void stop() {

  }

  /**
   * Image mode has no player; MediaPlayerSourceRenderer checks getPlayer for null before touching
   * it, so image frames are drawn without player checks.
   */
  @Override public FlyMediaPlayer getPlayer() {
    return null;
  }

  @Override public void toggleControls() {
    // Nothing happens until showControls has set the enabled flag, which starts false in the base
    // class.
    if (isControlsEnabled()) {
      // Any open overlay (still capture, info, progress, tutorial or bottom) blocks the toggle, so
      // a tap does not pop controls up over it.
      if ((getStillCaptureOverlay() != null
          && getStillCaptureOverlay().isControllerShowing())
          || (getInfoOverlay() != null
          && getInfoOverlay().isControllerShowing())
          || (getProgressOverlay() != null
          && getProgressOverlay().isControllerShowing())
          || (getTutorialOverlay() != null
          && getTutorialOverlay().isShowing())
          || (getBottomOverlay() != null
          && getBottomOverlay().isControllerShowing())) {
        return;
      }

      // Only the capture controls are flipped here; the main controller view and the seek bar are
      // left as they are.
      if (getCaptureControls() != null) {
        if (!getCaptureControls().isControllerShowing()) {
          getCaptureControls().showController();
          // Secondary controls come up with them only if they are not already showing, the still
          // capture overlay is not showing and the capture save button is not visible.
          if ((getSecondaryControls() != null)
              && (!getSecondaryControls().isControllerShowing())
              && (!getStillCaptureOverlay().isControllerShowing())
              && (getCaptureControls().getSaveButton().getVisibility() != View.VISIBLE)) {

            getSecondaryControls().showWithDefaultTimeout();
          }
        } else {
          // Hiding the capture controls also hides the secondary controls, so they are not left up
          // on their own.
          getCaptureControls().hideController();
          if ((getSecondaryControls() != null)
              && (getSecondaryControls().isControllerShowing())) {
            getSecondaryControls().hideController();
          }
        }
      }
    } // end of if controls enabled

  } // end of toggleControls method

  /**
   * Creates the views without attaching them; unlike the video controller, none of them is given
   * this controller as its player.
   */
  @Override public synchronized void initControls(Context context) {
    setMainControls(new PlayerControllerView(context));
    setPlaybackControls(new PlayerSeekBar(context));
    setSecondaryControls(new PlayerControllerEffectsView(context));
    setCaptureControls(new PlayerControllerNavView(context));
    setInfoOverlay(new ClipCaptureOverlayView(context));
    setStillCaptureOverlay(new PlayerOverlayController(context));
    setTutorialOverlay(new PlayerControllerOverlayTutorialView(context));
    setProgressOverlay(new SettingsOverlayView(context));
    setBottomOverlay(new SoundtrackOverlayView(context));
  }

  /**
   * Precondition: initControls must have run, since every view is dereferenced. initialize on the
   * main view comes after all attachments, and enabling controls comes before the optional toggle
   * so that toggle is not ignored.
   */
  @Override public synchronized void showControls(boolean atStart) {
    getPlaybackControls().setAnchorView(anchorLayout);

    getCaptureControls().attach(anchorLayout, getControllerView());

    getSecondaryControls().attachTo(anchorLayout, getControllerView());

    getInfoOverlay().attachOverlay(anchorLayout, getControllerView());

    // The still capture and progress overlays also get the media size, which stays 0x0 here unless
    // setVideoWidth and setVideoHeight were called.
    getStillCaptureOverlay().show(
        anchorLayout, getControllerView(), getVideoWidth(), getVideoHeight());

    getTutorialOverlay().attachToContainer(anchorLayout, getControllerView());

    getProgressOverlay().attachToContainer(
        anchorLayout, getControllerView(), getVideoWidth(), getVideoHeight());

    getBottomOverlay().attachOverlay(anchorLayout, getControllerView());

    getControllerView().initialize(anchorLayout, getCaptureControls(),
        getPlaybackControls(), getStillCaptureOverlay(),
        getSecondaryControls(), getTutorialOverlay(),
        getProgressOverlay(), getBottomOverlay());

    setControlsEnabled(true);

    if (atStart) {
      toggleControls();
    }
  }

  /**
   * With a null anchor no views are created, so showControls must not be called on such an
   * instance.
   */
  public ImagePlaybackController(Context context, FrameLayout anchorLayout){
    this.anchorLayout = anchorLayout;
    if (this.anchorLayout!= null) {
      initControls(context);
    }
  }

}
