/*
 * Renders a 360 video or bitmap frame off screen by texturing either a sphere mesh or a
 * cylinder-style grid mesh built for the source's projection, then optionally drawing a blind-spot
 * overlay and a model renderer on top. onSurfaceCreated must run first: it loads projection
 * parameters, builds the PanoramaController and decides whether the source is equirectangular or
 * radial. onSurfaceChanged then builds the mesh, shader program, vertex and index buffers and the
 * blind-spot renderer. When no playback segments exist, it also builds a WayPointManager from
 * autopilot CSV coordinates. Each onDrawFrame takes the view from playback segments, then
 * waypoints, then a fixed default, draws the mesh (twice for the cylinder so it wraps) and waits
 * for GL to finish.
 */
package com.syvolin.library360.offScreenRenderers;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.mesh.GridMesh;
import com.syvolin.library360.mesh.SphereMesh;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.projection.EquirectangularProjection;
import com.syvolin.library360.projection.Projection;
import com.syvolin.library360.projection.ProjectionFactory;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.BezierUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads superclass state such as surfaceWidth, videoWidth, the frame textures, gpuFilters,
 * viewScale, positionManager and wayPointManager alongside the fields declared here.
 */
public class OffscreenModelRenderer extends OffscreenPlanarRenderer {

    private static String logTag = OffscreenModelRenderer.class.getSimpleName();

    /**
     * Set by the constructor; chooses which mesh onSurfaceChanged builds and whether onDrawFrame
     * takes the orthographic slide-and-repeat path.
     */
    protected RenderType renderType = RenderType.SPHERE;

    protected PanoramaController videoSource = null;
    protected Hashtable<String, Object> videoInfo = null;
    protected Projection projection = null;

    /**
     * One-element arrays because glGenBuffers writes the generated name into an array; a value of
     * 0 means no buffer exists yet, which onSurfaceChanged checks before deleting.
     */
    protected final int[] vertexBufferIds = new int[1];
    protected final int[] indexBufferIds = new int[1];

    protected int mvpMatrixHandle;
    protected int stMatrixHandle;

