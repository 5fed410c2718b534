/*
 * Draws the video texture onto a flat grid mesh under an orthographic projection, sliding it
 * sideways by the current pan angle. The constructor builds the mesh and packs its vertices and
 * indices into direct buffers. initSurface must then run on the GL thread to copy those buffers
 * into GL buffer objects before drawFrame uses their names. Each drawFrame takes pending video
 * frames under the object lock, draws the mesh twice one turn apart, and letterboxes the output
 * with setViewport.
 */
package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.mesh.GridMesh;
import com.syvolin.library360.utils.GeometryUtils;

import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VWCylinderModelRenderer extends ModelRenderer {

    private static String TAG = "VWCylinderModelRenderer";

    protected static SoftReference<FloatBuffer> vertexBufferCache = new SoftReference(null);
    protected static SoftReference<ShortBuffer> indexBufferCache = new SoftReference(null);

    /**
     * Interleaved vertex data: drawFrame reads five floats per vertex, three for position then two
     * texture coordinates, a 20-byte stride.
     */
    protected FloatBuffer vertexBuffer;
    protected ShortBuffer indexBuffer;

    /**
     * One-element arrays because glGenBuffers writes the generated names into an array;
     * initSurface treats a name of zero or below as a failure.
     */
    protected final int[] vertexBufferNames = new int[1];
    protected final int[] auxBufferNames = new int[1];
    protected final int[] indexBufferNames = new int[1];

    GridMesh cylinderMesh;

    public VWCylinderModelRenderer(Context context, PanoramaController panoramaController) {
        super(context, panoramaController);
        this.vertexBuffer = (FloatBuffer)vertexBufferCache.get();
        this.indexBuffer = (ShortBuffer)indexBufferCache.get();

        Log.d(TAG, "VWCylinderModelRenderer init");
        cylinderMesh = new GridMesh(playerHolder.getProjectionParams(), 128);
        Hashtable<String, Object> cylinderGrid = this.cylinderMesh.buildMesh();

        // The map entries are unboxed directly, so a missing "indexCount" or "vertexCount" key
        // throws a NullPointerException here.
        this.indexCount = (Integer)cylinderGrid.get("indexCount");
        this.vertexCount = (Integer)cylinderGrid.get("vertexCount");
        this.vertexArray = (float[])((float[])cylinderGrid.get("vertexArray"));
        this.indexArray = (short[])((short[])cylinderGrid.get("indexArray"));
        // Four bytes per float in native order so GL reads the values as written; for example 1000
        // floats need 4000 bytes.
        this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.vertexBuffer.put(this.vertexArray)).position(0);
        // Two bytes per short. Each buffer's position is reset to 0 after put because glBufferData
        // reads from the current position.
        this.indexBuffer = ByteBuffer.allocateDirect(this.indexArray.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) this.indexBuffer.put(this.indexArray)).position(0);

        // Identity until the first video frame replaces it, so texture coordinates pass through
        // unchanged.
        Matrix.setIdentityM(this.stMatrix, 0);
    }

    @Override
    public void drawFrame(GL10 gl) {
        // After release nothing is drawn, not even the clear.
        if (!released) {
            playerHolder.updateAnimations();
            playerHolder.refreshView();

            syncPlayerState();

            // pendingFrames, availableFrames and consumedFrames are shared under this lock.
            synchronized (this) {
                // The loop drains frames until availableFrames equals consumedFrames. Only the
                // transform of the last latched frame is kept.
                if (pendingFrames > 0) {
                    // Need to update the image. When there are unconsumed frames available, we consume
                    // those first.
                    while (availableFrames != consumedFrames) {
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(stMatrix);
                        --pendingFrames;
                        ++consumedFrames;
                    }

                    // Post-multiplied, so the flip acts on texture coordinates before the surface
                    // transform: v becomes 1 - v, e.g. 0 maps to 1 and 0.25 to 0.75.
                    Matrix.translateM(this.stMatrix, 0, 0.0f, 1.0f, 0.0f);
                    Matrix.scaleM(this.stMatrix, 0, 1.0f, -1.0f, 1.0f);
                }
            }
            // Culling is off so the mesh draws whatever its triangle winding.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // On the first frame after a setup request the program is built, and the filters learn
            // the video size once.
            if (needsShaderSetup) {
                setupShaderProgram();
            } else {
                GLES20.glUseProgram(shaderProgram);
                checkGlError("glUseProgramOES");
            }
            if (needsShaderSetup) {
                needsShaderSetup = false;
                gpuFilters.setVideoSize(playerHolder.getRenderer().getVideoWidth(), playerHolder.getRenderer().getVideoHeight());
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkGlError("glActiveTexture");
            // Texture 0 is bound first, then the real external texture id.
            if (externalTexture) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                checkGlError("glBindTexture");
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, externalTextureId);
            }
            // The sampler reads texture unit 0, which was activated above.
            GLES20.glUniform1i(textureUniformLocation, 0);
            checkGlError("glUniform1i");

            this.setViewport(surfaceWidth, surfaceHeight);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferNames[0]);
            // Position starts at byte 0 of each 20-byte vertex; texture coordinates start at byte
            // 12.
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
            checkGlError("glVertexAttribPointer maPositionOES");
            GLES20.glEnableVertexAttribArray(positionLocation);
            checkGlError("glEnableVertexAttribArray maPositionHandleOES");
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);
            checkGlError("glVertexAttribPointer maTextureHandleOES");
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            checkGlError("glEnableVertexAttribArray maTextureHandleOES");
            // sideBySide is passed to the projection uniforms as 1 or 0.
            boolean flipVertical = sideBySide;
            projectionSettings.updateUniforms(shaderProgram, shaderProgram, aspectRatio, flipVertical ? 1 : 0);

            Matrix.setIdentityM(this.modelMatrix, 0);
            // Pan is in degrees; for example 90 becomes about 1.5708 radians before normalizing,
            // and the mesh shifts left by that amount.
            float cylinderOffset = GeometryUtils.normalizeRadians((float) ((double) playerHolder.getPan() * GeometryUtils.DEG_TO_RAD));
            Matrix.translateM(this.modelMatrix, 0, -cylinderOffset, 0.0f, 0.0f);
            Matrix.orthoM(this.projectionMatrix, 0, this.cylinderMesh.getLeft(), this.cylinderMesh.getRight(), this.cylinderMesh.getTop(), this.cylinderMesh.getBottom(), -1.0f, 1.0f);
            // The model translation is applied first, then the orthographic projection.
            Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, this.stMatrix, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferNames[0]);
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            checkGlError("glDrawElements");
            // Draw a second copy one full turn further so the wrap-around seam is covered
            Matrix.translateM(this.mvpMatrix, 0, 6.2831855f, 0.0f, 0.0f);
            // The stMatrix is sent again unchanged, so both copies sample the texture the same
            // way.
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, this.stMatrix, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            checkGlError("glDrawElements");

            // Unbinding keeps later GL calls, such as the thumbnail capture, from using these
            // buffers.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            checkFilterThumbnail();

            // A screenshot is taken once per request, after the scene is drawn.
            if (screenshotRequested) {
                screenshotRequested = false;
                Log.e(TAG, "*** Doing screendump");
                previewBitmap = createFilterThumbnailBitmap(4);
                Log.e(TAG, "*** Doing screendump done");

                // The handler is notified once and then cleared, so a later screenshot sends no
                // message unless a new handler is set.
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(-45235);
                    callbackHandler = null;
                }
            }
        }
    }

    @Override
    public void onViewportChanged(GL10 gl, int width, int height) {
        // The viewport is letterboxed again right after the base class handles the new size.
        super.onViewportChanged(gl, width, height);
        setViewport(width, height);
    }

    @Override
    public void initSurface(GL10 gl, EGLConfig eglConfig) {
        Log.d(TAG, "onSurfaceCreated()");

        // The projection params give vfov in radians; the player holder is given degrees.
        playerHolder.setVfov(((Number)playerHolder.getProjectionParams().get("vfov")).floatValue() * (float)GeometryUtils.RAD_TO_DEG);

        GLES20.glGenBuffers(1, vertexBufferNames, 0);
        GLES20.glGenBuffers(1, auxBufferNames, 0);
        GLES20.glGenBuffers(1, indexBufferNames, 0);

        // Uploads happen only when all three names are valid; otherwise the GL error is logged and
        // drawFrame later binds invalid names.
        if (vertexBufferNames[0] <= 0 || auxBufferNames[0] <= 0 || indexBufferNames[0] <= 0) {
            checkGlError("glGenBuffers");
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferNames[0]);
            // The byte size comes from capacity: four bytes per float, two per short.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferNames[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
            // Both targets are unbound so the base setup below starts with no buffer bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        // The base surface setup runs after the mesh data is in GL buffers.
        super.initSurface(gl, eglConfig);
    }

    /**
     * Called on every frame and on each size change, so the viewport always matches the current
     * surface.
     */
    public void setViewport(int width, int height) {
        int viewX;
        int viewY;
        int viewWidth;
        int viewHeight;

        // Fit the mesh region into the surface while keeping its aspect ratio
        float textureAspect = this.cylinderMesh.getRegion().width() / this.cylinderMesh.getRegion().height();
        float screenAspect = (float)width / height;
        // Example with a 2:1 region: a 1000x800 surface (1.25) gets a 1000x500 viewport at y 150;
        // a 2000x500 surface (4.0) gets 1000x500 at x 500.
        if (screenAspect < textureAspect) {
            viewWidth = width;
            viewHeight = (int)((float)width / textureAspect);
        } else {
            viewHeight = height;
            viewWidth = (int)(textureAspect * (float)height);
        }

        viewX = (width - viewWidth) / 2;
        viewY = (height - viewHeight) / 2;
        GLES20.glViewport(viewX, viewY, viewWidth, viewHeight);
    }
}
