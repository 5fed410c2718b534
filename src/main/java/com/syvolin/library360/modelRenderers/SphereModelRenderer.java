/*
 * Renders the video on a 64-division sphere mesh under the current projection, optionally once per
 * Cardboard eye. Each drawFrame binds the video texture and then calls updateCamera. updateCamera
 * sets the view from the autopilot path, a recorded playback entry, or a waypoint, in that order
 * of priority, and produces the MVP matrix the draw uses. After the sphere, the blind-spot and
 * overlay renderers draw on top. Mesh upload and the vfov setup happen in initSurface. Timing
 * state (currentTimeMs, windowStart, windowEnd, lastTriggerTime) is shared with the base class and
 * carries over between frames.
 */
package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Vibrator;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.mesh.SphereMesh;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.projection.EquirectangularProjection;
import com.syvolin.library360.utils.BezierUtils;
import com.syvolin.library360.utils.GeometryUtils;
import com.google.vrtoolkit.cardboard.Eye;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that displays the video frame in a specified projection. Supports Cardboard GL.
 * 
 */
public class SphereModelRenderer extends ModelRenderer {

	private static String logTag = SphereModelRenderer.class.getSimpleName();

	public final static float HALF_PI_RADIANS = (float) (90.0 * GeometryUtils.DEG_TO_RAD);
	public final static float PI_RADIANS = (float) (180.0 * GeometryUtils.DEG_TO_RAD);

	/**
	 * Reset to 0 each frame and passed to the blind-spot renderer.
	 */
	protected float yawOffset = 0f;

	public SphereModelRenderer(Context context, PanoramaController playerHolder) {
		super(context, playerHolder);

		Log.d(logTag, "SphereModelRenderer init");

		// Create sphere mesh that will be used to render the video data
		int horizontalDivs = 64;
		@SuppressWarnings("unchecked")
		Hashtable<String,Object> model = new SphereMesh(this.playerHolder.getProjectionParams(), horizontalDivs, this.playerHolder.getRenderer().getVideoWidth(), this.playerHolder.getRenderer().getVideoHeight(), projectionSettings).buildMesh();
		indexCount = (Integer) model.get("indexCount");
		vertexCount = (Integer) model.get("vertexCount");

		// Unlike the planar renderer, the arrays are kept in inherited fields after the buffers
		// are filled.
		vertexArray = (float[]) model.get("vertexArray");
		indexArray = (short[]) model.get("indexArray");

		//setup vertex array buffer
		vertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexArray).position( 0 );

		//setup index array buffer
		indexBuffer = ByteBuffer.allocateDirect(indexArray.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indexArray).position(0);

