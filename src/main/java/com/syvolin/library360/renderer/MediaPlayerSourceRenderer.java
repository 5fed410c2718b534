package com.syvolin.library360.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.modelRenderers.RendererFactory;
import com.syvolin.library360.render.GLSurface;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playback.ImagePlaybackController;
import com.syvolin.library360.playback.PlaybackController;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for MediaPlayer-backed sessions. Both the GLSurfaceView callbacks and the a(...)
 * overrides forward to activeRenderer, which rebuildRenderer may replace.
 */
public class MediaPlayerSourceRenderer extends SourceRenderer {
  private static final String TAG = MediaPlayerSourceRenderer.class.getSimpleName();

  private GLSurface vrController;
  private boolean firstFrameDrawn = false;
  private long frameTimestamp = 0;

  private double startTimeMs = 0.0;
  private double lastPositionMs = 0.0;
  private double durationMs = 0.0; // Video duration
  private double elapsedMs = 0.0;
  private boolean lastVrMode = false;

  /**
   * Video renderer for Cardboard backed by MediaPlayer.
   */
  public MediaPlayerSourceRenderer(Context context, PanoramaController session,
                                   GLSurface vrController) {
    super(context, session);
    Log.d(TAG, "MediaPlayerSourceRenderer init");

    rendererFactory = new RendererFactory(context, session);
    if(activeRenderer != null){
      activeRenderer.release();
    }
    // The renderer type is picked from the content type read in the base constructor.
    // rebuildRenderer reads it again from the session.
    activeRenderer = rendererFactory.createRenderer(sourceId);
    startTimeMs = 0.0;
    this.vrController = vrController;
  }

