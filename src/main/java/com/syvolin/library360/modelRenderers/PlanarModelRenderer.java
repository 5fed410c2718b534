/*
 * Draws the video on a flat region-of-interest mesh, letterboxed to the video's aspect ratio. The
 * constructor builds the mesh and copies it into direct buffers, and initSurface uploads those
 * buffers to GL. drawFrame binds the buffers that initSurface creates, so it can only work after
 * initSurface. Each frame latches any pending video frames, draws the mesh with the shared shader
 * program, and can take a screenshot. When the video is not an external texture, a second pass
 * draws a bitmap texture. That pass builds its program and texture lazily and rebuilds them after
 * every initSurface.
 */
package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.mesh.RoiMesh;
import com.syvolin.library360.utils.BitmapUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that displays the video frame on a planar mesh.
 */
public class PlanarModelRenderer extends ModelRenderer {

	/**
	 * Program used only by drawTextureQuad, created in restoreBlindSpotState.
	 */
	private int programHandle;
	/**
	 * 2D texture name from the most recent loadTexture call.
	 */
	private int textureId;
	private static String logTag = "PlanarModelRenderer";
	/**
	 * Cleared on every initSurface, so the next drawTextureQuad rebuilds the program and texture
	 * in the current context.
	 */
	private boolean textureLoaded = false;

	public PlanarModelRenderer(Context context, PanoramaController playerHolder) {
		super(context, playerHolder);
		Log.d(logTag, "PlanarModelRenderer init");

		@SuppressWarnings("unchecked")
		Hashtable<String,Object> model = new RoiMesh(this.playerHolder.getProjectionParams(),this.playerHolder.getRenderer().getVideoWidth(),this.playerHolder.getRenderer().getVideoHeight(), projectionSettings).buildMesh();
		// The mesh comes back as a Hashtable keyed by name, so each entry is cast to its real type
		// here.
		indexCount = (Integer) model.get("indexCount");
		vertexCount = (Integer) model.get("vertexCount");

		float[] vertexArray = (float[]) model.get("vertexArray");
		short[] indexArray = (short[]) model.get("indexArray");

		//setup vertex array buffer
		vertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinding to 0 makes glBufferData in initSurface read from the first float. The buffer
		// is direct and in native order because GL reads its memory as-is, at 4 bytes per float.
		vertexBuffer.put(vertexArray).position( 0 );

		//setup index array buffer
		indexBuffer = ByteBuffer.allocateDirect(indexArray.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// Indices are 16-bit shorts, 2 bytes each, drawn later as GL_UNSIGNED_SHORT.
		indexBuffer.put(indexArray).position(0);

		// Initialize the texture transformation matrix with an identity matrix.
		Matrix.setIdentityM(stMatrix, 0);
	}

	/**
	 * Deals with drawing the next video frame.
	 *
	 */
	@Override
	public void drawFrame(GL10 unused) {
		// A released renderer draws nothing and touches no GL state.
		if(released) return;
		
		// The frame counters are read and changed under the instance lock.
		synchronized (this) {
			if (pendingFrames > 0) {
				// Drains every frame that has arrived. Each updateTexImage latches the next one,
				// and only the last frame's transform matrix is kept.
				while (consumedFrames != availableFrames) {
					surfaceTexture.updateTexImage();
					surfaceTexture.getTransformMatrix(stMatrix);
					pendingFrames--;
					consumedFrames++;
				}

				// Translate and then scale flip the texture's vertical axis to v' = 1 - v; for
				// example, v = 0.25 maps to 0.75.
				Matrix.translateM(stMatrix, 0, 0, 1, 0);
				Matrix.scaleM(stMatrix, 0, 1, -1, 1);
			}
		}

		// Playback state and the streamer frame are handled before the clear below.
		updatePlaybackState(syncPlayerState());
		renderStreamerFrame();

		// Draw video
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Setup runs on the first frame after needsShaderSetup is raised. Otherwise the existing
		// program is only bound.
		if (needsShaderSetup == true) {
			setupShaderProgram();
		}
		else {
			GLES20.glUseProgram(shaderProgram);
			checkGlError("glUseProgramOES");
		}

		// The flag is cleared only after setup, and the filters then receive the current video
		// size.
		if (needsShaderSetup == true) {
			needsShaderSetup = false;
			gpuFilters.setVideoSize(playerHolder.getRenderer().getVideoWidth(), playerHolder.getRenderer().getVideoHeight());
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		checkGlError("glActiveTexture");

		// Only an external video texture is bound here. The non-external case is drawn later by
		// drawTextureQuad.
		if (externalTexture == true) {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
			checkGlError("glBindTexture");

			GLES20.glUniform1i(textureUniformLocation, 0);
		}

		// Recomputed every frame so the letterbox follows changes in video size.
		updateViewport(surfaceWidth, surfaceHeight);

		// Use the vertex and index buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
		// Interleaved vertices hold 5 floats (20 bytes): the position is 3 floats at offset 0, and
		// the texture coordinate is 2 floats at byte 12.
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20, 0);
		checkGlError("glVertexAttribPointer maPositionOES");
		GLES20.glEnableVertexAttribArray(positionLocation);
		checkGlError("glEnableVertexAttribArray maPositionHandleOES");

		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, 12);
		checkGlError("glVertexAttribPointer maTextureHandleOES");
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		checkGlError("glEnableVertexAttribArray maTextureHandleOES");

		// Update projection settings
		projectionSettings.updateUniforms(shaderProgram, shaderProgram, aspectRatio, 0);

		// Prepare MVP matrix
		mvpMatrix = projectionSettings.getViewProjection(null, playerHolder, 1.0F, true, false, false);

		// Set the transform matrices used by the shader
		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);

