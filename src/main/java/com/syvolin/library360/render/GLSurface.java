/*
 * A CardboardView that shows a panorama through a PanoramaController, choosing an image or a video
 * renderer at construction from a player-type string. The constructor configures a translucent ES
 * 2.0 surface, registers the view with the controller and installs the renderer. After that, size
 * changes update the controller's screen dimensions and display scale, and pausing detaches the
 * controller from the sensor manager. Touches go to the active renderer, to the base view in VR
 * mode, and to the controller's gesture and scale detectors. setDisablePanoTouch switches touch
 * handling off.
 */
package com.syvolin.library360.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.renderer.MediaPlayerSourceRenderer;
import com.syvolin.library360.renderer.SourceRenderer;

@SuppressLint("ViewConstructor")
public class GLSurface extends com.google.vrtoolkit.cardboard.CardboardView {

    public static final String TAG = GLSurface.class.getSimpleName();
    private PanoramaController panoInternals;
    private SourceRenderer sourceRenderer;

    private boolean disablePanoTouch = false;


    public GLSurface(Context context, PanoramaController panoInternals, String playerType) {
        super(context);

        this.setKeepScreenOn(true);
        // these settings allow a transparent background
        this.setEGLContextClientVersion(2);
        // The chooser asks for 8 bits per colour and alpha, a 16-bit depth buffer and no stencil.
        // Like the client version, it must be set before setRenderer below, which GLSurfaceView
        // enforces.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // setting alpha to 8 should allow transparency
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);

        panoInternals.setGlView(this);
        this.setPanoInternals(panoInternals);
        // playerType must not be null, because switching on a null String throws
        // NullPointerException. Any value other than the two cases leaves no renderer set. Head
        // tracking is turned off only for image playback.
        switch (playerType) {
            case "ImagePlayback":
                panoInternals.setTracking(false);

                this.setSourceRenderer(new SourceRenderer(context, this.getPanoInternals()));
                // The cast requires every SourceRenderer passed here to also be a StereoRenderer, or
                // construction fails with ClassCastException.
                this.setRenderer((com.google.vrtoolkit.cardboard.CardboardView.StereoRenderer) this.getSourceRenderer());

                this.setVRModeEnabled(false);
                break;
            case "VideoPlayback":
                // Unlike the image renderer, the video renderer also receives this view.
                this.setSourceRenderer(new MediaPlayerSourceRenderer(context, this.getPanoInternals(), this));
                this.setRenderer((com.google.vrtoolkit.cardboard.CardboardView.StereoRenderer) this.getSourceRenderer());
                this.setVRModeEnabled(false);
                break;
        }

    }

    public boolean isDisablePanoTouch() {
        return disablePanoTouch;
    }

    public void setDisablePanoTouch(boolean disablePanoTouch) {
        this.disablePanoTouch = disablePanoTouch;
    }

    public SourceRenderer getSourceRenderer() {
        return sourceRenderer;
    }

    public void setSourceRenderer(SourceRenderer sourceRenderer) {
        this.sourceRenderer = sourceRenderer;
    }

    public PanoramaController getPanoInternals() {
        return panoInternals;
    }

    public void setPanoInternals(PanoramaController panoInternals) {
        this.panoInternals = panoInternals;
    }

    @Override
    protected void onSizeChanged(int x, int y, int startX, int startY) {
        // The controller's view size is stored first, because the display scale is computed from
        // the stored values rather than from x and y.
        Log.d(TAG, "onSizeChanged() new:" + x + "x" + y + " old:" + startX + "x" + startY);
        super.onSizeChanged(x, y, startX, startY);
        // x and y are the new width and height; startX and startY are the previous ones.
        int newWidth = x;
        int newHeight = y;
        this.panoInternals.setScreenWidth(newWidth);
        this.panoInternals.setScreenHeight(newHeight);
        this.panoInternals.setDisplayScale(this.panoInternals.getScreenHeight() / this.panoInternals.getScreenWidth());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // The controller stops receiving sensor updates before the base view pauses its GL thread.
        this.panoInternals.getSensorManager().unregisterListener(this.panoInternals);


        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Events are ignored while touch is disabled, but the method still returns true, so the
        // event is consumed and never reaches parent views.
        if (!this.isDisablePanoTouch() && ev != null) {

            if (this.getSourceRenderer() != null) {
                if (this.getSourceRenderer().getActiveRenderer() != null) {
                    this.getSourceRenderer().getActiveRenderer().onUserInteraction();
                }
            }
            // The base CardboardView sees the event only in VR mode, while the panorama detectors
            // below receive it in either mode.
            if (this.getVRMode()) {
                super.onTouchEvent(ev);
            }

            // forward the event to the panorama's touch handlers
            if (this.panoInternals != null) {
                if (this.panoInternals.getGestureDetector() != null) {
                    this.panoInternals.getGestureDetector().onTouchEvent(ev);
                }
                if (this.panoInternals.getScaleDetector() != null) {
                    this.panoInternals.getScaleDetector().onTouchEvent(ev);
                }
            }
        }

        return true;
    }

}
