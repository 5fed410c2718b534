package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.vrtoolkit.cardboard.Eye;
import com.syvolin.library360.liveStreaming.StreamerService;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.projection.Projection;
import com.syvolin.library360.projection.ProjectionFactory;
import com.syvolin.library360.renderer.SourceRenderer;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the on-screen model renderers (sphere, planar and cylinder). It owns the source texture
 * (an external OES texture fed by the media player through a SurfaceTexture, or a 2D texture for
 * images), the filter program built by GPUFilters from the projection's shader pieces, the sync
 * with the player (position, progress bars, watch-me recording), the autopilot state, the blind
 * spot and HUD renderers, filter thumbnails and screenshots. Subclasses build the mesh and draw it.
 */
public abstract class ModelRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = ModelRenderer.class.getSimpleName();

    /** Messages sent to the thumbnail handler when the filter thumbnails are done or failed. */
    private static final int MSG_THUMBNAILS_DONE = 10004;
    private static final int MSG_THUMBNAILS_FAILED = 10005;
    /** The progress refresh message of the player's progress bars. */
    private static final int MSG_SHOW_PROGRESS = 2;

    /** Default spacing of the autopilot targets. */
    private static final int DEFAULT_COORDINATE_INTERVAL_MS = 2000;

    /** Projection type ("radial", "equirectangular", "planar", ...) of the last renderer made. */
    private static String rendererType = null;

    ///////////////////////////////////////////////////////////////
    // Source and state
    //
    protected Context context;
    protected PanoramaController playerHolder;
    protected Projection projectionSettings;
    protected String sourceUrl;
    protected boolean released = false;

    ///////////////////////////////////////////////////////////////
    // Mesh
    //
    protected int indexCount;
    protected int vertexCount;
    protected float[] vertexArray;
    protected short[] indexArray;
    protected FloatBuffer vertexBuffer;
    protected ShortBuffer indexBuffer;
    protected final int[] vertexBufferIds = new int[1];
    protected final int[] indexBufferIds = new int[1];

    ///////////////////////////////////////////////////////////////
    // Matrices
    //
    protected float[] mvpMatrix = new float[16];
    protected float[] stMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];
    protected float[] modelMatrix = new float[16];
    protected float viewScale = 1.0f;
    protected float aspectRatio = 1.0f;

    ///////////////////////////////////////////////////////////////
    // Program
    //
    protected GPUFilters gpuFilters = null;
    protected GPUFilters.FilterType filterType = GPUFilters.FilterType.NONE;
    protected boolean needsShaderSetup = true;
    protected int shaderProgram = 0;
    protected int positionLocation = -1;
    protected int texCoordLocation = -1;
    protected int mvpMatrixLocation = -1;
    protected int stMatrixLocation = -1;
    protected int textureUniformLocation = -1;
    protected int offsetUniformLocation = -1;
    /** When set and the program has a u_offset uniform, the autopilot point is passed to it. */
    protected boolean textureOffsetEnabled = false;

    ///////////////////////////////////////////////////////////////
    // Source texture
    //
    /** True for video (external OES texture), false for an image in a 2D texture. */
    protected boolean externalTexture;
    protected int externalTextureId = 0;
    protected SurfaceTexture surfaceTexture = null;
    protected Surface surface = null;
    /** Frames signalled but not latched yet. */
    protected int pendingFrames = 0;
    /** Frames signalled by the SurfaceTexture so far. */
    protected int availableFrames = 0;
    /** Frames latched with updateTexImage so far. */
    protected int consumedFrames = 0;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int surfaceWidth = 0;
    protected int surfaceHeight = 0;
    protected boolean clearColorWhite = false;
    protected boolean tinyPlanet = false;

    ///////////////////////////////////////////////////////////////
    // Content geometry
    //
    protected boolean radialMode;
    protected boolean sideBySide = false;
    protected boolean flippedY = false;
    protected GeometryUtils.InitialOrientation initialOrientation = GeometryUtils.InitialOrientation.UP;
    /** Maps autopilot points to view angles: pan = x * 360 + rotationOffset, tilt = y * tiltScale + panOffset. */
    protected float rotationOffset = 0.0f;
    protected float tiltScale = -180.0f;
    protected float panOffset = 90.0f;

    ///////////////////////////////////////////////////////////////
    // Player sync
    //
    protected int currentTimeMs = 0;
    protected boolean playing = false;
    protected ArrayList<Handler> progressHandlers = null;
    private int lastProgressTimeMs = -1;
    private FlyMediaPlayer lastMediaPlayer = null;
    protected LibraryCommonUtils.VolumeMix volumeMix = null;
    protected ArrayList<PlaybackTimeEntry> timeEntries = null;

    ///////////////////////////////////////////////////////////////
    // Waypoints and watch-me
    //
    protected WayPointManager wayPointManager = new WayPointManager();
    protected PlaybackPositionManager playbackPositionManager = new PlaybackPositionManager();
    protected boolean addWayPointRequested = false;
    protected boolean removeWayPointRequested = false;
    protected boolean previewMode = false;
    protected boolean watchMeMode = false;
    protected boolean recording = false;
    protected boolean recordEnabled = true;
    protected boolean playbackEnabled = false;
    protected boolean segmentHold = false;
    protected int playbackSegment = 0;
    protected int lastRecordedMs = -1;
    /** Set for images in preview: waypoint times then advance with the wall clock. */
    protected boolean autoRotating = false;
    protected long autoRotateStart = 0;
    /** Divisor of the elapsed time; 33 makes the waypoint clock run in real time. */
    protected float autoRotateDuration = 33.0f;

    ///////////////////////////////////////////////////////////////
    // Autopilot
    //
    protected boolean autoPilotEnabled = false;
    protected boolean autoPilotRunning = false;
    protected boolean cardboardMode = false;
    protected boolean pointEnabled = false;
    protected PointF currentPoint = null;
    /** Coordinates come from the worker thread in sorted key windows. */
    protected boolean precomputedPath = false;
    /** Coordinates were loaded from the clip's coordinates file and are looked up in real time. */
    protected boolean trackingPath = false;
    protected boolean resetPending = false;
    protected OffscreenRenderThread autoPilotThread = null;
    protected Map<Integer, ArrayList<PointF>> coordinates = null;
    protected List<Integer> sortedCoordinateKeys = new ArrayList<>();
    protected int coordinateIntervalMillis = DEFAULT_COORDINATE_INTERVAL_MS;
    protected float timeScale = 1.0f;
    protected int windowStart = 0;
    protected int windowEnd = 0;
    protected int lastTriggerTime = 0;

    ///////////////////////////////////////////////////////////////
    // Helpers drawn with the model
    //
    protected BlindSpotRenderer blindSpotRenderer = null;
    protected ExternalTextureRenderer overlayRenderer = null;

    ///////////////////////////////////////////////////////////////
    // Live stream
    //
    private static final String MIME_STREAM_VIDEO = "video/avc";
    private static final int STREAM_FRAME_RATE = 30;
    private static final int STREAM_I_FRAME_INTERVAL_S = 2;
    private static final int STREAM_GRID_COLUMNS = 64;
    private MediaCodec streamEncoder = null;
    private Surface streamInputSurface = null;
    private EGLSurface streamSurface = null;
    private int streamProgram = 0;
    private int streamWidth;
    private int streamHeight;
    private FloatBuffer streamVertices;
    private ShortBuffer streamIndices;
    private int streamIndexCount;
    private final float[] streamMatrix = new float[16];
    private final MediaCodec.BufferInfo streamBufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat streamFormat = null;
    private net.ossrs.yasea.SrsFlvMuxer streamClient = null;
    private int streamTrack = -1;
    private long streamStartNs;
    private int streamedFrame = -1;

    ///////////////////////////////////////////////////////////////
    // Screenshots and filter thumbnails
    //
    protected boolean screenshotRequested = false;
    protected Handler callbackHandler = null;
    protected Bitmap previewBitmap = null;
    protected Bitmap[] filterThumbnails = null;
    private GPUFilters.FilterType[] thumbnailFilters = null;
    private int thumbnailIndex = -1;
    private boolean thumbnailRestoreFilter = false;
    private GPUFilters.FilterType thumbnailPreviousFilter = GPUFilters.FilterType.NONE;
    private Handler thumbnailHandler = null;

    public ModelRenderer(Context context, PanoramaController playerHolder) {
        this.context = context;
        this.playerHolder = playerHolder;

        if (playerHolder.getRenderer() != null) {
            sourceUrl = playerHolder.getRenderer().getCurrentSourceUrl();
            videoWidth = playerHolder.getRenderer().getVideoWidth();
            videoHeight = playerHolder.getRenderer().getVideoHeight();
        }
        // Live views have no url but are video; only a file or resource that is not a video is an
        // image.
        externalTexture = sourceUrl == null || LibraryCommonUtils.isVideoUrl(sourceUrl);

        projectionSettings = ProjectionFactory.create(playerHolder.getProjectionParams(),
                (int) playerHolder.getScreenWidth(), (int) playerHolder.getScreenHeight());

        String type = (String) playerHolder.getProjectionParams().get("type");
        rendererType = type;
        radialMode = "radial".equals(type);
        initialOrientation = GeometryUtils.classifyOrientationMatrix(projectionSettings.getOrientationMatrix());
        String creatorTool = (String) playerHolder.getProjectionParams().get("CreatorTool");
        flippedY = creatorTool != null && creatorTool.toLowerCase().contains("360fly4k");
        updateSideBySide();
    }

    ///////////////////////////////////////////////////////////////
    // Static helpers
    //

    /**
     * Projection type of the renderer made last, or null before the first one.
     */
    public static String getRendererType() {
        return rendererType;
    }

    /**
     * Throws if a GL error is pending; the error is logged first.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    ///////////////////////////////////////////////////////////////
    // GL life cycle
    //

    /**
     * Creates the source texture and, for video, the SurfaceTexture and Surface handed to the
     * player; then the blind-spot renderer for radial content. Must run on the GL thread.
     */
    public void initSurface(GL10 unused, EGLConfig config) {
        released = false;

        if (externalTexture) {
            createExternalTexture();
        } else {
            loadImageTexture();
        }

        needsShaderSetup = true;

        if (blindSpotRenderer == null && radialMode && AppFlags.blindSpotEnabled
                && initialOrientation != GeometryUtils.InitialOrientation.FORWARD) {
            BlindSpotRenderer.Mode mode = PropertyUtils.getBlindSpotMode(sourceUrl);
            if (mode == null) {
                mode = BlindSpotRenderer.Mode.MIRROR;
            }
            blindSpotRenderer = new BlindSpotRenderer(mode, context, playerHolder, projectionSettings, sourceUrl,
                    videoWidth, videoHeight, externalTextureId, 0.0f, externalTexture, false, flippedY, false);
            String active = PropertyUtils.getProperty(sourceUrl, "blindspot_active");
            if (active != null) {
                blindSpotRenderer.setActive(Boolean.parseBoolean(active));
            }
        } else if (blindSpotRenderer != null) {
            blindSpotRenderer.setTextureId(externalTextureId);
        }
    }

    /**
     * Keeps the surface size and aspect. Must run on the GL thread.
     */
    public void onViewportChanged(GL10 unused, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (height > 0) {
            aspectRatio = (float) width / (float) height;
        }
    }

    /**
     * Draws a frame for the given Cardboard eye; renderers that do not use the eye draw their
     * normal frame.
     */
    public void drawWithHeadTransform(GL10 gl, Eye eye) {
        drawFrame(gl, eye);
    }

    public void drawFrame(GL10 gl, Eye eye) {
        drawFrame(gl);
    }

    /**
     * The per-frame work shared by the renderers: latches new video frames into the source
     * texture, syncs with the player, feeds the live stream and clears the current viewport.
     */
    public void drawFrame(GL10 unused) {
        if (released) return;

        latchFrames();
        updatePlaybackState(syncPlayerState());
        renderStreamerFrame();

        // glClear ignores the viewport, so the scissor keeps the clear to this eye's viewport.
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (clearColorWhite) {
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Latches every signalled frame; the texture transform of the newest one is kept, flipped
     * vertically.
     */
    private void latchFrames() {
        synchronized (this) {
            if (pendingFrames > 0 && surfaceTexture != null) {
                while (consumedFrames != availableFrames) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    pendingFrames--;
                    consumedFrames++;
                }
                android.opengl.Matrix.translateM(stMatrix, 0, 0, 1, 0);
                android.opengl.Matrix.scaleM(stMatrix, 0, 1, -1, 1);
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            pendingFrames++;
            availableFrames++;
        }
    }

    /**
     * Releases what the renderer holds: the player surface, the autopilot and streaming threads,
     * the helpers and the bitmaps. GL objects are deleted when called with a current context.
     */
    public void release() {
        released = true;

        if (autoPilotThread != null) {
            OffscreenRenderThread.stopThread(autoPilotThread);
            autoPilotThread = null;
        }
        releaseStreamer();
        if (blindSpotRenderer != null) {
            blindSpotRenderer.release();
            blindSpotRenderer = null;
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
            overlayRenderer = null;
        }

        if (hasCurrentContext()) {
            if (shaderProgram != 0) {
                GLES20.glDeleteProgram(shaderProgram);
            }
            GLES20.glDeleteBuffers(1, vertexBufferIds, 0);
            GLES20.glDeleteBuffers(1, indexBufferIds, 0);
            if (externalTextureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{externalTextureId}, 0);
            }
        }
        shaderProgram = 0;
        externalTextureId = 0;

        synchronized (this) {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }

        setFilterThumbnails(null);
        callbackHandler = null;
        thumbnailHandler = null;
        progressHandlers = null;
    }

    /**
     * True on a thread with a current EGL context (the GL thread), where GL objects can be freed.
     */
    private static boolean hasCurrentContext() {
        EGLContext current = EGL14.eglGetCurrentContext();
        return current != null && !current.equals(EGL14.EGL_NO_CONTEXT);
    }

    ///////////////////////////////////////////////////////////////
    // Source texture
    //

    private void createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        externalTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        synchronized (this) {
            if (surface != null) {
                surface.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            }
            pendingFrames = 0;
            availableFrames = 0;
            consumedFrames = 0;
            surfaceTexture = new SurfaceTexture(externalTextureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }

        // The player starts decoding into the new surface.
        if (playerHolder.getRenderer() != null) {
            playerHolder.getRenderer().setSurface(surface, surfaceTexture, 0);
        }
    }

    private void loadImageTexture() {
        Bitmap bitmap = sourceUrl != null ? BitmapUtils.loadBitmap(sourceUrl, true) : null;
        if (bitmap == null) {
            Log.e(TAG, "Could not load image: " + sourceUrl);
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        externalTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, externalTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        bitmap.recycle();
        updateSideBySide();

        // Images use the flip that video frames get after latching.
        android.opengl.Matrix.setIdentityM(stMatrix, 0);
        android.opengl.Matrix.translateM(stMatrix, 0, 0, 1, 0);
        android.opengl.Matrix.scaleM(stMatrix, 0, 1, -1, 1);
    }

    public int getSourceTextureId() {
        return externalTextureId;
    }

    ///////////////////////////////////////////////////////////////
    // Program
    //

    /**
     * Builds the program of the current filter from the projection's shader pieces and looks up
     * its attribute and uniform locations. Leaves the program in use.
     */
    protected void setupShaderProgram() {
        if (shaderProgram != 0) {
            GLES20.glDeleteProgram(shaderProgram);
            shaderProgram = 0;
        }
        if (gpuFilters == null) {
            gpuFilters = new GPUFilters(null, null, externalTexture);
        }
        gpuFilters.setVertexShaderDefines(projectionSettings.getVertexShader());
        gpuFilters.setFragmentShaderDefines(projectionSettings.getFragmentShader(externalTexture, false, false));
        shaderProgram = gpuFilters.createProgram(filterType);
        if (shaderProgram == 0) {
            Log.e(TAG, "Error creating program for filter " + filterType);
            return;
        }

        GLES20.glUseProgram(shaderProgram);
        checkGlError("glUseProgram");
        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        stMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "uSTMatrix");
        textureUniformLocation = GLES20.glGetUniformLocation(shaderProgram, "sTexture");
        offsetUniformLocation = GLES20.glGetUniformLocation(shaderProgram, "u_offset");
        checkGlError("glGetUniformLocation");
    }

    /**
     * The vertex shader of this renderer's projection, as built for a 2D texture.
     */
    protected String getVertexShaderSource() {
        return new GPUFilters(projectionSettings.getVertexShader(), null, false).getVertexShader();
    }

    /**
     * The fragment shader of this renderer's projection sampling a 2D texture, without a filter.
     */
    protected String getFragmentShaderSource() {
        return new GPUFilters(null, projectionSettings.getFragmentShader(false, false, false), false)
                .getFragmentShader(GPUFilters.FilterType.NONE);
    }

    /**
     * Compiles and links the two shaders; 0 on failure.
     */
    protected int createProgram(String vertexSource, String fragmentSource) {
        return GPUFilters.createProgram(vertexSource, fragmentSource);
    }

    public GPUFilters.FilterType getFilterType() {
        return filterType;
    }

    /**
     * The program is rebuilt with the new filter on the next frame.
     */
    public void setFilterType(GPUFilters.FilterType filterType) {
        if (filterType == null) {
            filterType = GPUFilters.FilterType.NONE;
        }
        if (this.filterType != filterType) {
            this.filterType = filterType;
            needsShaderSetup = true;
        }
    }

    /**
     * Marks the effect settings as changed: the program of the current filter is set up again on
     * the next frame.
     */
    public void setEffectsChanged(boolean changed) {
        if (changed) {
            needsShaderSetup = true;
        }
    }

    ///////////////////////////////////////////////////////////////
    // Player sync
    //

    /**
     * Reads the position, state and video size of the player. Returns the position in ms, or -1
     * without a usable player (images, a player being released).
     */
    protected int syncPlayerState() {
        FlyMediaPlayer mediaPlayer = playerHolder != null && playerHolder.getRenderer() != null
                ? playerHolder.getRenderer().getPlayer() : null;
        if (mediaPlayer == null) {
            playing = false;
            return -1;
        }

        int position;
        try {
            position = mediaPlayer.getCurrentPosition();
            playing = mediaPlayer.isPlaying();
            if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0
                    && (mediaPlayer.getVideoWidth() != videoWidth || mediaPlayer.getVideoHeight() != videoHeight)) {
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                updateSideBySide();
            }
        } catch (IllegalStateException e) {
            playing = false;
            return -1;
        }

        // A rebuilt player gets the volume mix again.
        if (mediaPlayer != lastMediaPlayer) {
            lastMediaPlayer = mediaPlayer;
            applyVolumeMix(mediaPlayer);
        }
        return position;
    }

    /**
     * Moves the renderer's clock to the player position and tells the progress bars when it
     * changed. While recording, the previous position becomes the last recorded one, so time
     * moving backwards stops recording until it passes that point again.
     */
    protected void updatePlaybackState(int positionMs) {
        autoPilotRunning = autoPilotEnabled && playing;
        if (positionMs < 0) {
            return;
        }

        if (recording && currentTimeMs > lastRecordedMs) {
            lastRecordedMs = currentTimeMs;
        }
        currentTimeMs = positionMs;

        if (positionMs != lastProgressTimeMs) {
            lastProgressTimeMs = positionMs;
            ArrayList<Handler> handlers = progressHandlers;
            if (handlers != null) {
                for (Handler handler : handlers) {
                    if (handler != null && !handler.hasMessages(MSG_SHOW_PROGRESS)) {
                        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    }
                }
            }
        }
    }

    private void applyVolumeMix(FlyMediaPlayer mediaPlayer) {
        if (volumeMix == null || mediaPlayer == null) {
            return;
        }
        try {
            if (volumeMix == LibraryCommonUtils.VolumeMix.FULL) {
                mediaPlayer.setVolume(0.0f, 0.0f);
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not apply the volume mix", e);
        }
    }

    /**
     * While the live stream runs, each new video frame is also drawn into the input surface of an
     * H.264 encoder, through this renderer's projection and filter onto a flat grid (360° content
     * as an equirectangular picture), and the encoded frames go to the RTMP client. The encoder
     * surface is made current with this renderer's context, and the view's surface is made current
     * again afterwards. The encoder stops with the stream.
     */
    protected void renderStreamerFrame() {
        if (!StreamerService.isStreaming() || released) {
            releaseStreamer();
            return;
        }
        if (!externalTexture || externalTextureId == 0 || streamedFrame == consumedFrames) {
            return;
        }
        streamedFrame = consumedFrames;
        if (streamEncoder == null && !startStreamer()) {
            return;
        }

        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (!EGL14.eglMakeCurrent(display, streamSurface, streamSurface, eglContext)) {
            Log.e(TAG, "Could not make the stream surface current: 0x" + Integer.toHexString(EGL14.eglGetError()));
            releaseStreamer();
            return;
        }
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        drawStreamFrame();
        EGLExt.eglPresentationTimeANDROID(display, streamSurface, System.nanoTime() - streamStartNs);
        EGL14.eglSwapBuffers(display, streamSurface);
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, eglContext);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        drainStreamEncoder();
    }

    private boolean startStreamer() {
        streamWidth = StreamerService.computeStreamWidth();
        streamHeight = StreamerService.getResolution();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_STREAM_VIDEO, streamWidth, streamHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, streamWidth * streamHeight * 3 * Math.max(1, StreamerService.getBitrate()));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, STREAM_FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, STREAM_I_FRAME_INTERVAL_S);
            streamEncoder = MediaCodec.createEncoderByType(MIME_STREAM_VIDEO);
            streamEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            streamInputSurface = streamEncoder.createInputSurface();
            streamEncoder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start the stream encoder " + streamWidth + "x" + streamHeight, e);
            releaseStreamer();
            return false;
        }

        // A window surface for the encoder input with a config like the view's.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
            Log.e(TAG, "No recordable EGL config for the stream");
            releaseStreamer();
            return false;
        }
        streamSurface = EGL14.eglCreateWindowSurface(display, configs[0], streamInputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (streamSurface == null || streamSurface.equals(EGL14.EGL_NO_SURFACE)) {
            Log.e(TAG, "Could not create the stream surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
            streamSurface = null;
            releaseStreamer();
            return false;
        }

        GPUFilters filters = new GPUFilters(projectionSettings.getVertexShader(),
                projectionSettings.getFragmentShader(true, false, false), true);
        streamProgram = filters.createProgram(filterType);
        if (streamProgram == 0) {
            releaseStreamer();
            return false;
        }
        filters.setVideoSize(videoWidth > 0 ? videoWidth : streamWidth, videoHeight > 0 ? videoHeight : streamHeight);
        buildStreamGrid();
        streamStartNs = System.nanoTime();
        Log.i(TAG, "Live stream encoder started at " + streamWidth + "x" + streamHeight);
        return true;
    }

    /**
     * A grid over the content's angles (or texture coordinates for planar content); positions
     * and coordinates are the same values, so an orthographic view of the grid is the flat picture.
     */
    private void buildStreamGrid() {
        boolean planar = "planar".equals(rendererType);
        float left = 0.0f;
        float right = planar ? 1.0f : (float) (2.0 * Math.PI);
        float bottom = planar ? 0.0f : (float) (-Math.PI / 2.0);
        float top = planar ? 1.0f : (float) (Math.PI / 2.0);
        int columns = STREAM_GRID_COLUMNS;
        int rows = STREAM_GRID_COLUMNS / 2;

        float[] vertices = new float[(columns + 1) * (rows + 1) * 5];
        int v = 0;
        for (int row = 0; row <= rows; row++) {
            float y = bottom + (top - bottom) * row / rows;
            for (int column = 0; column <= columns; column++) {
                float x = left + (right - left) * column / columns;
                vertices[v++] = x;
                vertices[v++] = y;
                vertices[v++] = 0.0f;
                vertices[v++] = x;
                vertices[v++] = y;
            }
        }
        // One triangle list: two triangles per cell.
        short[] indices = new short[columns * rows * 6];
        int i = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                short a = (short) (row * (columns + 1) + column);
                short b = (short) (a + 1);
                short c = (short) (a + columns + 1);
                short d = (short) (c + 1);
                indices[i++] = a;
                indices[i++] = b;
                indices[i++] = c;
                indices[i++] = b;
                indices[i++] = d;
                indices[i++] = c;
            }
        }
        streamVertices = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        streamVertices.put(vertices).position(0);
        streamIndices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        streamIndices.put(indices).position(0);
        streamIndexCount = indices.length;
        android.opengl.Matrix.orthoM(streamMatrix, 0, left, right, bottom, top, -1.0f, 1.0f);
    }

    private void drawStreamFrame() {
        GLES20.glViewport(0, 0, streamWidth, streamHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(streamProgram);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(streamProgram, "sTexture"), 0);
        projectionSettings.updateUniforms(streamProgram, streamProgram, aspectRatio, sideBySide ? 1 : 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(streamProgram, "uMVPMatrix"), 1, false, streamMatrix, 0);
        int stLocation = GLES20.glGetUniformLocation(streamProgram, "uSTMatrix");
        if (stLocation >= 0) {
            GLES20.glUniformMatrix4fv(stLocation, 1, false, stMatrix, 0);
        }
        int position = GLES20.glGetAttribLocation(streamProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(streamProgram, "aTextureCoord");
        streamVertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, streamVertices);
        GLES20.glEnableVertexAttribArray(position);
        streamVertices.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, streamVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        streamIndices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, streamIndexCount, GLES20.GL_UNSIGNED_SHORT, streamIndices);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Hands the encoded frames to the RTMP client, adding the video track to each new client.
     */
    private void drainStreamEncoder() {
        int index;
        while ((index = streamEncoder.dequeueOutputBuffer(streamBufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                streamFormat = streamEncoder.getOutputFormat();
                streamClient = null;
            } else if (index >= 0) {
                ByteBuffer data = streamEncoder.getOutputBuffer(index);
                net.ossrs.yasea.SrsFlvMuxer client = StreamerService.getRtmpClient();
                if (client != streamClient) {
                    streamClient = client;
                    streamTrack = client != null && streamFormat != null ? client.addTrack(streamFormat) : -1;
                }
                if (client != null && streamTrack >= 0 && data != null && streamBufferInfo.size > 0
                        && (streamBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(streamBufferInfo.offset);
                    data.limit(streamBufferInfo.offset + streamBufferInfo.size);
                    client.writeSampleData(streamTrack, data, streamBufferInfo);
                }
                streamEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void releaseStreamer() {
        boolean glThread = hasCurrentContext();
        if (streamSurface != null) {
            if (glThread) {
                EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), streamSurface);
            }
            streamSurface = null;
        }
        if (streamEncoder != null) {
            try {
                streamEncoder.stop();
            } catch (IllegalStateException ignored) {
            }
            streamEncoder.release();
            streamEncoder = null;
        }
        if (streamInputSurface != null) {
            streamInputSurface.release();
            streamInputSurface = null;
        }
        if (streamProgram != 0) {
            if (glThread) {
                GLES20.glDeleteProgram(streamProgram);
            }
            streamProgram = 0;
        }
        streamClient = null;
        streamTrack = -1;
        streamFormat = null;
    }

    public void setProgressHandlers(ArrayList<Handler> progressHandlers) {
        this.progressHandlers = progressHandlers;
    }

    public void setSeeking(boolean seeking) {
        // No positions are recorded while the user scrubs.
        segmentHold = seeking;
        if (seeking) {
            windowEnd = 0;
            lastTriggerTime = 0;
        }
    }

    public void setVolumeMix(LibraryCommonUtils.VolumeMix mix) {
        volumeMix = mix;
        lastMediaPlayer = null;
    }

    public ArrayList<PlaybackTimeEntry> getTimeEntries() {
        return timeEntries;
    }

    public void setTimeEntries(ArrayList<PlaybackTimeEntry> timeEntries) {
        this.timeEntries = timeEntries;
    }

    public PanoramaController getPanoInternalsRef() {
        return playerHolder;
    }

    ///////////////////////////////////////////////////////////////
    // Waypoints, watch-me and preview
    //

    public WayPointManager getWayPointManager() {
        return wayPointManager;
    }

    public void setWayPointManager(WayPointManager wayPointManager) {
        this.wayPointManager = wayPointManager;
    }

    public PlaybackPositionManager getPlaybackPositionManager() {
        return playbackPositionManager;
    }

    /**
     * Recorded positions handed in are played back, not recorded over.
     */
    public void setPlaybackPositionManager(PlaybackPositionManager playbackPositionManager) {
        this.playbackPositionManager = playbackPositionManager;
        playbackEnabled = playbackPositionManager != null;
        recordEnabled = !playbackEnabled;
    }

    /** A waypoint at the current time and view is added on the next frame. */
    public void addWayPoint() {
        addWayPointRequested = true;
    }

    /** The waypoint at the current time is removed on the next frame. */
    public void removeWayPoint() {
        removeWayPointRequested = true;
    }

    public void setEditMode(boolean editMode) {
        if (!editMode) {
            addWayPointRequested = false;
            removeWayPointRequested = false;
            recording = false;
        }
    }

    /**
     * In preview the recorded positions and waypoints are played back; an image then runs its
     * waypoints on the wall clock.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        playbackEnabled = previewMode;
        recordEnabled = !previewMode;
        autoRotating = previewMode && !externalTexture;
        if (autoRotating) {
            autoRotateStart = System.currentTimeMillis();
        }
    }

    public void setWatchMeMode(boolean watchMeMode) {
        this.watchMeMode = watchMeMode;
        if (!watchMeMode) {
            recording = false;
        }
    }

    public boolean isWatchMeMode() {
        return watchMeMode;
    }

    /**
     * Watch-me is active when it is on and positions have been recorded.
     */
    public boolean isWatchMeActive() {
        return watchMeMode && playbackPositionManager != null && playbackPositionManager.hasSegments();
    }

    /**
     * True while recorded positions drive the view.
     */
    public boolean isPlaybackActive() {
        return playbackEnabled && playbackPositionManager != null && playbackPositionManager.hasSegments();
    }

    public boolean isPreviewWatchMe() {
        return previewMode && watchMeMode;
    }

    /**
     * Called when a heart segment starts or ends. In watch-me, starting opens segment segmentCount
     * with the current view as its defaults and records into it; ending closes it at the given
     * times. A clip marked outside watch-me records no view path.
     */
    public void setHeartSegments(boolean editing, int segmentCount, List<Float> segmentTimes) {
        if (!watchMeMode) {
            return;
        }
        if (playbackPositionManager == null) {
            playbackPositionManager = new PlaybackPositionManager();
        }
        if (editing) {
            playbackSegment = segmentCount;
            playbackPositionManager.addEntry(playbackSegment, -1.0f, playerHolder.getVfov(), playerHolder.getPan(), playerHolder.getTilt());
            lastRecordedMs = -1;
            recording = true;
        } else {
            recording = false;
            playbackPositionManager.closeSegment(playbackSegment, segmentTimes);
        }
    }

    public void removeSegment(int segmentId) {
        if (playbackPositionManager != null) {
            playbackPositionManager.deleteSegment(segmentId);
        }
        if (segmentId == playbackSegment) {
            recording = false;
        }
    }

    public void clearSegments() {
        if (playbackPositionManager != null) {
            playbackPositionManager.clearSegments();
        }
        recording = false;
        playbackSegment = 0;
    }

    ///////////////////////////////////////////////////////////////
    // Autopilot
    //

    /**
     * Autopilot needs a video file it can read coordinates for.
     */
    public boolean isAutopilotAvailable() {
        return externalTexture && sourceUrl != null && !"planar".equals(rendererType);
    }

    /**
     * Turning autopilot on loads the clip's coordinates file, or starts a worker that computes
     * the coordinates; turning it off stops the worker and the running animation.
     */
    public void setAutopilotEnabled(boolean enabled) {
        autoPilotEnabled = enabled;
        pointEnabled = enabled;
        if (enabled) {
            resetPending = true;
            lastTriggerTime = 0;
            windowStart = 0;
            windowEnd = 0;
            if (coordinates == null && autoPilotThread == null && isAutopilotAvailable()) {
                loadCoordinates();
            }
        } else {
            autoPilotRunning = false;
            if (autoPilotThread != null) {
                OffscreenRenderThread.stopThread(autoPilotThread);
                autoPilotThread = null;
                precomputedPath = false;
            }
            playerHolder.clearAnimations();
        }
    }

    private void loadCoordinates() {
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        if (store.loadCoordinates(context, sourceUrl) && store.getCoordinates() != null && !store.getCoordinates().isEmpty()) {
            coordinates = store.getCoordinates();
            rebuildSortedKeys();
            timeScale = 1.0f;
            if (store.isFrameIndexed()) {
                // Keys are frame numbers: scale ms to frames with the clip's frame rate.
                FlyMediaPlayer mediaPlayer = playerHolder.getRenderer() != null ? playerHolder.getRenderer().getPlayer() : null;
                int durationMs = 0;
                try {
                    durationMs = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
                } catch (IllegalStateException e) {
                    durationMs = 0;
                }
                if (durationMs > 0) {
                    timeScale = coordinates.size() / (float) durationMs;
                }
            }
            trackingPath = true;
            precomputedPath = false;
            Log.d(TAG, "Loaded " + coordinates.size() + " autopilot coordinates, timeScale:" + timeScale);
        } else {
            trackingPath = false;
            precomputedPath = true;
            autoPilotThread = new OffscreenRenderThread(context, OffscreenRenderThread.Mode.ADVANCED);
            autoPilotThread.setAdvancedMode(OffscreenRenderThread.AdvancedMode.AUTOPILOT);
            autoPilotThread.setPlanarMode(false);
            autoPilotThread.setVideoUrl(sourceUrl);
            autoPilotThread.start();
            Log.d(TAG, "Computing autopilot coordinates for " + sourceUrl);
        }
    }

    /**
     * Sorts the coordinate keys for the window lookups.
     */
    protected void rebuildSortedKeys() {
        sortedCoordinateKeys = new ArrayList<>();
        if (coordinates != null) {
            sortedCoordinateKeys.addAll(coordinates.keySet());
            Collections.sort(sortedCoordinateKeys);
        }
    }

    /**
     * Higher speeds pick autopilot targets more often.
     */
    public void setAutopilotSpeed(int speed) {
        if (speed < 1) {
            speed = 1;
        }
        coordinateIntervalMillis = Math.max(100, DEFAULT_COORDINATE_INTERVAL_MS / speed);
        windowEnd = 0;
    }

    public void setCoordinateIntervalSeconds(int seconds) {
        coordinateIntervalMillis = Math.max(1, seconds) * 1000;
        windowEnd = 0;
        lastTriggerTime = 0;
    }

    public void setCardboardMode(boolean cardboardMode) {
        this.cardboardMode = cardboardMode;
    }

    /**
     * A touch on the view stops the running autopilot animation; the autopilot aims again at its
     * current point afterwards.
     */
    public void onUserInteraction() {
        if (autoPilotEnabled) {
            playerHolder.clearAnimations();
            resetPending = true;
            lastTriggerTime = 0;
        }
    }

    ///////////////////////////////////////////////////////////////
    // Blind spot, HUD and background
    //

    public BlindSpotRenderer getBlindSpotRenderer() {
        return blindSpotRenderer;
    }

    public BlindSpotRenderer.Mode getBlindSpotMode() {
        return blindSpotRenderer != null ? blindSpotRenderer.getMode() : null;
    }

    public void setBlindSpotMode(BlindSpotRenderer.Mode mode) {
        if (blindSpotRenderer != null) {
            blindSpotRenderer.setMode(mode);
        }
    }

    public boolean isBlindSpotActive() {
        return blindSpotRenderer != null && blindSpotRenderer.isActive();
    }

    /**
     * Turns the blind spot on or off and stores the choice with the clip, which the export reads.
     */
    public void toggleBlindSpot() {
        if (blindSpotRenderer == null) {
            return;
        }
        blindSpotRenderer.setActive(!blindSpotRenderer.isActive());
        if (sourceUrl != null) {
            PropertyUtils.setProperty(sourceUrl, "blindspot_active", Boolean.toString(blindSpotRenderer.isActive()));
        }
    }

    public boolean isMapsMode() {
        return blindSpotRenderer != null && blindSpotRenderer.getMode() == BlindSpotRenderer.Mode.MAPS;
    }

    /**
     * Turns the maps disk of the blind spot to the given bearing, in degrees.
     */
    public void setBlindSpotZoom(float bearing) {
        if (blindSpotRenderer != null) {
            blindSpotRenderer.setZoom(bearing);
        }
    }

    public boolean isInitialForward() {
        return initialOrientation == GeometryUtils.InitialOrientation.FORWARD;
    }

    public ExternalTextureRenderer getOverlayRenderer() {
        return overlayRenderer;
    }

    public void setOverlayRenderer(ExternalTextureRenderer overlayRenderer) {
        this.overlayRenderer = overlayRenderer;
    }

    /**
     * Whether the still capture frames the view as a tiny planet (looking down at the pole with
     * the widest field of view).
     */
    public boolean isTinyPlanet() {
        return tinyPlanet;
    }

    public void setTinyPlanet(boolean tinyPlanet) {
        this.tinyPlanet = tinyPlanet;
    }

    public boolean isClearColorWhite() {
        return clearColorWhite;
    }

    public void setClearColorWhite(boolean clearColorWhite) {
        this.clearColorWhite = clearColorWhite;
    }

    /**
     * Radial video twice as wide as high holds two eyes side by side.
     */
    private void updateSideBySide() {
        sideBySide = radialMode && videoHeight > 0 && videoWidth == videoHeight * 2;
    }

    ///////////////////////////////////////////////////////////////
    // Screenshots and filter thumbnails
    //

    /**
     * Requests a screenshot of the next frame; it is put in getPreviewBitmap() and the handler gets
     * message -45235.
     */
    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
        screenshotRequested = callbackHandler != null;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public Bitmap[] getFilterThumbnails() {
        return filterThumbnails;
    }

    public void setFilterThumbnails(Bitmap[] filterThumbnails) {
        this.filterThumbnails = filterThumbnails;
    }

    /**
     * Renders one frame with each filter and keeps a small copy of each. The handler gets 10004
     * when all are done, 10005 if one could not be read back. With restoreFilter the filter in use
     * before is set again afterwards.
     */
    public void generateFilterThumbnails(GPUFilters.FilterType[] filters, boolean restoreFilter, Handler handler) {
        synchronized (this) {
            if (filters == null || filters.length == 0) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_THUMBNAILS_FAILED);
                }
                return;
            }
            thumbnailFilters = filters.clone();
            thumbnailRestoreFilter = restoreFilter;
            thumbnailPreviousFilter = filterType;
            thumbnailHandler = handler;
            thumbnailIndex = -1;
            filterThumbnails = new Bitmap[filters.length];
        }
    }

    /**
     * Runs after each drawn frame: the frame just drawn with thumbnail filter i becomes thumbnail
     * i, and filter i+1 is set for the next frame.
     */
    protected void checkFilterThumbnail() {
        GPUFilters.FilterType[] filters;
        Handler handler;
        synchronized (this) {
            filters = thumbnailFilters;
            handler = thumbnailHandler;
        }
        if (filters == null) {
            return;
        }

        if (thumbnailIndex >= 0) {
            Bitmap thumbnail = createFilterThumbnailBitmap(8);
            if (thumbnail == null) {
                finishThumbnails(handler, MSG_THUMBNAILS_FAILED);
                return;
            }
            filterThumbnails[thumbnailIndex] = thumbnail;
        }

        thumbnailIndex++;
        if (thumbnailIndex < filters.length) {
            setFilterType(filters[thumbnailIndex]);
        } else {
            finishThumbnails(handler, MSG_THUMBNAILS_DONE);
        }
    }

    private void finishThumbnails(Handler handler, int message) {
        synchronized (this) {
            thumbnailFilters = null;
            thumbnailHandler = null;
            thumbnailIndex = -1;
        }
        if (thumbnailRestoreFilter) {
            setFilterType(thumbnailPreviousFilter);
        }
        if (handler != null) {
            handler.sendEmptyMessage(message);
        }
    }

    /**
     * Reads the drawn surface back into a bitmap reduced by the given factor; null when there is
     * no surface or not enough memory.
     */
    protected Bitmap createFilterThumbnailBitmap(int scaleDown) {
        int width = surfaceWidth;
        int height = surfaceHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (scaleDown < 1) {
            scaleDown = 1;
        }
        try {
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            checkGlError("glReadPixels");
            buffer.rewind();
            Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            SourceRenderer.setBitmapFromBuffer(buffer, full);
            if (scaleDown == 1) {
                return full;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(full, Math.max(1, width / scaleDown), Math.max(1, height / scaleDown), true);
            if (scaled != full) {
                full.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory for a " + width + "x" + height + " read back");
            return null;
        }
    }
}