    protected float[] modelMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];

    protected SphereMesh sphereMesh = null;
    protected GridMesh cylinderMesh = null;

    /**
     * Both are reassigned every frame in onDrawFrame; stMatrix is only ever the projection's flip
     * matrix.
     */
    protected float[] mvpMatrix;
    protected float[] stMatrix;

    /**
     * Direct, native-order copies of vertexArray and indexArray, as glBufferData needs them;
     * refilled whenever the mesh is rebuilt.
     */
    protected FloatBuffer vertexBuffer2;
    protected ShortBuffer indexBuffer;

    protected float[] vertexArray;
    protected short[] indexArray;
    /**
     * Filled from the mesh hashtable; indexCount is the element count passed to glDrawElements.
     */
    protected Integer indexCount;
    protected Integer vertexCount;
    protected String videoUrl = null;

    protected Context context = null;

    protected BlindSpotRenderer blindSpotRenderer = null;
    protected boolean blindSpotEnabled = false;
    protected BlindSpotRenderer.Mode blindSpotMode = null;
    /**
     * True only for a radial source whose width is exactly twice its height; passed to the
     * projection and the blind spot as a 0/1 flag.
     */
    protected boolean is3D = false;
    /** Source is equirectangular, source is radial, blind spot is mirrored; set in onSurfaceCreated */
    protected boolean rotated = false, fullScreen = false, mirrored = false;
    /** Texture rotation angle from the initial orientation, set on the first surface change */
    protected float rotationAngle = 0f;
    /**
     * Set from the per-video blindspot_active property in onSurfaceChanged; any value other than
     * "true" (ignoring case) makes it true.
     */
    protected boolean blindSpotDisabled = false;

    /**
     * Milliseconds of playback between autopilot samples in loadWayPoints; each loop step advances
     * pos by this amount.
     */
    protected final int sampleInterval = 2000;
    /**
     * The tilt offset and scale autopilot points are mapped with; replaced by the start and size
     * of the controller's tilt range when one exists.
     */
    protected float viewYaw = -30f;
    protected float viewPitch = 90f;
    /**
     * Supplied from outside and not drawn itself; onSurfaceChanged uses it as the source when it
     * builds blindSpotRenderer.
     */
    protected BlindSpotRenderer blindSpotTemplate = null;

    public enum RenderType {
        SPHERE,
        CYLINDRICAL
    }

    /**
     * Returns the renderer built in onSurfaceChanged, not the one passed to setBlindSpotRenderer,
     * so it stays null until a surface change with the blind spot enabled.
     */
    @Override
    public BlindSpotRenderer getBlindSpotRenderer() {
        return blindSpotRenderer;
    }

    @Override
    public void setBlindSpotRenderer(BlindSpotRenderer renderer) {
        // Takes effect only at the next onSurfaceChanged, which builds a new renderer from this
        // template.
        blindSpotTemplate = renderer;
    }

    /**
     * surfaceWidth and surfaceHeight must already be set, as onSurfaceChanged does before calling
     * this; the projection and all four mesh fields are replaced on each call.
     */
    protected void initSphereMesh() {
        // Create the projection and the sphere mesh
        projection = ProjectionFactory.create(videoSource.getProjectionParams(), surfaceWidth, surfaceHeight);
        sphereMesh = new SphereMesh(videoSource.getProjectionParams(), 64, surfaceWidth, surfaceHeight, projection);
        Hashtable<String, Object> sphereHash = sphereMesh.buildMesh();
        indexCount = (Integer) sphereHash.get("indexCount");
        vertexCount = (Integer) sphereHash.get("vertexCount");
        vertexArray = (float[]) sphereHash.get("vertexArray");
        indexArray = (short[]) sphereHash.get("indexArray");
    }

    /**
     * Unlike the sphere path, the GridMesh extents later set the orthographic bounds in
     * onDrawFrame; the projection is still built because orientation and shaders are read from it.
     */
    protected void initCylinderMesh() {
        projection = ProjectionFactory.create(videoSource.getProjectionParams(), surfaceWidth, surfaceHeight);
        cylinderMesh = new GridMesh(videoSource.getProjectionParams(), 128);
        Hashtable<String, Object> cHash = cylinderMesh.buildMesh();
        indexCount = (Integer) cHash.get("indexCount");
        vertexCount = (Integer) cHash.get("vertexCount");
        vertexArray = (float[]) cHash.get("vertexArray");
        indexArray = (short[]) cHash.get("indexArray");
    }

    @Override
    public void setFilterType(GPUFilters.FilterType ftype) {
        super.setFilterType(ftype);
    }

    public Hashtable<String, Object> getVideoInfo() {
        return videoInfo;
    }

    /**
     * onSurfaceCreated loads camera profiles only when no parameters are set, so calling this
     * before the surface exists supplies them instead; the value is later replaced by the
     * controller's projection parameters.
     */
    @Override
    public void setParameters(Hashtable<String, Object> parameters) {
        videoInfo = parameters;
    }

    /**
     * No GL objects are created here; all of them are made in the surface callbacks.
     */
    public OffscreenModelRenderer(Context c, String path, RenderType renderType, BlindSpotRenderer.Mode bMode, boolean doOES, boolean isBGRAMode, boolean doBlindSpot, boolean doHUD) {
        super(doOES, isBGRAMode, doHUD);
        videoUrl = path;
        context = c;
        this.renderType = renderType;
        blindSpotEnabled = doBlindSpot;
        blindSpotMode = bMode;

        // enabled marks a video source: with a path it follows the URL check, with no path and no
        // OES input it is cleared, and with no path but OES input it keeps the superclass value.
        if( videoUrl != null ) {
            enabled = LibraryCommonUtils.isVideoUrl(videoUrl);
        } else if( ! doOES ) {
            enabled = false;
        }
        Log.d(logTag, "Initialized for renderType:" + renderType + " doOES:" + doOES + " isBGRAMode:" + isBGRAMode + " doBlindSpot:" + doBlindSpot + " doHUD:" + doHUD + " blindspot mode:" + bMode + " isVideo:" + enabled);
    }

    /**
     * Must precede onSurfaceChanged, which needs videoSource and the rotated and fullScreen flags
     * decided here.
     */
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        Log.d(logTag, "onSurfaceCreated()");

        String layoutStyle = "layoutStylePerspective";

        if (renderType == RenderType.CYLINDRICAL) {
            layoutStyle = "layoutStyleCylinder";
        }

        // Lookup falls back from the video's own camera profile to the default projections when
        // there is no URL or nothing is found for it.
        if( getVideoInfo() == null ) {

            Hashtable<String, Object> hashtable = null;
            if (videoUrl != null) {
                hashtable = CameraProfileLoader.loadProjections(logTag, context, videoUrl, 0, 0);
            }
            if( hashtable == null ) {
                hashtable = CameraProfileLoader.loadDefaultProjections(context);
            }
            setParameters( hashtable );
        }

        // A new controller with pan reset to 0 is built on every surface creation; its projection
        // parameters then replace videoInfo.
        videoSource = new PanoramaController(context, getVideoInfo(), null, 0, layoutStyle, "ContentExport", null, videoUrl);
        videoSource.setPan(0f);

        videoInfo = videoSource.getProjectionParams();

        // Both flags compare the type string exactly, so at most one of them is true.
        rotated = videoSource.getProjectionParams().get("type").equals("equirectangular");
        fullScreen = videoSource.getProjectionParams().get("type").equals("radial");

        // blindSpotEnabled is only set true by the constructor, so turning it off here keeps the
        // blind spot off for the life of this renderer.
        if( rotated ) {
            Log.i(logTag, "Exporting Watch Me from equirectangular video, disabling HUD and BlindSpot export!");
            blindSpotEnabled = false;
            mirrored = false;
        }
    }

    /**
     * Rebuilds everything tied to the surface size, in order: mesh and projection, orientation,
     * program, VBOs, then the blind-spot renderer; each step uses state set by the one before.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        Log.d(logTag, "onSurfaceChanged(): width:" + width + " height:" + height);

        surfaceWidth = width;
        surfaceHeight = height;
        // A zero height keeps the previous aspect ratio instead of dividing by zero.
        if (height != 0) {
            aspectRatio = width / (float) height;
        }

        if (renderType == RenderType.SPHERE) {
            initSphereMesh();
        } else if (renderType == RenderType.CYLINDRICAL) {
            initCylinderMesh();
        }

        // Needs the projection the mesh init just created, so it cannot move above the mesh build.
        initialOrientation = GeometryUtils.classifyOrientationMatrix(projection.getOrientationMatrix());

        // For example, a 2048x1024 radial source counts as 3D, while 1920x1080 does not.
        if( fullScreen && videoHeight * 2 == videoWidth ) {
            is3D = true;
        }

        String type = "radial";
        if (videoSource != null) {
            if (videoSource.getViewConstraints() != null)
            if (videoSource.getViewConstraints().getTiltRange() != null) {
                viewYaw = videoSource.getViewConstraints().getTiltRange().getStart();
                viewPitch = videoSource.getViewConstraints().getTiltRange().getSize();
            }
            if (videoSource.getProjectionParams() != null) {

                String ct = (String) videoSource.getProjectionParams().get("CreatorTool");

                type = (String) videoSource.getProjectionParams().get("type");
                // scaleBitmap changes only for radial sources that have a CreatorTool entry,
                // becoming true when the tool name contains a specific model tag; otherwise it
                // keeps its earlier value.
                if( type.equalsIgnoreCase("radial")) {
                    if( ct != null ) {
                        scaleBitmap = ct.toLowerCase().contains("360fly4k");
                    }
                }
            }
        }

        Log.d(logTag, "mInitialOrientation:" + initialOrientation + " mIsFireFly:" + scaleBitmap + " mIsEquirectangular:" + rotated + " mIs3D:" + is3D + " mRenderType:" + renderType + " projectionType:" + type);

        // Shader defines depend on the initial orientation, so they are set once; later surface
        // changes reuse them and only recreate the program below.
        if (gpuFilters == null ) {
            // filters is normally only null on the first creation of the surface, thereafter keep in-tact and just change filter type
            rotationAngle = initialOrientation.getAngle(scaleBitmap, renderType);

            // Build the shader program
            gpuFilters = new GPUFilters(null, null, doOES);
            gpuFilters.setBGRAMode(bgraMode);
            // The second argument tells the shader whether any rotation is applied at all.
            gpuFilters.setFragmentShaderDefines(projection.getFragmentShader(enabled, rotationAngle != 0 ? true : false, doOES));
            gpuFilters.setVertexShaderDefines(projection.getVertexShader());
        }

        // Recreated on every surface change with filter type NONE; a zero result is only logged.
        program = gpuFilters.createProgram(GPUFilters.FilterType.NONE);
        if (program == 0) {
            Log.e(logTag, "Error creating program!");
        }

        // build the VBOs
        vertexBuffer2 = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer2.put(vertexArray)).position(0);
        indexBuffer = ByteBuffer.allocateDirect(indexArray.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) indexBuffer.put(indexArray)).position(0);

        // Buffers from an earlier surface change are deleted first, so repeated resizes do not
        // keep old VBOs alive.
        if (vertexBufferIds[0] > 0) {
            GLES20.glDeleteBuffers(1, vertexBufferIds, 0);
        }
        if (indexBufferIds[0] > 0) {
            GLES20.glDeleteBuffers(1, indexBufferIds, 0);
        }
        GLES20.glGenBuffers(1, vertexBufferIds, 0);
        GLES20.glGenBuffers(1, indexBufferIds, 0);
        if (vertexBufferIds[0] > 0 && indexBufferIds[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * vertexBuffer2.capacity(), vertexBuffer2, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        } else {
            checkGlError("glGenBuffers");
        }

        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        // Set the viewport
        GLES20.glViewport(0, 0, width, height);
        checkGlError("glViewPort");

        // Forces onDrawFrame to look up attribute and uniform locations again, since the program
        // object just changed.
        programChanged = true;

        // A bitmap set before the surface existed is uploaded here, and the flag is cleared so the
        // next resize does not upload it again.
        if (!doOES && bitmapChanged) {
            bitmapChanged = false;
            loadBitmapTexture(bitmap);
        }

        // type is the projection type read above, defaulting to radial when there is no controller
        // or parameters.
        if( blindSpotEnabled && ! type.equals("equirectangular")) {
            if( blindSpotMode == null ) {
                blindSpotMode = BlindSpotRenderer.Mode.MIRROR;
            }
            // Each surface change builds a fresh renderer, so the old one is released first.
            if( blindSpotRenderer != null ) {
                blindSpotRenderer.release();
                blindSpotRenderer = null;
            }
            // With a template, the mode, texture and external-texture flag come from it and it
            // becomes the source; without one, this renderer's own texture is used: textureId when
            // positive, else the first frame texture.
            if( blindSpotTemplate != null ) {
                blindSpotRenderer = new BlindSpotRenderer(blindSpotTemplate.getMode(), context, videoSource, projection, null, videoWidth, videoHeight, blindSpotTemplate.getTextureId(), rotationAngle, blindSpotTemplate.isExternalTexture(), renderType == RenderType.CYLINDRICAL, scaleBitmap, bgraMode);
                blindSpotRenderer.setSourceRenderer( blindSpotTemplate );
            } else {
                blindSpotRenderer = new BlindSpotRenderer(blindSpotMode, context, videoSource, projection, videoUrl, videoWidth, videoHeight, textureId>0?textureId:frameTextures[0].getTextureId(), rotationAngle, enabled, renderType == RenderType.CYLINDRICAL, scaleBitmap, bgraMode);
            }
        }

        // if we have playback position segments then don't load waypoints
        if( (positionManager==null || ! positionManager.hasSegments()) && wayPointManager==null && needsViewUpdate ) {
            loadWayPoints();
        }

        // a per-video property can mark the blind spot as inactive
        String blindSpotActive = PropertyUtils.getProperty( videoUrl, "blindspot_active" );
        if( blindSpotActive != null ) {
            try {
                blindSpotDisabled = ! Boolean.parseBoolean( blindSpotActive );
            } catch ( RuntimeException e ) {
            }
        }
    }

    /**
     * Default pan in degrees for onDrawFrame when no segment or waypoint applies: 0 for a cylinder
     * with forward initial orientation, 90 otherwise.
     */
    @Override
    public float getViewScale() {
        if (renderType == RenderType.CYLINDRICAL && initialOrientation == GeometryUtils.InitialOrientation.FORWARD) {
            return 0f;
        }
        return 90f;
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("glClear");

        // Select the program
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        // Each OES frame texture pulls its latest image before drawing; entries without a
        // SurfaceTexture are skipped.
        if (doOES && frameTextures != null && frameTextures.length > 0) {
            for( FrameTexture frameTexture : frameTextures ) {
                if( frameTexture.getSurfaceTexture() != null ) {
                    frameTexture.getSurfaceTexture().updateTexImage();
                }
            }
        }

        // Locations are cached across frames and looked up only after a new program is made.
        if (programChanged) {
            programChanged = false;

            // Connect vertexBuffer to "aPosition".
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            checkGlError("glGetAttribLocation aPosition");

            textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
            checkGlError("glGetUniformLocation sTexture");

            textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            checkGlError("glGetAttribLocation atextureCoord");

            // Get handle to transformation matrix
            mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            checkGlError("glGetUniformLocation uMVPMatrix");

            // Not error-checked, because a program without uSTMatrix yields -1, which the upload
            // below skips.
            stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

            // Update the filter size
            gpuFilters.setVideoSize(videoWidth, videoHeight);
        }

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // A non-negative textureId wins over the first frame texture; on the OES path the external
        // target is unbound first.
        if (doOES) {
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
            if( textureId >= 0 ) {
                GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
            } else {
                GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, frameTextures[0].getTextureId());
            }
        } else {
            if( textureId >= 0 ) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[0].getTextureId());
            }
        }
        checkGlError("glBindTexture");
        GLES20.glUniform1i(textureHandle, 0);
        checkGlError("glUniform1i");

        // Draw our vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);

        // Set up the vertex positions (stride of 5 floats: x, y, z, u, v)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 20, 0);
        checkGlError("glVertexAttribPointer maPositionOES");

        // connect the position data
        GLES20.glEnableVertexAttribArray(positionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandleOES");

        // Set up the texture positions
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 20, 12);
        checkGlError("glVertexAttribPointer maTextureHandleOES");

        // connect the texture data
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandleOES");

        projection.updateUniforms(program, program, rotationAngle, is3D ? 1 : 0 );

        boolean positionSet = false;

        // View precedence: playback segments first, then autopilot waypoints, then a fixed
        // default.
        if( positionManager != null && positionManager.hasSegments() ) {
            // Get view positions from the playback position manager
            PlaybackPositionManager.Entry entry = positionManager.getEntry(0, viewScale, 1.7014117E38F);
            if (entry != null) {
                videoSource.setTilt(entry.getTilt());
                videoSource.setPan(entry.getPan());
                videoSource.setVfov(entry.getFov());
                positionSet = true;
            }
        }

        if( ! positionSet && wayPointManager != null ) {
            // Get view updates from Autopilots
            WayPointManager.WayPoint wpoint = wayPointManager.getWayPointAt(viewScale * 0.001f, false);
            if (wpoint != null) {
                // set the view orientation
                videoSource.setTilt(wpoint.getTilt());
                videoSource.setPan(wpoint.getPan());
                videoSource.setVfov(wpoint.getFov());
                positionSet = true;
            }
        }

        // Fallback view is a 100 degree vertical field of view with the default pan; tilt keeps
        // its last value.
        if ( ! positionSet ) {
            videoSource.setVfov(100f);
            videoSource.setPan(getViewScale());
        }

        stMatrix = Projection.createFlipMatrix();
        mvpMatrix = projection.getViewProjection(null, videoSource, aspectRatio, false, false, is3D);

        // The cylinder discards the perspective matrix and replaces it with ortho times model, so
        // the mesh slides sideways by the pan in radians.
        if (renderType == RenderType.CYLINDRICAL) {
            // Slide the model by the pan angle and use a flipped orthographic projection
            Matrix.setIdentityM(modelMatrix, 0);
            // For example, a pan of 90 degrees gives about 1.571 and moves the model that far
            // left.
            float panSlide = GeometryUtils.normalizeRadians((float) (videoSource.getPan() * GeometryUtils.DEG_TO_RAD));
            Matrix.translateM(modelMatrix, 0, -panSlide, 0f, 0f);
            // Top and bottom are passed into the bottom and top slots, which flips the image
            // vertically.
            Matrix.orthoM(projectionMatrix, 0, cylinderMesh.getLeft(), cylinderMesh.getRight(), cylinderMesh.getTop(), cylinderMesh.getBottom(), -1f, 1f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        }

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        if (stMatrixHandle >= 0) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");

        // The copy is shifted by 2 pi, one full turn in the same radian units as the pan slide, so
        // it covers the strip left empty when the first copy slides left.
        if (renderType == RenderType.CYLINDRICAL) {
            // Draw a second cylinder so we can create the loop effect
            float[] offsetMatrix = mvpMatrix.clone();
            Matrix.translateM(offsetMatrix, 0, (float) (2 * Math.PI), 0f, 0f);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, offsetMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            checkGlError("glDrawElements");
        }

        // Unbind GL buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Overlays get their own copy, so nothing they write into it reaches mvpMatrix.
        float[] pMatrix = Arrays.copyOf(mvpMatrix, mvpMatrix.length);

        if (blindSpotRenderer != null ) {
            blindSpotRenderer.drawFrame( pMatrix, 0f, is3D ? 1 : 0 );
        }

        // Cylinders pass the slid orthographic matrix so the model follows the pan; sphere mode
        // passes the surface size instead.
        if( modelRenderer != null) {
            if (renderType == RenderType.CYLINDRICAL) {
                modelRenderer.draw(pMatrix, 0, 0, null);
            } else {
                modelRenderer.draw(null, surfaceWidth, surfaceHeight, null);
            }
        }

        // Blocks until all GL work is done, so the offscreen frame is complete when this method
        // returns.
        GLES20.glFinish();
    }

    @Override
    public void release() {
        // After super.release, both overlay renderers are released and nulled, so a later
        // onDrawFrame skips them.
        super.release();
        if (blindSpotRenderer != null) {
            blindSpotRenderer.release();
            blindSpotRenderer = null;
        }
        if( modelRenderer != null ) {
            modelRenderer.release();
            modelRenderer = null;
        }
    }

    @Override
    public void setAlpha( float a )
    {
        // Only the blind-spot overlay takes the alpha; without one the call does nothing.
        if (blindSpotRenderer != null) {
            blindSpotRenderer.setAlpha( a );
        }
    }

    // Builds a WayPointManager from the autopilot coordinates data
    protected void loadWayPoints() {
        // Needs a URL, a video source and no existing manager; otherwise it returns without
        // building anything.
        if( videoUrl == null ) {
            Log.e(logTag, "No video url to work with!");
            return;
        }

        if( ! enabled ) {
            // only active on video
            return;
        }

        if( wayPointManager != null ) {
            Log.e(logTag, "Way points are already available");
            return;
        }

        AutoPilotCsvStore apcStore = new AutoPilotCsvStore();
        // A loaded coordinate map is turned into waypoints by sampling it every sampleInterval ms;
        // a failed load only logs.
        if( apcStore.loadCoordinates(context, videoUrl)) {
            Log.d(logTag, "Converting coordinates " + ( apcStore.isPartial() ? "partial" : "full" ) + " list based on projection:" + apcStore.getProjection() + " for mode:" + apcStore.getMode() + " in " + ( apcStore.isFrameIndexed() ? "frame" : "time") + " based format with " + apcStore.getCoordinates().size() + " entries");

            if( apcStore.isPartial() ) {
                Log.e(logTag, "Can not work with partial list!");
            }

            LinkedHashMap<Integer, ArrayList<PointF>> keyVal = apcStore.getCoordinates();
            List<Integer> keys = new ArrayList<>();

            // Planar coordinates go through the initial orientation below, unless the projection
            // is equirectangular.
            boolean isPlanar = apcStore.getProjection().equals(AutoPilotCsvStore.planarProjection);
            boolean isFrameBased = apcStore.isFrameIndexed();
            int pos = 0;
            float multiplier = 0;
            int index;
            int itemKey;

            wayPointManager = new WayPointManager();
            PointF lastPoint = new PointF(0,0);

            // Frame-based maps are looked up by index, so playback ms are converted with an
            // entries-per-ms rate; time-based keys are sorted for binary search.
            if( isFrameBased ) {
                long duration = LibraryCommonUtils.getContentDurationMs(videoUrl);
                // Returning here leaves the manager just created with no waypoints.
                if( duration == 0 ) {
                    Log.e(logTag, "Failed to get duration of: " + videoUrl);
                    return;
                }
                // keyVal.size() / seconds is whole-number division, so the rate is
                // truncated to whole entries per second before being scaled to entries per
                // millisecond. For example, 610 entries over 20500 ms gives 610 / 20 = 30, so the
                // multiplier is 0.03. When that would give zero, the exact per-millisecond rate is used.
                long seconds = duration / 1000;
                if( seconds > 0 && keyVal.size() >= seconds ) {
                    multiplier = keyVal.size() / seconds / 1000f;
                } else {
                    multiplier = keyVal.size() / (float) duration;
                }
            } else {
                for (Map.Entry<Integer, ArrayList<PointF>> entry : keyVal.entrySet()) {
                    keys.add(entry.getKey());
                }
                Collections.sort(keys);
            }

            int index2;
            // The loop ends only through a return, once the sampled position runs past the last
            // entry or key.
            while(true) {
                ArrayList<PointF> entry = new ArrayList<>();
                itemKey = 0;

                if( isFrameBased ) {
                    // The round snaps index to a multiple of interval entries. With multiplier
                    // 0.03, interval is 60: pos 2000 gives 60, pos 20000 gives 600, and pos 22000
                    // gives 660, which ends the loop for 610 entries.
                    float interval = sampleInterval * multiplier;
                    index = (int) (pos * multiplier);
                    index = (int) (Math.round(index / interval) * interval);

                    if( index < 0 ) {
                        // should not happen, but just for safety
                    } else if( index >= keyVal.size() ) {
                        // Reaching the entry count ends sampling.
                        return;
                    } else if ( keyVal.get(index) != null ) {
                        entry = keyVal.get(index);
                        itemKey = pos;
                    }
                } else {
                    // find the first autopilot entry at or after the current time
                    index2 = Collections.binarySearch(keys, pos);
                    if( index2 < 0 ) {
                        index2 = -index2 - 1;
                    }
                    if( index2 >= keys.size() ) {
                        return;
                    }
                    itemKey = keys.get(index2);
                    entry = keyVal.get(itemKey);
                }

                // A first point with negative x counts as no data, and so does an empty entry: the
                // previous point is kept, so gaps hold the last valid view.
                PointF highestUnlimited = lastPoint;

                if (entry.size() > 0) {
                    highestUnlimited = entry.get(0);
                    if( highestUnlimited.x >= 0 ) {
                        lastPoint = highestUnlimited;
                    } else {
                        highestUnlimited = lastPoint;
                    }
                }

                PointF ang2;
                // Equirectangular projections and non-planar data go through scalePoint with
                // viewYaw and viewPitch; only planar data on other projections uses the
                // orientation-aware rotation.
                if( projection instanceof EquirectangularProjection ) {
                    ang2 = GeometryUtils.scalePoint(lastPoint, viewYaw, viewPitch);
                } else if( isPlanar ) {
                    ang2 = GeometryUtils.computeRotationAngles(initialOrientation, projection, lastPoint, scaleBitmap);
                } else {
                    ang2 = GeometryUtils.scalePoint(lastPoint, viewYaw, viewPitch);
                }

                // The time is itemKey divided by 1000: the sampled ms in frame mode, the matched
                // key in time mode. Every waypoint gets a 120 degree field of view and
                // shortest-direction panning.
                wayPointManager.addWayPoint(( itemKey * 0.001f), ang2.x, ang2.y, 120f, BezierUtils.Type.Default, WayPointManager.PanDirections.SHORTEST);
                pos += sampleInterval;
                lastPoint = highestUnlimited;
            }
        } else {
            Log.e(logTag, "No valid autopilot coordinates file found!");
        }
    }
}
