/*
 * Maps pan/tilt angles to and from normalized texture coordinates of a latitude-longitude image,
 * and supplies GLSL snippets and uniforms that do the same per fragment. The constructor reads pan
 * and tilt bounds from the params table and stores tiltMin as the offset. angleToPoint applies the
 * orientation rotation and the ROI matrix around a linear scaling, and pointToAngle inverts only
 * that linear part. In the shaders, the vertex side passes a view direction and the fragment side
 * turns it back into angles, normalized by the u_angleMin and u_angleRange uniforms that
 * updateUniforms sets.
 */
package com.syvolin.library360.projection;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.syvolin.library360.modelRenderers.ModelRenderer;

import java.util.Hashtable;

public class EquirectangularProjection extends RadialProjection {
    private static final String TAG = EquirectangularProjection.class.getSimpleName();

    public EquirectangularProjection(Hashtable<String, Object> params) {
        super(params);

        // All five keys must be present as Numbers, or unboxing throws. ProjectionList fills them
        // for non-planar types.
        this.setPanMin(((Number) params.get("panMin")).doubleValue());
        this.panRange = ((Number) params.get("panRange")).doubleValue();
        this.setTiltMax(((Number) params.get("tiltMax")).doubleValue());
        this.setOffset(((Number) params.get("tiltMin")).doubleValue());
        this.tiltRange = ((Number) params.get("tiltRange")).doubleValue();

        // Pan span over tilt span, so a full sphere of 2π by π gives 2.
        this.setAspect((float) (this.panRange / this.tiltRange));

    }

    public EquirectangularProjection() {
        super();
    }

    @Override
    public PointF angleToPoint(PointF angle) {
        PointF pt = this.rotatePoint(angle);
        PointF p = new PointF();

        // Tilt is measured downward from tiltMax. With panMin 0, panRange 2π, tiltMax π/2 and
        // tiltRange π, the angle (π, 0) gives (0.5, 0.5).
        float coord[] = new float[]{
                (float) ((pt.x - this.getPanMin()) / this.panRange),
                (float) ((this.getTiltMax() - pt.y) / this.tiltRange)};
        // roiMatrix comes from Projection's constructor and is the identity when no roi was given.
        roiMatrix.mapPoints(coord);
        p.x = coord[0];
        p.y = coord[1];
        return p;
    }

    @Override
    public PointF pointToAngle(PointF point) {
        // This is the inverse of the linear step in angleToPoint, without the orientation or ROI
        // steps. (0.5, 0.5) returns (π, 0) with the values above.
        PointF angle = new PointF();
        angle.x = (float) (point.x * panRange + this.getPanMin());
        angle.y = (float) (this.getTiltMax() - point.y * this.tiltRange);
        return angle;
    }

    @Override
    public String getVertexShader() {
        StringBuilder result = new StringBuilder();
        // directionForAngle uses the same formula as Projection.angleToDirection. aPosition and
        // sTexture are not declared in these snippets, so the program that includes them must
        // declare both.
        result.append("" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "varying highp vec3 v_direction;\n" +
                "vec3 directionForAngle(vec2 angle) {" +
                " return vec3(cos(angle.x) * cos(angle.y), " +
                "sin(angle.y), " +
                "-sin(angle.x) * cos(angle.y)); }\n" +
                "void vw_unwarp(vec2 angle) { v_direction = directionForAngle(angle); }\n" +
                "vec4 vw_getGlPosition() { return uMVPMatrix * aPosition; }\n");
        return result.toString();
    }

    @Override
    public String getFragmentShader(boolean externalTexture, boolean transformVideoTexture, boolean flipVideoTexture) {
        Log.e(TAG, "getProjectionFragmentShader() isVideo:" + externalTexture + " doRotation:" + transformVideoTexture);
        // Calling this method also records transformVideoTexture in rotationEnabled, so it changes
        // state as well as returning text.
        this.rotationEnabled = transformVideoTexture;

        StringBuilder result = new StringBuilder();
        result.append("" +
                "uniform mat3 u_unwarpRotation;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "uniform vec2 u_angleMin;\n" +
                "uniform vec2 u_angleRange;\n" +
                "varying highp vec3 v_direction;\n" +
                "vec2 vw_unwarpFragment() {\n" +
                "  vec3 direction = u_unwarpRotation * v_direction;\n");

        // GLSL's two-argument atan(y, x) returns -π..π, and asin returns -π/2..π/2. These are the
        // ranges that u_angleMin and u_angleRange normalize into 0..1.
        result.append("" +
                "  vec2 angle = vec2( atan(direction.x, direction.z), asin(direction.y) );\n");
        result.append("" +
                "  vec2 point = (angle - u_angleMin) / u_angleRange;\n" +
                "  return point;\n" +
                "}\n" +
                "vec2 vw_getTexCoord() {\n" +
                "  return (vec4(vw_unwarpFragment(),0.0,0.0) * uSTMatrix).xy;\n" +
                "}\n" +
                "vec4 vw_getFragColor() {\n" +
                "  return texture2D(sTexture, vw_getTexCoord());\n" +
                "}\n");
        return result.toString();
    }

    @Override
    public void updateUniforms(int renderIndex, int programHandle, float desiredAngle, int textureID) {
        int u_unwarpRotation = GLES20.glGetUniformLocation(programHandle, "u_unwarpRotation");
        GLES20.glUniformMatrix3fv(u_unwarpRotation, 1, false, orientationMatrix, 0);
        ModelRenderer.checkGlError("glUniformMatrix3fv updateUniforms");

        int u_angleMin = GLES20.glGetUniformLocation(programHandle, "u_angleMin");
        // Pan starts at -π to match the atan range, and tilt starts at the stored offset. With
        // tiltMin -π/2 and tiltRange π, asin values of -π/2..π/2 map to 0..1.
        GLES20.glUniform2f(u_angleMin, -3.1415927f, (float) this.getOffset());

        int u_angleRange = GLES20.glGetUniformLocation(programHandle, "u_angleRange");
        GLES20.glUniform2f(u_angleRange, (float) this.panRange, (float) this.tiltRange);

        float[] rotation = new float[16];

        Matrix.setIdentityM(rotation, 0);
        // A quarter turn about y, given in degrees as rotateM takes them.
        Matrix.rotateM(rotation, 0, (float) Math.toDegrees(0.0f - Math.PI / 2), 0, 1, 0);

        // rotateM and scaleM both multiply on the right, so the matrix is Ry(-90°)·S and applies
        // the x mirror first. On (cos a cos t, sin t, -sin a cos t) this yields (sin a cos t, sin
        // t, -cos a cos t), for which the shader's atan(x, z) gives π - a.
        Matrix.scaleM(rotation, 0, -1, 1, 1);
        Matrix.multiplyMM(rotation, 0, orientationMatrix, 0, rotation, 0);

        // upper-left 3x3 of the 4x4 rotation
        float[] rotation3x3 = new float[9];
        // Both arrays are column-major: element (row, col) sits at col·4+row in the 4x4 and at
        // row+col·3 in the 3x3. This keeps transpose=false correct for the upload.
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                rotation3x3[row + col * 3] = rotation[(col * 4) + row];
            }
        }
        int unwarp = GLES20.glGetUniformLocation(programHandle, "u_unwarpRotation");
        GLES20.glUniformMatrix3fv(unwarp, 1, false, rotation3x3, 0);
        ModelRenderer.checkGlError("glUniformMatrix3fv updateUniforms");
    }

}