		//draw frame
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
		// Index offset 0 points into the element buffer bound just above, not into client memory.
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

		// Cleanup
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		// Render to the screen
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glFlush();

		checkFilterThumbnail();

		if ( !externalTexture ) drawTextureQuad();

		// One thumbnail per request. The handler gets a single message and is then dropped, so
		// later screenshots notify no one until a new handler is set.
		if(screenshotRequested) {
			screenshotRequested = false;
			Log.e(logTag, "*** Doing screendump");
			previewBitmap = createFilterThumbnailBitmap(4);
			Log.e(logTag, "*** Doing screendump done");
			if (callbackHandler != null) {
				callbackHandler.sendEmptyMessage(-45235);
				callbackHandler = null;
			}
		}
	}

	/**
	 * After the base class handles the new size, the viewport is letterboxed within it.
	 */
	@Override
	public void onViewportChanged(GL10 unused, int width, int height) {
		Log.d(logTag, "onSurfaceChanged width: " + width + ", height: " + height);
		super.onViewportChanged( unused, width, height );
		updateViewport( width, height );
	}

	/**
	 * Uploads the CPU-side mesh into new GL buffer objects for this surface, then lets the base
	 * class finish its setup.
	 */
	@Override
	public void initSurface(GL10 unused, EGLConfig config) {
		Log.d(logTag, "onSurfaceCreated");
		textureLoaded = false;

		// Setup vertex buffer
		GLES20.glGenBuffers( 1, vertexBufferIds, 0 );
		GLES20.glGenBuffers( 1, indexBufferIds, 0 );

		// Zero is never a valid buffer name, so a zero id means generation failed, and the error
		// is only logged.
		if( vertexBufferIds[0] > 0 && indexBufferIds[0] > 0 )
		{
			// Transfer vertex data into vertex buffer
			GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0] );
			GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
					vertexBuffer, GLES20.GL_STATIC_DRAW );

			// Transfer index data into index buffer
			GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0] );
			GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
					indexBuffer, GLES20.GL_STATIC_DRAW );

			// Clean up
			GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
			GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
		}
		else
		{
			checkGlError( "glGenBuffers" );
		}

		super.initSurface(unused, config);
	}

	/**
	 * Fits the video's aspect ratio inside width x height and centres it. For example, a 1920x1080
	 * video (ratio 1.78) on a 1080x1920 view (ratio 0.56) gets 1080x607 at y = 656. The local
	 * aspectRatio hides the field of the same name.
	 */
	public void updateViewport( int width, int height ) {
		float fvw;
		float fvh;
		int vw;
		int vh;

		float aspectRatio = (float) videoWidth / (float) videoHeight;
		float viewRatio = (float) width / (float) height;

		if( viewRatio < aspectRatio ){
			fvw = width;
			fvh = width / aspectRatio;
		} else {
			fvh = height;
			fvw = height * aspectRatio;
		}

		vw = (int) fvw;
		vh = (int) fvh;

		// A zero video dimension makes the ratio NaN or infinite, so the whole surface is used
		// instead.
		if( videoWidth == 0 || videoHeight == 0 ){
			vw = width;
			vh = height;
		}

		int x = (width - vw) / 2;
		int y = (height - vh) / 2;
		GLES20.glViewport( x, y, vw, vh );
	}

	/**
	 * Creates a new texture on every call and uploads the bitmap to level 0. Clamp-to-edge and
	 * non-mipmap filtering keep non-power-of-two bitmaps usable under GLES 2.0.
	 */
	public void loadTexture( Bitmap bitmap ) {
		final int[] textureHandle = new int[1];
		GLES20.glGenTextures( 1, textureHandle, 0 );
		textureId = textureHandle[0];

		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

		GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );

	}

	/**
	 * Compiles the bitmap pass program and uploads the image from the current source URL. The GL
	 * texture keeps its own copy, so the bitmap is recycled right after the upload.
	 */
	private void restoreBlindSpotState() {
		programHandle = createProgram(getVertexShaderSource(), getFragmentShaderSource());
		Bitmap blindSpotBitmap = BitmapUtils.loadBitmap(playerHolder.getRenderer().getCurrentSourceUrl(), true);
		if (blindSpotBitmap != null) {
			loadTexture(blindSpotBitmap);
			blindSpotBitmap.recycle();
		}

		// Set even when no bitmap loaded, so loading is not retried until the next initSurface.
		textureLoaded = true;
	}

	/**
	 * Draws the same mesh buffers, in the same interleaved layout, with the bitmap texture and
	 * program.
	 */
	private void drawTextureQuad() {

		if( !textureLoaded ) restoreBlindSpotState();

		GLES20.glUseProgram( programHandle );
		checkGlError("glUseProgram" );

		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );

		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0] );

		GLES20.glVertexAttribPointer( positionLocation, 3, GLES20.GL_FLOAT, false, 20, 0 );
		checkGlError("glVertexAttribPointer maPositionOES" );

		GLES20.glEnableVertexAttribArray( positionLocation );
		checkGlError("glEnableVertexAttribArray maPositionHandleOES" );

		GLES20.glVertexAttribPointer( texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, 12 );
		checkGlError("glVertexAttribPointer maTextureHandleOES" );

		GLES20.glEnableVertexAttribArray( texCoordLocation );
		checkGlError("glEnableVertexAttribArray maTextureHandleOES" );

		// Update projection settings
		projectionSettings.updateUniforms(programHandle, programHandle, aspectRatio, 0);

		//draw frame
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
		GLES20.glDrawElements( GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0 );
		checkGlError( "glDrawElements" );

		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
		GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
	}

}