		// Initialize the texture transformation matrix with an identity matrix
		Matrix.setIdentityM(stMatrix, 0);

	}

	/**
	 * Sends the point being tracked to the offset uniform in texture space. It stays (0,0) when
	 * point tracking is off or no point exists.
	 */
	protected void updateTextureOffset() {

		float _onCardboardTriggerOffsetId[] = new float[2];
		_onCardboardTriggerOffsetId[0] = 0.0f;
		_onCardboardTriggerOffsetId[1] = 0.0f;

		PointF tempPoint = null;

		if( pointEnabled ) {
			tempPoint = currentPoint;

			if( !precomputedPath && trackingPath){

				// The coordinates key is the scaled playback time truncated to int. The check
				// below guards against a missing or empty entry.
				int currentCoordsKey = (int) (currentTimeMs * timeScale);

				if (coordinates.size() > currentCoordsKey && coordinates.get(currentCoordsKey) != null && coordinates.get(currentCoordsKey).size() > 0) {
					ArrayList<PointF> currentCoordinateList = coordinates.get(currentCoordsKey);
					tempPoint = currentCoordinateList.get(0);
				}
			}

			// Outside radial mode, x in [0,1] becomes a reversed pan in degrees. For example, x =
			// 0.25 with rotationOffset 0 gives (270 + 180) % 360 = 90. The angles are converted to
			// radians before the projection maps them to a point.
			if (!radialMode && tempPoint != null) {
				float temp_pan = ((1f - tempPoint.x) * (360f) + 180f + rotationOffset) % 360f;
				double tilt = tempPoint.y * tiltScale + panOffset;

				tempPoint = projectionSettings.angleToPoint(new PointF((float) (temp_pan / GeometryUtils.RAD_TO_DEG), (float) (tilt / GeometryUtils.RAD_TO_DEG)));
			}
		}

		if( tempPoint != null ){
			_onCardboardTriggerOffsetId[0] = tempPoint.x;
			// The y value is flipped to match the texture's vertical axis.
			_onCardboardTriggerOffsetId[1] = 1 - tempPoint.y;
		}

		GLES20.glUniform2fv( offsetUniformLocation, 1, _onCardboardTriggerOffsetId, 0 );
	}

	/**
	 * Chooses the next autopilot target and how long to animate towards it, from a precomputed
	 * path or from real-time coordinates.
	 */
	protected void updateAutoPilot(){

		if( autoPilotRunning || previewMode){

			PointF autoPoint = null;
			long nearestCoordTimeMs = 0;

			// After a reset, the current point is re-aimed over half an interval.
			if( !precomputedPath && resetPending && currentPoint != null){

				resetPending = false;

				autoPoint = currentPoint;
				nearestCoordTimeMs = coordinateIntervalMillis / 2;
			}

			if( precomputedPath ) {

				// The precomputed lookup runs only once time leaves [windowStart, windowEnd), so a
				// single animation covers the whole window.
				if (currentTimeMs >= windowEnd || currentTimeMs < windowStart) {

					windowStart = currentTimeMs;

					if (coordinates == null && autoPilotThread != null) {

						coordinates = autoPilotThread.getCoordinates();

						if (coordinates != null) {
							rebuildSortedKeys();
						} else {
							// Status -1 from the thread switches to the real-time branch below,
							// which still runs in this same call.
							if (autoPilotThread.getStatus() == -1) {
								Log.d(logTag, "Falling back to using real-time AutoPilot");
								OffscreenRenderThread.stopThread(autoPilotThread);
								autoPilotThread = null;
								precomputedPath = false;
							}
						}
					}

					if( coordinates != null ){

						windowEnd = 0;

						// Rounds time down to a multiple of the interval, then looks for the next
						// one. For example, 2350 ms with a 500 ms interval searches for 2500.
						int nearestCoordTime = (currentTimeMs / coordinateIntervalMillis) * coordinateIntervalMillis;

						int s0 = Collections.binarySearch(sortedCoordinateKeys, nearestCoordTime + coordinateIntervalMillis);
						// A miss returns -(insertion point) - 1. This converts it to the first key
						// at or after the target, clamped to the last key.
						if (s0 < 0) s0 = -s0 - 1;
						if (s0 >= sortedCoordinateKeys.size()) s0 = sortedCoordinateKeys.size() - 1;

						nearestCoordTime = sortedCoordinateKeys.get(s0);
						ArrayList<PointF> currentCoordinateList = coordinates.get(nearestCoordTime);

						if( currentCoordinateList.size() > 0 ){

							// The next lookup happens when playback reaches this key.
							windowEnd = nearestCoordTime;

							autoPoint = currentCoordinateList.get(0);

							if( autoPoint.x >= 0 ){ // a negative x keeps the current point
								currentPoint = autoPoint;
							} else {
								autoPoint = currentPoint;
							}
						} else {
							autoPoint = currentPoint;
						}

						// The animation lasts until the key time, for example 2500 - 2350 = 150
						// ms.
						nearestCoordTimeMs = nearestCoordTime - currentTimeMs;
						windowStart = currentTimeMs;
					}
				}
			}

			// also runs when the precomputed path has just fallen back to real-time
			if( !precomputedPath ) {

				if (trackingPath) {

					// Time moving back before windowEnd, as after a seek, clears lastTriggerTime
					// so a target can fire again.
					if (currentTimeMs < windowEnd) {
						lastTriggerTime = 0;
					}
					windowEnd = currentTimeMs;

					// Example: 1000 ms, a 500 ms interval and timeScale 0.5 give timeDiff 750 and
					// step 250. That rounds to key 750, and timeToCoord = 750 / 0.5 - 1000 = 500
					// ms.
					int timeDiff = (int) ((currentTimeMs + coordinateIntervalMillis) * timeScale);
					float temp = coordinateIntervalMillis * timeScale;

					int nearestCoordTime = (int) (Math.round(timeDiff / temp) * temp);
					int timeToCoord = (int) (nearestCoordTime / timeScale - currentTimeMs);

					// Fires at most once until playback passes lastTriggerTime, which is the
					// moment the target is reached.
					if (currentTimeMs > lastTriggerTime
							&& nearestCoordTime >= 0
							&& coordinates != null
							&& coordinates.get(nearestCoordTime) != null) {

						autoPoint = coordinates.get(nearestCoordTime).get(0);

						nearestCoordTimeMs = timeToCoord;
						lastTriggerTime = currentTimeMs + timeToCoord;
					}
				}
			}

			// Converts the target into pan and tilt for animatePanTilt. Equirectangular and
			// non-radial projections scale the point directly, while radial mode on other
			// projections computes rotation angles from the initial orientation.
			if( autoPoint != null ) {

				PointF temp_autoPoint = null;

				if (projectionSettings instanceof EquirectangularProjection) {
					temp_autoPoint = GeometryUtils.scalePoint(autoPoint, panOffset, tiltScale);

					// shift pan by a quarter turn outside radial mode
					if (!radialMode) {
						temp_autoPoint.x = (temp_autoPoint.x + 90) % 360;
					}
				} else {
					if (radialMode) {
						temp_autoPoint = GeometryUtils.computeRotationAngles(
								initialOrientation,
								projectionSettings,
								autoPoint,
								flippedY
						);
					} else {
						temp_autoPoint = GeometryUtils.scalePoint(autoPoint, panOffset, tiltScale);
					}
				}

				playerHolder.animatePanTilt(
						temp_autoPoint.x,
						temp_autoPoint.y,
						nearestCoordTimeMs
				);
			}
		}
	}

    /**
     * No initial delay, 250 ms on, with -1 meaning no repeat. Any exception is swallowed, so a
     * failed vibration never interrupts rendering.
     */
    private void vibrate(){

        long[] pattern = {0, 250};

        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(pattern, -1);
        }catch (Exception vEx){}
    }

	/**
	 * Order matters here. The autopilot animates first, then waypoint edits apply at the current
	 * time. A playback entry then overrides waypoints. The MVP is built last, with the two flags
	 * true only when neither source set the view.
	 */
	protected void updateCamera( Eye transform ){

		if( autoPilotEnabled && !cardboardMode && pointEnabled) {
			updateAutoPilot();
		}

		if( addWayPointRequested ){
			addWayPointRequested = false;

			wayPointManager.addWayPoint(
                currentTimeMs * 0.001F,
                    playerHolder.getPan(),
					playerHolder.getTilt(),
                    playerHolder.getVfov(),
                    BezierUtils.Type.Default,
                    WayPointManager.PanDirections.SHORTEST);
            vibrate();
		}

		if( removeWayPointRequested ){
			removeWayPointRequested = false;
			if( wayPointManager.getWayPoints().size() > 0 ) {
				wayPointManager.removeWayPointAt(currentTimeMs * 0.001F);
				vibrate();
			}
		}

		WayPointManager.WayPoint wayPoint;
		PlaybackPositionManager.Entry playbackPoint;
		float offset = 0;

		auto:{
			if(autoRotating){
				// The auto-rotate offset in ms grows with elapsed time. For example, 3000 ms
				// elapsed over a 1000 ms duration gives 3 * 100 * 0.33 = 99.
				offset = (System.currentTimeMillis() - autoRotateStart) / autoRotateDuration * 100.0F * 0.33F;
			}
		}

		boolean inited = false;
		playback: {

			if( playbackEnabled && playbackPositionManager.hasSegments() ) {

				playbackPoint = playbackPositionManager.getEntry(playbackSegment, (float) currentTimeMs + offset, 1.7014117E38F);

				if (playbackPoint != null) {

					playerHolder.setPan(playbackPoint.getPan());
					playerHolder.setTilt(playbackPoint.getTilt());
					playerHolder.setVfov(playbackPoint.getFov());

					inited = true;
				}
			}
		}

		waypoints:{
			if(!inited && wayPointManager != null) {

				// Waypoint times are in seconds, so the millisecond time is scaled by 0.001.
				wayPoint = wayPointManager.getWayPointAt((float) (currentTimeMs + offset) * .001f, !playbackEnabled);

				if (wayPoint != null) {

					playerHolder.setPan(wayPoint.getPan());
					playerHolder.setTilt(wayPoint.getTilt());
					playerHolder.setVfov(wayPoint.getFov());

					inited = true;
				}
			}
		}

		mvpMatrix = projectionSettings.getViewProjection( transform, playerHolder, viewScale, !inited, !inited, sideBySide );

		// An entry is appended only while every recording condition holds and time has moved past
		// lastRecordedMs.
		if( watchMeMode
				&& recording
				&& currentTimeMs > lastRecordedMs
				&& !segmentHold
				&& recordEnabled
				&& playbackPositionManager.hasSegments() ){
			playbackPositionManager.addEntry( playbackSegment, currentTimeMs, playerHolder.getVfov(), playerHolder.getPan(), playerHolder.getTilt() );
		}
	}

	/**
	 * Synchronized as a whole, so it takes the same lock as other synchronized work on this
	 * renderer.
	 */
	@Override
	public synchronized void drawFrame(GL10 unused, Eye transform ) {
		if(released) return;

		yawOffset = 0;

		// On pause, the view jumps to fixed values and the flag is cleared, so this runs once per
		// pause.
		if (playerHolder.isPaused()) {
			playerHolder.setPan(120f);
			playerHolder.setTilt(90f);
			playerHolder.setHfov(250f);
			playerHolder.setVfov(250f);
			playerHolder.setPaused(false);
		}

		// The base drawFrame(GL10) runs only when not auto-rotating.
		if( !autoRotating ) super.drawFrame(unused);

		GLES20.glDisable(GLES20.GL_CULL_FACE);

		if( needsShaderSetup == true ) setupShaderProgram();
		else
		{
			GLES20.glUseProgram( shaderProgram );
			checkGlError("glUseProgramOES");
		}

		if( needsShaderSetup == true ) {
			needsShaderSetup = false;
			gpuFilters.setVideoSize( playerHolder.getRenderer().getVideoWidth(), playerHolder.getRenderer().getVideoHeight() );
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		checkGlError("glActiveTexture");

		// The same texture id is bound to the external OES target or to the 2D target, depending
		// on the texture kind.
		if (externalTexture) {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			checkGlError("glBindTexture");
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
		} else {
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, externalTextureId );
		}


		GLES20.glUniform1i(textureUniformLocation, 0);
		checkGlError("glUniform1i");

		// Must run before the MVP upload below, since updateCamera is what sets mvpMatrix.
		updateCamera( transform );

		// Use the vertex and index buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20, 0);
		checkGlError("glVertexAttribPointer maPositionOES");
		GLES20.glEnableVertexAttribArray(positionLocation);
		checkGlError("glEnableVertexAttribArray maPositionHandleOES");

		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, 12);
		checkGlError("glVertexAttribPointer maTextureHandleOES");
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		checkGlError("glEnableVertexAttribArray maTextureHandleOES");

		// 0 means a single view; 1 and 2 come from the Cardboard eye type.
		int eye = 0;

		//get current eye
		if( transform != null && sideBySide ) {
			eye = transform.getType();

			if (eye != 0) {

				float pan = playerHolder.getPan();
				boolean swap = false;


					// For example, with a DOWN orientation and pan 200, the eyes swap, so eye 1
					// becomes 2. Other orientations swap for pans in [0,180).
					if( initialOrientation == GeometryUtils.InitialOrientation.DOWN ){
						swap = pan >= 180;
					} else {
						swap = pan >= 0 && pan < 180;
					}

				// swap eyes depending on pan and initial orientation
				if (swap) {
					if (eye == 1) {
						Log.e(logTag, "swapping eyes!");
						eye = 2;
					} else {
						eye = 1;
					}
				}

			}
		}

		// Side-by-side drawing without an Eye defaults to eye 1.
		if( sideBySide && eye == 0 ) eye = 1;

		// Update projection settings
		projectionSettings.updateUniforms(shaderProgram, shaderProgram, aspectRatio, eye);

		// Set the transform matrices used by the shader
		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

		// A location of -1 means the shader lacks that uniform, so the upload is skipped.
		if( stMatrixLocation >= 0 ) {
			GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
		}

		// bind texture offset
		if( textureOffsetEnabled && offsetUniformLocation >= 0 ){
			updateTextureOffset();
		}

		//draw frame
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
		GLES20.glDrawElements( GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0 );
		checkGlError("glDrawElements");

		// Cleanup
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		checkFilterThumbnail();


		// The copy keeps anything the blind-spot renderer does to its matrix out of mvpMatrix.
		float[] temp_mvpMatrix = Arrays.copyOf( mvpMatrix, mvpMatrix.length );

		if (blindSpotRenderer != null && !isClearColorWhite() ) {
			blindSpotRenderer.drawFrame( temp_mvpMatrix, yawOffset, eye );
		}

		if (overlayRenderer != null) {
			overlayRenderer.draw(null, surfaceWidth, surfaceHeight, transform);
		}

		// Same single-shot screenshot handling as the planar renderer.
		if(screenshotRequested) {
			screenshotRequested = false;
			previewBitmap = createFilterThumbnailBitmap(4);
			if (callbackHandler != null) {
				callbackHandler.sendEmptyMessage(-45235);
				callbackHandler = null;
			}
		}
	}

	/**
	 * Uses the full surface, with a perspective built from the current vfov, the surface aspect
	 * ratio, and near and far planes of 0.1 and 10.
	 */
	@Override
	public void onViewportChanged(GL10 unused, int width, int height) {
		Log.d(logTag, "onSurfaceChanged width: " + width + ", height: " + height);
		super.onViewportChanged( unused, width, height );
		GLES20.glViewport( 0, 0, width, height);
		float fov;
		
		fov = playerHolder.getVfov();
		Matrix.perspectiveM(projectionMatrix, 0, fov, (float)width / (float)height, 0.1f, 10.0f );

	}

	@Override
	public void initSurface(GL10 unused, EGLConfig config) {
		Log.d( logTag, "onSurfaceCreated" );

		{	
			// The projection parameter holds vfov in radians and is converted to degrees for the
			// controller.
			float vfov = ((Number) playerHolder.getProjectionParams().get( "vfov" )).floatValue()
					* (float) GeometryUtils.RAD_TO_DEG;
			playerHolder.setVfov(vfov);
		}

		// Setup vertex and index array buffer
		GLES20.glGenBuffers( 1, vertexBufferIds, 0 );
		GLES20.glGenBuffers( 1, indexBufferIds, 0 );

		if( vertexBufferIds[0] > 0 && indexBufferIds[0] > 0 )
		{
			// Transfer vertex data into vertex buffer
			GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0] );
			// Same upload as the planar renderer: 4 bytes per float and 2 per index, with a zero
			// id meaning generation failed.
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
}
