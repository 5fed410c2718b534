/*
 * Displays a flat image. Angles are treated as plain 2D coordinates: the vertex snippet passes
 * them on as a direction with z 0, and the fragment snippet multiplies that by the texture
 * transform before sampling. getViewProjection builds an orthographic matrix, shifted by the
 * controller's offset and sized by its zoom. angleToPoint is not supported and returns null.
 */
package com.syvolin.library360.projection;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.syvolin.library360.navigation.PanoramaController;

import java.util.Hashtable;

public class PlanarProjection extends Projection {
	
	public PlanarProjection(Hashtable<String, Object> params) {
		super(params);		
	}
	
	public PlanarProjection() {
		super();
	}
	
	@Override
	public PointF angleToPoint(PointF angle){
		// Callers get null here, not a point.
		return null;
	}

	@Override
	public String getFragmentShader(boolean externalTexture, boolean transformVideoTexture, boolean flipVideoTexture) {
		StringBuilder result = new StringBuilder();
		result.append("" +
			"varying vec3 unwarp_direction;\n" +
			"uniform mat4 uSTMatrix;\n" +
			"" +
			"vec4 vw_getFragColor() {\n" +	
			"  vec2 texCoord = (vec4(unwarp_direction,0.0) * uSTMatrix).xy;\n" +
			"  return texture2D(sTexture, texCoord);\n" +
			"}\n" +
			"vec2 vw_getTexCoord() { return (vec4(unwarp_direction,0.0) * uSTMatrix).xy; }\n");
		return result.toString();
	}

	@Override
	public String getVertexShader() {
		StringBuilder result = new StringBuilder();
		result.append("" +
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uSTMatrix;\n" +
			"uniform mat3 u_unwarpRotation;\n" +
			"varying vec3 unwarp_direction;\n" +
			"void vw_unwarp(vec2 angle) { unwarp_direction = vec3(angle.xy, 0.0); }\n" +
			"vec4 vw_getGlPosition() { return uMVPMatrix * aPosition; }\n");
		return result.toString();
	}

	@Override
	public void updateUniforms(int renderIndex, int programHandle, float desiredAngle, int textureID) {
		// Only the base upload of the orientation's 3x3 rotation happens here.
		super.updateUniforms(renderIndex, programHandle, desiredAngle, textureID);
	}
	
	@Override
	public float[] getViewProjection(com.google.vrtoolkit.cardboard.Eye renderer, PanoramaController content, float desiredAngle, boolean monoMode, boolean leftSide, boolean isEye) {
		// Animations are advanced here only in mono mode.
		if (monoMode) {
			content.updateAnimations();
		}
		float[] projection = new float[16];
        float[] view = new float[16];
        float[] result = new float[16];
        float[] tmp = new float[16];
        
        int width = content.getRenderer().getVideoWidth();
        int height = content.getRenderer().getVideoHeight();
        
        Matrix.setIdentityM(view, 0);
        
        float zoomValue = content.getZoom();
        PointF trueOffset = content.computeOffset(width, height);
        Matrix.setIdentityM(tmp, 0);
        // The view is just a translation by the controller's offset, computed from the video size.
        Matrix.translateM(tmp, 0, trueOffset.x, trueOffset.y, 0.0f);
        Matrix.multiplyMM(view, 0, tmp, 0, view, 0);
        
        // Bottom = zoom and top = -zoom flip y. The visible half-width equals zoom, so a zoom of 1
        // shows -1..1 on each axis.
        Matrix.orthoM(projection, 0,-zoomValue, zoomValue, zoomValue, -zoomValue, -1.0f, 1.0f);
        Matrix.multiplyMM(result, 0, projection, 0, view, 0);
        return result;
	}
}
