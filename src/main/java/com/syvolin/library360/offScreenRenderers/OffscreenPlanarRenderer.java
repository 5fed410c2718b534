/*
 * Draws one textured quad over the whole viewport, sampling either external OES textures fed
 * through Surfaces or a 2D texture uploaded from a Bitmap, using a shader program built by
 * GPUFilters. In OES mode, initSurfaceTexture creates one FrameTexture per input, each holding a
 * GL texture, the SurfaceTexture bound to it and a Surface that producers draw into.
 * onFrameAvailable flags a frame, waitForFrame blocks until that flag is set and turns it into an
 * update request, and the next onDrawFrame latches the image, binds the texture(s), sets uniforms
 * and draws. The frame flags are shared between threads under the lock on this. onSurfaceCreated
 * must run before setFilterType, because gpuFilters is created there, and setSize must run before
 * any draw that follows a program change.
 */
package com.syvolin.library360.offScreenRenderers;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.ExternalTextureRenderer;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.utils.GeometryUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The off-screen planar renderer renders video and image textures to a full-screen quad.
 */
public class OffscreenPlanarRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    ///////////////////////////////////////////////////////////////
    // Constants
    //
    private static String TAG = "OffscreenPlanarRenderer";

    ///////////////////////////////////////////////////////////////
    // protected variables
    //

    /**
     * Position and texture coordinate vertices
     */
    protected FloatBuffer vertexBuffer, textureBuffer;
    /**
     * positionHandle and textureCoordHandle are attribute locations and the others are uniform
     * locations, all looked up again in onDrawFrame whenever programChanged is set; surfaceWidth
     * and surfaceHeight hold the size last given to onSurfaceChanged.
     */
    protected int positionHandle, textureHandle, texture2Handle, progressHandle, textureCoordHandle, surfaceWidth, surfaceHeight;

    /**
     * Set only by setTextureId; while true, initSurfaceTexture and release leave the frame texture
     * IDs undeleted, and release also keeps textureId.
     */
    private boolean textureIdSet = false;

    /**
     * Texture ID, may be set when using images
     */
    protected int textureId = -1;
    /**
     * Stays -1 until setSize; onDrawFrame throws if either value is still negative when it
     * refreshes the handles after a program change.
     */
    protected int videoWidth = -1;
    protected int videoHeight = -1;

    /**
     * setBitmap stores the bitmap and raises bitmapChanged; the upload happens later in
     * onDrawFrame, and only when doOES is false; programChanged is raised by setFilterType and
     * onSurfaceChanged.
     */
    protected Bitmap bitmap;
    protected boolean bitmapChanged, programChanged;

    /**
     * lastMemoryLog is the time in milliseconds of the last memory report in waitForFrame, keeping
     * reports at least 30 seconds apart; terminated makes waitForFrame stop polling.
     */
    private long lastMemoryLog = 0;
    private boolean terminated = false;

    /**
     * The GPU filter class used for creating GPU filters
     */
    protected GPUFilters gpuFilters = null;
    /**
     * Compared in setFilterType so an unchanged type does not rebuild the program; its transition
     * type decides which extra uniforms onDrawFrame looks up.
     */
    protected GPUFilters.FilterType filterType = GPUFilters.FilterType.NONE;

    /**
     * -1 before onSurfaceCreated, 0 when GPUFilters failed to build a program (only logged), and
     * reset to 0 by release.
     */
    protected int program = -1;

    /**
     * Coordinates for the straight/un-warped video
     */
    protected final float[] vertices = {
            // X, Y
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * V is flipped against the vertex Y axis: vertex (-1,-1) at the bottom left takes (0,1), and
     * (-1,1) at the top left takes (0,0), so image row 0 appears at the top of the quad.
     */
    protected final float[] textureCoords = {
            0.0f, 1.0f,
            1.0f, 1.0f,

            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Target for textures fed by SurfaceTexture; such textures are sampled through
     * samplerExternalOES and not through GL_TEXTURE_2D.
     */
    protected static int GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    ///////////////////////////////////////////////////////////////
    // protected member variables
    //

    protected String fragmentShaderDefines = "varying highp vec2 vTextureCoord;\n"
            + "vec4 vw_getFragColor() { return texture2D(sTexture, vTextureCoord); }\n"
            + "vec2 vw_getTexCoord() { return vTextureCoord; }\n";

    /**
     * Defines for GPU filters using a second texture (blend-over transitions).
     */
    protected String blendFragmentShaderDefines = "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture2;\n"
            + "vec4 vw_getFragColor() { return texture2D(sTexture, vTextureCoord); }\n"
            + "vec4 vw_getFragColor2() { return texture2D(sTexture2, vTextureCoord); }\n"
            + "vec4 vw_getFragColorForCoords(vec2 coords) { return texture2D(sTexture, coords); }\n"
            + "vec4 vw_getFragColorForCoords2(vec2 coords) { return texture2D(sTexture2, coords); }\n"
            + "vec2 vw_getTexCoord() { return vTextureCoord; }\n";

    /**
     * Vertex shader defines
     */
    protected String vertexShaderDefines = "varying highp vec2 vTextureCoord;\n"
            + "void vw_unwarp(vec2 angle) { vTextureCoord = angle.xy; }\n"
            + "vec4 vw_getGlPosition() { return aPosition; }\n";

    /**
     * Surface aspect ratio
     */
    protected float aspectRatio = 16.0f / 9.0f;

    /**
     * Set to true when using BGRA mode or to false when RGBA is used by the current device
     */
    protected boolean bgraMode = false;

    /**
     * Used for GPU filter transition effects
     */
    protected float progress = 0.5f;

    /**
     * True selects the FrameTexture inputs and the external target; false selects the 2D texture
     * uploaded from the bitmap.
     */
    protected boolean doOES;

    /**
     * Holds a surface, its surface texture and the texture ID it feeds
     */
    class FrameTexture {
        /**
         * The Surface is built on the SurfaceTexture, and the SurfaceTexture on textureId, so the
         * three values belong together and release clears them together.
         */
        private Surface surface = null;
        private SurfaceTexture surfaceTexture = null;
        private int textureId = -1;
        /**
         * frameAvailable is set by onFrameAvailable and cleared by waitForFrame; updatePending is
         * set by waitForFrame and cleared by onDrawFrame once updateTexImage has latched the
         * image.
         */
        boolean frameAvailable = false;
        boolean updatePending = false;

        public void setSurface(Surface mSurface) {
            this.surface = mSurface;
        }

        public Surface getSurface() {
            return surface;
        }

        public void setSurfaceTexture(SurfaceTexture mSurfaceTexture) {
            this.surfaceTexture = mSurfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        public void setTextureId(int id) {
            this.textureId = id;
        }

        public int getTextureId() {
            return textureId;
        }

        public void setFrameAvailable(boolean newFrame) {
            frameAvailable = newFrame;
        }

        public boolean isFrameAvailable() {
            return frameAvailable;
        }

        public void setUpdatePending(boolean newTexture) {
            updatePending = newTexture;
        }

        public boolean isUpdatePending() {
            return updatePending;
        }

        /**
         * Releases the Surface before the SurfaceTexture it wraps and swallows failures so both
         * get released; it does not delete the GL texture, which is why initSurfaceTexture and
         * release delete the texture first. A second call does nothing because the fields are
         * nulled.
         */
        public void release() {
            if (surface != null) {
                try {
                    surface.release();
                } catch (Exception ignored) {
                }
                surface = null;
            }
            if (surfaceTexture != null) {
                try {
                    surfaceTexture.release();
                } catch (Exception ignored) {
                }
                surfaceTexture = null;
            }
            textureId = -1;
        }
    }

	/**
	 * Frame textures, one per input surface
	 */
    protected FrameTexture frameTextures[] = null;
    /**
     * Index of the current texture, either 0 or 1
     */
    protected int currentTexture = 0;
	/**
	 * Playback position manager
	 */
    protected PlaybackPositionManager positionManager = null;
	/**
	 * Waypoint manager for waypoint tracking
	 */
    protected WayPointManager wayPointManager = null;

    protected boolean enabled = true;
    protected float viewScale = 0;
    /**
     * Set to true by setBitmap for bitmaps whose height or width exceeds 1504 and cleared only
     * through setScaleBitmap.
     */
    protected boolean scaleBitmap = false;

    protected boolean needsUpdate = false, needsViewUpdate = false;

    protected boolean reuseLastTexture = false;

    protected GeometryUtils.InitialOrientation initialOrientation = GeometryUtils.InitialOrientation.UP;

    protected float offset = 0.0f;

    protected ExternalTextureRenderer modelRenderer = null;

    protected boolean needsResizing = false;

    ///////////////////////////////////////////////////////////////
    // Constructor
    //

    /**
     * Initialize this renderer
     */
    public OffscreenPlanarRenderer(boolean doOES, boolean isBGRAMode,
                                   boolean blindSpot) {
        // Only stores flags and makes no GL calls, so the renderer can be built off the GL thread;
        // all GL resources are created in onSurfaceCreated and initSurfaceTexture.
        super();
        this.doOES = doOES;

        bgraMode = isBGRAMode;
        Log.d(TAG, "Initialized width doOES:" + doOES + " and isBGRAMode:"
                + isBGRAMode);
    }

    ///////////////////////////////////////////////////////////////
    // Public methods
    //

    public float getViewScale() {
        return 0.0f;
    }

    public void setAlpha(float ratio) {
    }

    /**
     * Toggles between 0 and 1; onDrawFrame binds frameTextures[currentTexture] to unit 0 and, for
     * blend-over filters, the other index to unit 1.
     */
    public void switchTexture() {
        if (currentTexture == 0)
            currentTexture = 1;
        else
            currentTexture = 0;
    }

    public int getTextureIndex() {
        return currentTexture;
    }

    /**
     * Sent to the "progress" uniform on every draw while it is zero or more; a negative value
     * skips the upload.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Calls into GL and gpuFilters, so it must run on the GL thread after onSurfaceCreated;
     * passing the current type returns without work.
     */
    public void setFilterType(GPUFilters.FilterType filterType) {

        if (this.filterType != filterType) {
            this.filterType = filterType;

            // The new program has its own locations, so the next onDrawFrame has to look up every
            // handle again.
            programChanged = true;

            if (program != 0) {
                GLES20.glDeleteProgram(program);
                checkGlError("glDeleteProgram");
            }

            // Blend-over programs sample sTexture2 through the second set of helper functions, so
            // those defines must be installed before createProgram compiles the shader.
            if (this.filterType.getTransitionType() == GPUFilters.TransitionType.BLEND_OVER) {
                gpuFilters.setFragmentShaderDefines(blendFragmentShaderDefines);
            }

            program = gpuFilters.createProgram(this.filterType);
            // A failed build is only logged; onDrawFrame then uses program 0 and its GL errors are
            // caught by checkGlError.
            if (program == 0) {
                Log.e(TAG, "Error creating program!");
            }
        }
    }

    public ExternalTextureRenderer getExternalTextureRenderer() {
        return modelRenderer;
    }

    public GPUFilters.FilterType getFilterType() {
        return filterType;
    }

    public BlindSpotRenderer getBlindSpotRenderer() {
        return null;
    }

    public void setParameters(Hashtable<String, Object> filterParams) {
    }

	/**
	 * Bitmap for this renderer; large bitmaps are marked for scaling
	 *
	 * @param texture
	 * Texture to be set
	 */
    public void setBitmap(Bitmap texture) {
        // Uploading needs the GL thread, so this only records the bitmap; onDrawFrame uploads it
        // through loadBitmapTexture.
        bitmap = texture;
        bitmapChanged = true;

        // For example, a 2000x1000 bitmap sets scaleBitmap, and a 1504x1504 bitmap leaves it
        // unchanged.
        if (bitmap.getHeight() > 1504 || bitmap.getWidth() > 1504)
            scaleBitmap = true;
    }

    public GeometryUtils.InitialOrientation getInitialOrientation() {
        return initialOrientation;
    }

	/**
	 * @param scaleBitmap
	 * Set to true to mark the bitmap for scaling
	 */
    public void setScaleBitmap(boolean scaleBitmap) {
        this.scaleBitmap = scaleBitmap;
    }

    public void setNeedsResizing(boolean needsResizing) {
        this.needsResizing = needsResizing;
    }
	/**
	 * Sets the new PlaybackPositionManager
	 *
	 * @param positionManager
	 * The PlaybackPositionManager to use
	 */
    public void setPlaybackPositionManager(PlaybackPositionManager positionManager) {
        this.positionManager = positionManager;
    }

	/**
	 * Sets the new WayPointManager
	 *
	 * @param manager
	 * The WayPointManager to use
	 */
    public void setWayPointManager(WayPointManager manager) {
        this.wayPointManager = manager;
    }

	/**
	 * Set the view scale to be used
	 *
	 * @param viewScale
	 * The new view scale to use
	 */
    public void setViewScale(float viewScale) {
        this.viewScale = viewScale;
    }

	/**
	 * Sets the video size
	 */
    public void setSize(int width, int height) {
        // Passed to gpuFilters.setVideoSize when onDrawFrame next refreshes the handles; both
        // values must be non-negative by then or that draw throws.
        videoWidth = width;
        videoHeight = height;
    }

    ///////////////////////////////////////////////////////////////
    // OpenGL methods
    //

    /**
     * Init vertex buffers and the shader program
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        Log.d(TAG, "onSurfaceCreated()");

        // glVertexAttribPointer reads client memory directly, so the buffer must be direct and in
        // native byte order; 8 floats at 4 bytes each give 32 bytes.
        vertexBuffer = ByteBuffer
                .allocateDirect(vertices.length
                        * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound before GL reads from the start.
        vertexBuffer.put(vertices).position(0);

        textureBuffer = ByteBuffer
                .allocateDirect(textureCoords.length
                        * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(textureCoords).position(0);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        checkGlError("glClearColor");

        // Only one flat quad is drawn, so depth testing has no effect beyond its cost.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        checkGlError("glDisable");

        // Kept across surface recreation, so a new GL context reuses the same GPUFilters instance
        // with fresh defines and a fresh program.
        if (gpuFilters == null)
            gpuFilters = new GPUFilters(null, null, doOES);

        gpuFilters.setBGRAMode(bgraMode);
        gpuFilters.setFragmentShaderDefines(fragmentShaderDefines);
        gpuFilters.setVertexShaderDefines(vertexShaderDefines);
        // Starts from the unfiltered program; filters are applied afterwards through
        // setFilterType.
        program = gpuFilters.createProgram(GPUFilters.FilterType.NONE);
        if (program == 0) {
            Log.e(TAG, "Error creating program!");
        }
    }

    /**
     * Handles changes to the viewport
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        Log.d(TAG, "onSurfaceChanged()");

        surfaceWidth = width;
        surfaceHeight = height;

        // Guards the division; with a height of 0 the previous aspect ratio is kept.
        if (height != 0) {
            aspectRatio = (float) width / (float) height;
            Log.e(TAG, "width:" + width + " height:" + height + " ratio:" + aspectRatio);
        }

        GLES20.glViewport(0, 0, width, height);
        checkGlError("glViewPort");

        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        // Forces onDrawFrame to look up the handles once the surface size is known.
        programChanged = true;
    }

    /**
     * Latches the newest image of one input on the GL thread; a negative or out-of-range index is
     * ignored, and updatePending is left as it is.
     */
    public void updateTexImage(int textureIndex) {
        if (textureIndex >= 0) {
            if (frameTextures != null && frameTextures.length > textureIndex)
                frameTextures[textureIndex].getSurfaceTexture().updateTexImage();
        }
    }

    /**
     * Renders the current texture to a full-screen quad.
     */
    @Override
    public void onDrawFrame(GL10 gl) {

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);
        checkGlError("glClear");

        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        // Latches each image that waitForFrame marked as pending before any texture is bound, so
        // the draw samples the newest frame of every input.
        if (doOES) {
            if (frameTextures != null)
                for (FrameTexture q : frameTextures) {
                    if (q.isUpdatePending() && q.getSurfaceTexture() != null) {
                        q.getSurfaceTexture().updateTexImage();
                        q.setUpdatePending(false);
                    }
                }

        }

        if (programChanged) {
            programChanged = false;

            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            checkGlError("glGetAttribLocation aPosition");

            textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
            checkGlError("glGetUniformLocation sTexture");

            // sTexture2 exists only in programs built with the blend defines.
            if (filterType.getTransitionType() == GPUFilters.TransitionType.BLEND_OVER) {
                texture2Handle = GLES20.glGetUniformLocation(program, "sTexture2");
                checkGlError("glGetUniformLocation sTexture2");
            }

            textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            checkGlError("glGetAttribLocation atextureCoord");

            // Only transition programs declare "progress"; the location -1 makes GL ignore the
            // later glUniform1f call.
            if (filterType.getTransitionType() != GPUFilters.TransitionType.NONE) {
                progressHandle = GLES20.glGetUniformLocation(program, "progress");
                checkGlError("glGetUniformLocation progress");
            } else {
                progressHandle = -1;
            }

            if (videoWidth < 0 || videoHeight < 0)
                throw new RuntimeException("Video width or height not set!");
            else
                gpuFilters.setVideoSize(videoWidth, videoHeight);
        }

        // Uploading at draw time keeps the GL calls on the GL thread; in OES mode the bitmap is
        // never uploaded.
        if (!doOES && bitmapChanged) {
            bitmapChanged = false;

            loadBitmapTexture(bitmap);
        }

        // The buffers are shared across frames, so each pointer setup starts again from the first
        // float.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT,
                false, 0, vertexBuffer);
        checkGlError("glVertexAttribPointer Cube");

        GLES20.glEnableVertexAttribArray(positionHandle);
        checkGlError("glEnableVertexAttribArray Cube");

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT,
                false, 0, textureBuffer);
        checkGlError("glVertexAttribPointer Texture");

        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        checkGlError("glEnableVertexAttribArray Texture");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");

        // In OES mode, a positive textureId set from outside wins over the frame textures;
        // otherwise the current input is bound to unit 0.
        if (doOES) {
            // Unbinds first, so nothing left over from an earlier draw remains bound on the
            // external target.
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);

            if (textureId > 0) {
                GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
            } else {
                GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES,
                        frameTextures[currentTexture].getTextureId());
            }
            checkGlError("glBindTexture");

            // With at least two inputs, the input that is not current goes to unit 1, e.g. with
            // currentTexture 0, unit 0 holds input 0 and unit 1 holds input 1.
            if (filterType.getTransitionType() == GPUFilters.TransitionType.BLEND_OVER && frameTextures.length > 1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(
                        GL_TEXTURE_EXTERNAL_OES,
                        frameTextures[currentTexture == 0 ? 1 : 0].getTextureId());
                checkGlError("glBindTexture");

                GLES20.glUniform1i(texture2Handle, 1);
                checkGlError("glUniform1i");
            }
        } else {
            // In 2D mode, textureId comes from loadBitmapTexture or setTextureId; with none set,
            // the first frame texture's ID is bound instead.
            if (textureId >= 0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            else
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[0].getTextureId());

            checkGlError("glBindTexture");
        }

        if (progress >= 0) {
            GLES20.glUniform1f(progressHandle, progress);
            checkGlError("glUniform1f");
        }

        // Points the sTexture sampler at unit 0, where the main texture was bound above.
        GLES20.glUniform1i(textureHandle, 0);
        checkGlError("glUniform1i");

        // Four vertices in a strip form two triangles that cover the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionHandle);
        checkGlError("glDisableVertexAttribArray Cube");

        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        checkGlError("glDisableVertexAttribArray Texture");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("glBindTexture");

        // Blocks until the GPU has finished the draw, so the frame is complete when this method
        // returns.
        GLES20.glFinish();
    }

    /**
     * Set the texture ID to render
     *
     * @param newTextureID
     * New texture ID to use
     */
    public void setTextureId(int newTextureID) {
        // Marks the ID as owned by the caller, so release and initSurfaceTexture will not delete
        // it.
        textureId = newTextureID;
        textureIdSet = true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        // SurfaceTexture may call this on any thread; the lock orders it against the flag clear in
        // waitForFrame.
        synchronized (this) {
            if (frameTextures != null && frameTextures.length > 0) {
                for (FrameTexture q : frameTextures) {
                    // Matches by identity to find which input produced the frame.
                    if (surfaceTexture == q.getSurfaceTexture()) {
                        // The previous frame of this input was not yet taken by waitForFrame; the
                        // flag simply stays set.
                        if (q.isFrameAvailable())
                            Log.e(TAG, "mFrameAvailable already set!? Frame could be dropped...");
                        q.setFrameAvailable(true);
                        return;
                    }
                }

                Log.e(TAG, "onFrameAvailable() received for unknown SurfaceTexture!? : "
                        + surfaceTexture);
            } else
                Log.e(TAG, "No texture manager available!?");
        }
    }

    public void setBlindSpotRenderer(BlindSpotRenderer blindSpotRenderer) {
    }

    /**
     * Returns the Surface a producer should draw into, or null when no inputs exist or the index
     * is past the end.
     */
    public Surface getSurface(int index) {
        if (frameTextures != null && frameTextures.length > index)
            return frameTextures[index].getSurface();

        return null;
    }

    /**
     * Must run on the GL thread because it creates textures; each call discards the previous
     * inputs and resets currentTexture to 0.
     */
    public void initSurfaceTexture(int numSurfaces, int newWidth, int newHeight) {
        Log.i(TAG, "initSurfaceTexture numTextures:"
                + numSurfaces + " width:" + newWidth + " height:" + newHeight);

        // Zero or a negative count still creates one input.
        if (numSurfaces <= 0)
            numSurfaces = 1;

        if (frameTextures != null) {
            for (FrameTexture q : frameTextures) {
                // Textures are deleted only while no caller-owned ID has been set; the surfaces
                // are released either way.
                if (!textureIdSet && q.getTextureId() >= 0) {
                    GLES20.glDeleteTextures(1, new int[]{q.getTextureId()}, 0);
                    checkGlError("glDeleteTextures");
                }
                q.release();
            }
            frameTextures = null;
        }

        frameTextures = new FrameTexture[numSurfaces];
        currentTexture = 0;

        FrameTexture myFrame;
        int textureIDs[] = new int[numSurfaces];
        for (int ci = 0; ci < numSurfaces; ci++) {

            myFrame = new FrameTexture();
            /*
             * Now generate the texture ID and link it to the surfaceTexture
             */
            GLES20.glGenTextures(1, textureIDs, ci);
            checkGlError("glGenTextures");

            myFrame.setTextureId(textureIDs[ci]);

            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, myFrame.getTextureId());
            checkGlError("glBindTexture sourceTextureID");

            // External textures cannot use mipmaps, so the minifying filter must be a non-mipmap
            // mode; here it is nearest, and the magnifying filter is linear.
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameteri mTextureID");

            /*
             * Create the surfaceTexture that will feed this textureID
             */
            myFrame.setSurfaceTexture(new SurfaceTexture(myFrame.getTextureId()));
            // Sets the size of the images the producer gets through the Surface.
            myFrame.getSurfaceTexture().setDefaultBufferSize(newWidth, newHeight);
            // Routes every new frame of this input to onFrameAvailable.
            myFrame.getSurfaceTexture().setOnFrameAvailableListener(this);

            /*
             * Create the surface
             */
            myFrame.setSurface(new Surface(myFrame.getSurfaceTexture()));

            frameTextures[ci] = myFrame;
        }
    }

    /**
     * Set a new bitmap texture
     *
     * @param texture
     * Texture to be set.
     */
    protected void loadBitmapTexture(Bitmap texture) {
        // Replace the previous texture, if any
        int textures[] = new int[1];

        // Frees the texture of the previous bitmap or ID, so repeated setBitmap calls do not leak
        // textures.
        if (textureId >= 0) {
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            checkGlError("glDeleteTextures");
        }

        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");

        // Gen texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        checkGlError("glBindTexture");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Uploads the bitmap as mip level 0, with format and type taken from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
        checkGlError("GLUtils.textImage2D");

        // Stored last, so onDrawFrame binds the new texture from this draw on.
        textureId = textures[0];
    }

    /**
     * Must run on the GL thread; it deletes GL objects and then releases the surfaces.
     */
    public void release() {
        vertexBuffer = textureBuffer = null;

        // Frame textures are deleted before FrameTexture.release sets their IDs to -1.
        if (!textureIdSet && frameTextures != null) {
            for (FrameTexture q : frameTextures) {
                if (q.getTextureId() >= 0) {
                    GLES20.glDeleteTextures(1, new int[]{q.getTextureId()},
                            0);
                    checkGlError("glDeleteTextures");
                }
            }
        }

        if (program > 0) {
            GLES20.glDeleteProgram(program);
            checkGlError("glDeleteProgram");
            program = 0;
        }

        // The bitmap texture exists only in 2D mode and is kept when the caller owns the ID.
        if (!doOES && !textureIdSet && textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            checkGlError("glDeleteTextures");
            textureId = -1;
        }

        if (frameTextures != null && frameTextures.length > 0) {
            for (FrameTexture q : frameTextures) {
                q.release();
            }
            frameTextures = null;
        }

        positionManager = null;
    }

    ///////////////////////////////////////////////////////////////
    // Protected methods
    //

    /**
     * Throws if a glError is pending
     *
     * @param op
     * Name of the operation that was checked
     */
    protected static void checkGlError(String op) {
        // The throw leaves at the first pending error, so only that one is reported and any later
        // error codes stay queued.
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Makes any waitForFrame loop return on its next poll; the flag is never cleared, so later
     * waits that find no frame return at once.
     */
    public void terminate() {
        Log.d(TAG, "Terminating renderer!");
        terminated = true;
    }

    /**
     * Blocks the calling thread by polling until input cameraNr has a frame, then marks it for
     * latching by the next onDrawFrame.
     */
    public void waitForFrame(int cameraNr) {
        boolean gcRequested = false;
        int ci = 0;

        // When no frame is ready, one short sleep comes first and ci becomes 1, so the first log
        // does not fire on entry.
        if (!frameTextures[cameraNr].isFrameAvailable()) {
            ci = 1;
            try {
                Thread.sleep(1); // Just wait 1ms for the next frame
            } catch (Exception e) {
            }
        }

        while (!frameTextures[cameraNr].isFrameAvailable()) {
            // ci grows by one per 5 ms sleep, so this logs about once a second: ci 200 gives
            // 200*5/1000 = 1, and ci 400 gives 2 (integer division, then a float).
            if (ci % 200 == 0) {
                Log.i(TAG, "Waiting for " + ((float) (ci * 5 / 1000))
                        + " Seconds.");

                // Memory is logged and a garbage collection requested at most once per call, and
                // only when 30 seconds have passed since the last report.
                if (!gcRequested && (lastMemoryLog + 30 * 1000) < System.currentTimeMillis()) {
                    lastMemoryLog = System.currentTimeMillis();
                    Log.d(TAG,
                            "Free memory:"
                                    + Runtime.getRuntime().freeMemory()
                                    + " max available memory:"
                                    + Runtime.getRuntime().maxMemory()
                                    + " total memory:"
                                    + Runtime.getRuntime().totalMemory());

                    gcRequested = true;
                    Runtime.getRuntime().gc();
                }
            }

            // Returns without taking the frame, so the flags stay unchanged.
            if (this.terminated)
                return;

            ci++;

            try {
                Thread.sleep(5); // Just wait 5ms for the next frame
            } catch (Exception e) {
            }
        }

        // Clears the flag and raises the update request together under the lock, so
        // onFrameAvailable cannot set the flag between the two steps.
        synchronized (this) {
            frameTextures[cameraNr].setFrameAvailable(false);
            frameTextures[cameraNr].setUpdatePending(true);
        }
    }
}
