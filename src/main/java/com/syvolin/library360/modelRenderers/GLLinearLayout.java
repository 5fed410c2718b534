package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose drawing goes into a GL texture instead of the screen: into the map surface
 * of a BlindSpotRenderer (the maps blind spot), or as a HUD into an overlay ExternalTextureRenderer.
 * Without a renderer it draws as a normal layout. Each invalidate() redraws the texture.
 */
public class GLLinearLayout extends LinearLayout {

    /** Retry delay while the GL side has not made its surface yet. */
    private static final long SURFACE_RETRY_MS = 100;

    private BlindSpotRenderer modelRenderer = null;
    private ExternalTextureRenderer overlayRenderer = null;
    private boolean hud = true;
    private boolean released = false;

    public GLLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public GLLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public GLLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * True when the layout is shown as a HUD over the scene, false when it feeds the blind spot.
     */
    public void setIsHUD(boolean hud) {
        this.hud = hud;
    }

    public boolean isHUD() {
        return hud;
    }

    /**
     * The layout is drawn into the map surface of this blind-spot renderer.
     */
    public void setModelRenderer(BlindSpotRenderer modelRenderer) {
        this.modelRenderer = modelRenderer;
        invalidate();
    }

    /**
     * The layout is drawn into this HUD overlay.
     */
    public void setOverlayRenderer(ExternalTextureRenderer overlayRenderer) {
        this.overlayRenderer = overlayRenderer;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        ExternalTextureRenderer target = null;
        if (!released) {
            if (!hud && modelRenderer != null) {
                target = modelRenderer.getMapTexture();
            } else if (hud && overlayRenderer != null) {
                target = overlayRenderer;
            }
        }
        if (target == null) {
            super.draw(canvas);
            return;
        }

        Canvas glCanvas = target.lockCanvas(getWidth(), getHeight());
        if (glCanvas == null) {
            // The GL thread has not made the surface yet.
            postInvalidateDelayed(SURFACE_RETRY_MS);
            return;
        }
        try {
            glCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (getWidth() > 0 && getHeight() > 0) {
                glCanvas.scale(glCanvas.getWidth() / (float) getWidth(), glCanvas.getHeight() / (float) getHeight());
            }
            glCanvas.translate(-getScrollX(), -getScrollY());
            super.draw(glCanvas);
        } finally {
            target.unlockCanvasAndPost(glCanvas);
        }
    }

    /**
     * Stops drawing into GL; the renderers free their surfaces themselves.
     */
    public void release() {
        released = true;
        modelRenderer = null;
        overlayRenderer = null;
    }
}
