package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.vrtoolkit.cardboard.Eye;
import com.syvolin.library360.R;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.playerFilters.GPUFilters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external OES texture fed by a Surface that Android views draw into (see GLLinearLayout),
 * drawn as a quad over the scene: the HUD overlay of the player and the export, and the map of
 * the blind spot. Views lock the surface on the UI thread; the texture is created, latched and
 * drawn on the GL thread.
 */
public class ExternalTextureRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = ExternalTextureRenderer.class.getSimpleName();

    private static final String VERTEX_DEFINES = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void vw_unwarp(vec2 angle) { vTextureCoord = (uSTMatrix * vec4(angle, 0.0, 1.0)).xy; }\n"
            + "vec4 vw_getGlPosition() { return uMVPMatrix * aPosition; }\n";

    /** Quad over the whole viewport: x, y, z, u, v. */
    private static final float[] QUAD = {
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
    };

    private int width;
    private int height;
    private int textureId = 0;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;
    private boolean frameAvailable = false;
    private boolean hasFrame = false;
    private final float[] textureMatrix = new float[16];
    private final float[] identity = new float[16];

    private boolean sideBySide = false;
    private boolean enabled = true;

    private int program = 0;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int stMatrixLocation;
    private int samplerLocation;
    private FloatBuffer quadBuffer = null;

    /**
     * @param width  initial width of the surface views draw into
     * @param height initial height of the surface views draw into
     */
    public ExternalTextureRenderer(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(identity, 0);
    }

    /**
     * Creates the texture, its SurfaceTexture and Surface once. Must run on the GL thread.
     */
    public synchronized void init() {
        if (textureId != 0) {
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Locks the surface for a view of the given size; null until init() ran on the GL thread.
     * The surface follows the view's size.
     */
    public synchronized Canvas lockCanvas(int viewWidth, int viewHeight) {
        if (surface == null || !surface.isValid()) {
            return null;
        }
        if (viewWidth > 0 && viewHeight > 0 && (viewWidth != width || viewHeight != height)) {
            width = viewWidth;
            height = viewHeight;
            surfaceTexture.setDefaultBufferSize(width, height);
        }
        try {
            return surface.lockCanvas(null);
        } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
            Log.e(TAG, "Could not lock the surface", e);
            return null;
        }
    }

    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        if (surface != null && canvas != null) {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    /**
     * Latches the newest drawing into the texture. Returns whether the texture holds a drawing.
     * Must run on the GL thread.
     */
    public synchronized boolean updateTexture() {
        if (surfaceTexture == null) {
            return false;
        }
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            hasFrame = true;
        }
        return hasFrame;
    }

    public int getTextureId() {
        return textureId;
    }

    public boolean isSideBySide() {
        return sideBySide;
    }

    public void setSideBySide(boolean sideBySide) {
        this.sideBySide = sideBySide;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Draws the latest drawing as a quad, blended over the scene. With mvpMatrix null the quad
     * covers the viewport. With a size and side-by-side output it is drawn once in each half;
     * with a Cardboard eye the viewport already is that eye's. Must run on the GL thread.
     */
    public void draw(float[] mvpMatrix, int width, int height, Eye eye) {
        if (!enabled) {
            return;
        }
        init();
        if (!updateTexture()) {
            return;
        }
        if (program == 0) {
            GPUFilters filters = new GPUFilters(VERTEX_DEFINES, null, true);
            program = filters.createProgram(GPUFilters.FilterType.NONE);
            if (program == 0) {
                Log.e(TAG, "Could not build the overlay program");
                return;
            }
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
            mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
            samplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
            quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quadBuffer.put(QUAD).position(0);
        }

        GLES20.glUseProgram(program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix != null ? mvpMatrix : identity, 0);
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, textureMatrix, 0);

        quadBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        quadBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, quadBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (sideBySide && eye == null && width > 0 && height > 0) {
            int half = width / 2;
            GLES20.glViewport(0, 0, half, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glViewport(half, 0, width - half, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glViewport(0, 0, width, height);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        ModelRenderer.checkGlError("glDrawArrays overlay");

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Frees the surface and, on the GL thread, the texture and program.
     */
    public synchronized void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        hasFrame = false;
        frameAvailable = false;
    }

    /**
     * Brings the HUD up to the playback time: the compass of the layouts turns to the GPS bearing
     * (the one given, else the one recorded at timeSeconds), and a HUD layout is drawn through the
     * renderer's overlay, which is made on first use and follows sideBySide and render.
     */
    public static void updateHud(Context context, SensorDataManager sensors, ViewGroup rootLayout, GLLinearLayout glLayout,
                                 ModelRenderer renderer, Sensor.GpsSensor gps, boolean sideBySide, boolean render,
                                 double timeSeconds) {
        if (gps == null && sensors != null) {
            Sensor entry = sensors.getSensorEntryForTimeInS(Sensor.Type.GPS, timeSeconds, true);
            if (entry instanceof Sensor.GpsSensor) {
                gps = (Sensor.GpsSensor) entry;
            }
        }

        if (gps != null) {
            float rotation = -gps.getBearing();
            rotateCompass(rootLayout, rotation);
            rotateCompass(glLayout, rotation);
        }

        if (renderer != null && glLayout != null && glLayout.isHUD()) {
            ExternalTextureRenderer overlay = renderer.getOverlayRenderer();
            if (overlay == null) {
                overlay = new ExternalTextureRenderer(glLayout.getWidth(), glLayout.getHeight());
                renderer.setOverlayRenderer(overlay);
            }
            glLayout.setOverlayRenderer(overlay);
            overlay.setSideBySide(sideBySide);
            overlay.setEnabled(render);
        }
    }

    private static void rotateCompass(ViewGroup layout, float rotation) {
        if (layout == null) {
            return;
        }
        View compass = layout.findViewById(R.id.compass);
        if (compass != null) {
            compass.setRotation(rotation);
        }
    }
}
