/*
 * Base class for mapping view angles (pan and tilt in radians) onto image coordinates. The
 * constructor reads an orientation rotation and a region-of-interest transform from the params
 * table. rotatePoint converts an angle to a unit direction, rotates it by the orientation matrix
 * and converts it back; subclasses call it before their own mapping in angleToPoint. Subclasses
 * also supply GLSL snippets and a view-projection matrix, and updateUniforms uploads the
 * orientation's 3x3 part.
 */
package com.syvolin.library360.projection;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public abstract class Projection {
	/**
	 * Column-major: the second column negates y and the fourth adds 1, so y maps to 1 - y. This is
	 * the same matrix createFlipMatrix builds.
	 */
	public static final float[] flipMatrix = { 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1 };
	
	/**
	 * Set to the identity by the params constructor. The no-argument constructor leaves it all
	 * zero.
	 */
	protected float[] orientationMatrix = new float[16];
	
    protected String orientation;
    protected Matrix roiMatrix;
    protected Matrix roiInvertMatrix;
    protected String roi;

    protected double panMin;
    protected double panRange;
    protected double tiltRange;
    protected double tiltMax;
    protected float aspect;
    /**
     * Holds the lower tilt bound, as passed to setOffset.
     */
    private double offset;

    protected Hashtable<String, Object> params = new Hashtable<String, Object>();

    public Projection() {}

    public Projection(Hashtable<String, Object> params) {
        android.opengl.Matrix.setIdentityM(orientationMatrix, 0);

        // The type key must be present. Planar projections keep the identity orientation.
        if (!params.get("type").equals("planar")){
            if (params.containsKey("orientation")){
                orientation = (String) params.get("orientation");
                orientationMatrix = GeometryUtils.parseOrientationMatrix(orientation);
            }
        }
        roiMatrix = new Matrix();
        roiInvertMatrix = new Matrix();

        // roi is four whitespace-separated tokens x y w h. Each token is either plain or ends in %
        // and is divided by 100, so "25%" becomes 0.25. Fewer than four tokens throws an array
        // index error.
        if (params.containsKey("roi") && !params.get("roi").equals("")){
            roi = (String) params.get("roi");
            String[] roiInfo = roi.split("\\s+");
            float roiX = 0.0f;
            float roiY = 0.0f;
            float roiW = 1.f;
            float roiH = 1.f;

                if (roiInfo[0].trim().contains("%")){
                    String temp= roiInfo[0].trim();
                    temp = temp.substring(0, temp.length()-1);
                    roiX = (float) Float.valueOf(temp)/100.f;
                } else {
                    roiX = Float.valueOf(roiInfo[0].trim());
                }
                if (roiInfo[1].trim().contains("%")){
                    String temp= roiInfo[1].trim();
                    temp = temp.substring(0, temp.length()-1);
                    roiY = (float) Float.valueOf(temp)/100.f;
                } else {
                    roiY = Float.valueOf(roiInfo[1].trim());
                }
                if (roiInfo[2].trim().contains("%")){
                    String temp= roiInfo[2].trim();
                    temp = temp.substring(0, temp.length()-1);
                    roiW = (float) Float.valueOf(temp)/100.f;
                } else {
                    roiW = Float.valueOf(roiInfo[2].trim());
                }
                if (roiInfo[3].trim().contains("%")){
                    String temp= roiInfo[3].trim();
                    temp = temp.substring(0, temp.length()-1);
                    roiH = (float) Float.valueOf(temp)/100.f;
                } else {
                    roiH = Float.valueOf(roiInfo[3].trim());
                }
            // Scaling is followed by translation, so p maps to (w·p.x - x, h·p.y - y). For roi
            // "10% 0 50% 100%", x = 0.5 maps to 0.15. If w or h is 0, invert fails and leaves
            // roiInvertMatrix as the identity.
            roiMatrix.setScale(roiW, roiH);
            roiMatrix.postTranslate(-roiX, -roiY);
            roiMatrix.invert(roiInvertMatrix);

        }
    }
    public double getOffset(){
        return offset;
    }

    public void setOffset(double tiltMin_){
       offset = tiltMin_;
    }

    public void setAspect(float aspect_) {
        aspect = aspect_;
    }
    public double getTiltMax() {
        return tiltMax;
    }

    public void setTiltMax(double tiltMax_) {
        tiltMax = tiltMax_;
    }

    public double getPanMin() {
        return panMin;
    }

    public void setPanMin(double panMin_) {
        panMin = panMin_;
    }


    public abstract PointF angleToPoint(PointF angle);

    public PointF rotatePoint(PointF angle) {
        float[] point3D = new float[4];
        // The direction has w = 1, so multiplyMV also applies the matrix's fourth column. With an
        // identity orientation the angle comes back unchanged, apart from pan wrapping to -π..π.
        float[] tempMatrix2 = angleToDirection(angle);
        android.opengl.Matrix.multiplyMV(point3D, 0, orientationMatrix, 0, tempMatrix2, 0);
        return directionToAngle(point3D);
    }

  public PointF directionToAngle(float[] direction) {
        PointF angle = new PointF();
        // This is the inverse of angleToDirection. Pan (π/2, 0) gives (0, 0, -1) and atan2(1, 0) =
        // π/2. Pan is limited to -π..π and tilt to -π/2..π/2.
        angle.x = (float) Math.atan2(-direction[2], direction[0]);
        angle.y = (float) Math.asin(direction[1]);
        return angle;
    }

  public float[] angleToDirection(PointF direction) {
        float[] dir = new float[] { (float) (Math.cos(direction.x) * Math.cos(direction.y)),
                (float) (Math.sin(direction.y)), (float) (-Math.sin(direction.x) * Math.cos(direction.y)), 1.0f };
        return dir;
    }

    public abstract String getVertexShader();
    public abstract String getFragmentShader(boolean externalTexture, boolean transformVideoTexture, boolean flipVideoTexture);

    public void updateUniforms(int renderIndex, int programHandle, float desiredAngle, int textureID) {
        int u_unwarpRotation = GLES20.glGetUniformLocation(programHandle, "u_unwarpRotation");
        float[] m = orientationMatrix;
        // Takes the upper-left 3x3, kept in column-major order.
        float[] rotation3 = { m[0], m[1], m[2], m[4], m[5], m[6], m[8], m[9], m[10] };
        GLES20.glUniformMatrix3fv(u_unwarpRotation, 1, false, rotation3, 0);
        ModelRenderer.checkGlError("glUniformMatrix3fv updateUniforms");
    }

    public float[] getOrientationMatrix(){
        return orientationMatrix;
    }

    public void setOrientationMatrix(float[] orientationMatrix_){
        // Stores the caller's array itself, so later changes to that array show up here.
        this.orientationMatrix = orientationMatrix_;
    }

  

    public PointF pointToAngle(PointF point) {
        Log.e(Projection.class.getSimpleName(), "pointToAngle() not implemented for this projection!");
        // Subclasses without an override get the origin after this log line.
        return new PointF(0, 0);
    }

    public String getOrientation() {
        return orientation;
    }
    
	public abstract float[] getViewProjection(com.google.vrtoolkit.cardboard.Eye renderer, PanoramaController content, float desiredAngle, boolean monoMode, boolean leftSide, boolean isEye);

	public static float[] createFlipMatrix() {
		// Builds a fresh array so the shared flipMatrix is never modified.
		float[] flip = new float[16];
		android.opengl.Matrix.setIdentityM(flip, 0);
        // Translating after setting the identity and then scaling maps y to 1 - y. Each call
        // returns a new array.
        android.opengl.Matrix.translateM(flip, 0, 0.0f, 1.0f, 0.0f);        
        android.opengl.Matrix.scaleM(flip, 0, 1.0f, -1.0f, 1.0f);
		return flip;
	}
}