  /**
   * @param gl - unused
   * on draw frame
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    // A pending sensor request rebuilds the renderer on the GL thread before drawing.
    // rebuildRenderer clears the flag, so each request is handled once.
    if (session.isSensorActive()) {
      rebuildRenderer();
    } // end of if SENSOR is active

    // Shares this lock with a(headTransform), so frame counting, drawing and the capture check
    // never interleave between the two paths.
    synchronized (this) {
      if (usePlayerFrames) {
        frameCount++;
        // Runs only on the first counted frame; frameCount is not reset in this class. For
        // example, a duration of 12.5 s gives durationMs = startTimeMs = 12500.
        if (frameCount == 1) {
          firstFrameDrawn = true;
          // Duration in ms, 0.0 if not set
          durationMs = CameraProfileLoader.getDuration(sourceParams, 0.0) * 1000.0;
          startTimeMs = 0 + durationMs;
          elapsedMs = 0.0;
        }
        drawFrame(gl);
    } // end of if USE PLAYER FRAMES
    else {
        activeRenderer.drawFrame(gl);
      } // end of if - else

      // Capture the screen once the player reaches the pending capture position
      try {
        // -1 means no capture is pending. The capture fires only on an exact millisecond match
        // with the player position. The slot is cleared before captureScreen, so one request
        // yields at most one capture; nothing is captured when there is no still-capture overlay.
        if (session.getRenderer().pendingCapturePosition != -1) {
          if (session.getRenderer().getPlayer() != null) {
            if (session.getRenderer().getPlayer().getCurrentPosition()
                == session.getRenderer().pendingCapturePosition) {
              session.getRenderer().pendingCapturePosition = -1;
              if (session.getRenderer().getStillCaptureOverlay() != null) {
                captureScreen();
              }
            }
          }
        }
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    } // end of SYNC block
  } // end of on Draw Frame method



  /**
   * @param gl - unused
   * @param width of surface
   * @param height of surface
   * On surface changed
   */
  @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
    // The size is kept so rebuildRenderer can apply the same viewport to a new renderer.
    viewWidth = width;
    viewHeight = height;
    Log.d(TAG, "Surface size: " + String.valueOf(width) + "x"
        + String.valueOf(height));
    activeRenderer.onViewportChanged(gl, width, height);
  } // end of on Surface changed method

  /**
   * @param gl - unused
   * @param config - unused
   * On surface created
   */
  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    activeRenderer.initSurface(gl, config);
  } // end of on surface created method

  /**
   * @param gl
   * On draw frame
   */
  public void drawFrame(GL10 gl) {
    FlyMediaPlayer currentMediaPlayer = null;
    if (session != null && session.getRenderer() != null
        && session.getRenderer().getPlayer() != null) {
      currentMediaPlayer = session.getRenderer().getPlayer();
    }

    if (currentMediaPlayer == null) {
      activeRenderer.drawFrame(gl);
    } else {
      try {
        // Touch the player to detect an invalid MediaPlayer state
        currentMediaPlayer.getCurrentPosition();
        activeRenderer.drawFrame(gl);
      } catch (IllegalStateException e) {
        /**
         * calling getCurrentPosition on some MediaPlayer states throws the
         * IllegalStateException
         */
        session.getRenderer().getPlayer().release();
        session.getRenderer().setMediaPlayer(null);
      }
    }
  }

  /**
   * @param headTransform
   * On new frame
   */
  @Override
  public void onDrawEye(Eye headTransform) {
    // Same lock and same first-frame logic as onDrawFrame.
    synchronized (this) {
      if (usePlayerFrames) {

        frameCount++;
        Log.d("DrawFrame number: ", frameCount + "");

        if (frameCount == 1) {
          firstFrameDrawn = true;

          // Duration in ms, 0.0 if not set
          durationMs = CameraProfileLoader.getDuration(sourceParams, 0.0) * 1000.0;

          startTimeMs = 0 + durationMs;
          elapsedMs = 0.0;
        }
        // The GL10 argument is null on this path, so drawFrame and the renderer must not use it.
        drawFrame(null);
      } else {
        this.activeRenderer.drawWithHeadTransform(null, headTransform);
      }

      // Delayed capturing
      if ((session != null) && (session.getRenderer() != null)) {
        // In image mode there is no playback position, so any pending request is taken at once. A
        // set capture mode gives a screen grab; otherwise a still is rendered offscreen at
        // position 0.
        if (session.getRenderer().pendingCapturePosition != -1) {
          PlaybackController controller = session.getRenderer();
          if (controller != null && controller.getControllerView() != null
              && controller.getControllerView().isImage()) {
            // working in image mode, no capture positions
            controller.pendingCapturePosition = -1;
            if ((controller.getStillCaptureOverlay() != null)
                && (controller.getStillCaptureOverlay().getStillCaptureMode() != null)) {
              captureScreen();
            } else {
              captureStill(0);
            }
          } else if (controller.getPlayer() != null
              && controller.getPlayer().getCurrentPosition() == controller.pendingCapturePosition) {
            // normal video mode
            controller.pendingCapturePosition = -1;
            if (controller.getStillCaptureOverlay() != null) {
              // In video mode the request is cleared even when there is no overlay, in which case
              // nothing is captured. Here getStillCaptureMode() must not return null. Circular
              // mode renders offscreen at the current position; every other mode grabs the screen.
              if (controller.getStillCaptureOverlay().getStillCaptureMode().equals(
                  "STILL_CAPTURE_MODE_CIRCULAR")) {
                captureStill(controller.getPlayer().getCurrentPosition());
              } else { // Capture normal screen shot
                captureScreen();
              }
            }
          }
        }
      }
    }

    super.onDrawEye(headTransform);
  }

  @Override public void onFinishFrame(Viewport eye) {
    // Rebinds the default framebuffer and blocks in glFinish until all issued GL commands
    // complete, before the base call.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLES20.glFinish();
    super.onFinishFrame(eye);
  }

  /**
   * Order matters. The old player is released and a new one prepared first. Then the renderer is
   * replaced and given the last known viewport, the sensor flag is cleared, and listeners are
   * told. initSurface receives null GL arguments here.
   */
  private void rebuildRenderer() {
    if (session.getRenderer() != null) {
      if (session.getRenderer().getPlayer() != null) {
        // Check if mediaPlayer present
        session.getRenderer().getPlayer().releaseInternal(true);
        LibraryCommonUtils.forceGarbageCollection();
        // Let's re-create media player
        session.getRenderer().prepare();
      }
    }
    // Delete and create renderer one more time
    if (activeRenderer != null) {
      activeRenderer.release();
    }
    activeRenderer = rendererFactory.createRenderer(session.getContentType());
    activeRenderer.initSurface(null, null);
    activeRenderer.onViewportChanged(null, viewWidth, viewHeight);
    session.setSensorActive(false);
    // Image controllers get no onRendererRebuilt notification.
    if (!(session.getRenderer() instanceof ImagePlaybackController)) {
      if (session.getRenderer() != null
          && session.getRenderer().getControllerView() != null) {
        List<PlayerControllerListener> listeners =
            session.getRenderer().getControllerView().getListeners();
        if (listeners != null) {
          for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRendererRebuilt();
          }
        }
      }
    }
  }

  @Override public void onNewFrame(HeadTransform eyeParam) {

    if (session.isSensorActive()) {
      rebuildRenderer();
    }
    super.onNewFrame(eyeParam);;
  }

  @Override public void onRendererShutdown() {
    super.onRendererShutdown();
  }

  /**
   * Entering VR halves the width and leaving VR doubles it, but only when the mode changes. For
   * example, 1920 becomes 960 on entry. A portrait size (width < height) forces VR off first.
   * lastVrMode starts false, so a first call already in VR halves the width.
   */
  @Override public void onSurfaceChanged(int width, int height) {
    boolean vrMode = vrController.getVRMode();
    if ((width < height) && vrMode) {
      vrController.setVRModeEnabled(false);
      vrMode = vrController.getVRMode();
    }

    if (vrMode != this.lastVrMode) {
      if (vrMode) {
        width /= 2;
      } else {
        width *= 2;
      }

      this.lastVrMode = vrMode;
    }
    viewWidth = width;
    viewHeight = height;
    Log.d(TAG, "Surface size: " + String.valueOf(width) + "x"
        + String.valueOf(height));
    activeRenderer.onViewportChanged(null, width, height);
    super.onSurfaceChanged(width, height);;
  }

  @Override public void onSurfaceCreated(EGLConfig config) {
    activeRenderer.initSurface(null, config);
    super.onSurfaceCreated(config);
  }

}
