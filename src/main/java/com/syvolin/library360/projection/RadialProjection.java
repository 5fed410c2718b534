/*
 * Maps between view directions and positions in a circular image, both on the CPU and in generated
 * GLSL. The parameter-table constructor fixes the mapping name, the angular limits, and the image
 * centre and radii. angleToRadius and radiusToAngle provide the CPU radial formulas for
 * angleToPoint and pointToAngle. getFragmentShader emits the per-mapping GLSL, and updateUniforms
 * feeds it, so getFragmentShader must run first because it records whether the rotation uniform
 * exists. getViewProjection builds the camera matrix from a PanoramaController's pan, tilt and
 * vertical field of view.
 */
package com.syvolin.library360.projection;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public class RadialProjection extends Projection {
    /**
     * Image-space centre of the mapping, taken from centerX/centerY or from the centerRadius
     * string.
     */
    protected PointF center;
    protected PointF radius;
    /**
     * angleToRadius and radiusToAngle reset this to 1/outerAngle on every call, so the formulas
     * never read the constructor value.
     */
    protected double scale;
    /**
     * Set by getFragmentShader; updateUniforms uploads the 2x2 texture rotation only when this is
     * true.
     */
    protected boolean rotationEnabled;
    protected float[] rotationMatrix;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Sentinel that makes the first updateUniforms call build rotationMatrix, unless
     * rotationDegrees equals it exactly.
     */
    protected float lastRotationDegrees;
    private double maxAngle;
    private double innerAngle;
    protected String radialMapping;
    protected double outerAngle;
    /**
     * Holds the constructor's table, because the ftheta formulas read innerAngle from it unscaled
     * on every call.
     */
    protected Hashtable<String, Object> params2;
    protected double[] tmpValues;
    private static final String TAG = RadialProjection.class.getSimpleName();
    private static final float RIGHT_ANGLE_RAD = (float) (90.0D * GeometryUtils.DEG_TO_RAD);
    private static final float STRAIGHT_ANGLE_RAD = (float) (180.0D * GeometryUtils.DEG_TO_RAD);

    public RadialProjection() {
        this.center = new PointF();
        this.radius = new PointF();
        this.scale = 1.0D;
        this.rotationEnabled = false;
        this.rotationMatrix = new float[4];
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.lastRotationDegrees = -999.9F;
    }

    public RadialProjection(Hashtable<String, Object> params) {
        super(params);
        this.center = new PointF();
        this.radius = new PointF();
        this.scale = 1.0D;
        this.rotationEnabled = false;
        this.rotationMatrix = new float[4];
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.lastRotationDegrees = -999.9F;
    }

    /**
     * outerAngle is required, and a missing entry fails on unboxing; it sets both outerAngle and
     * maxAngle, scaled by DEG_TO_RAD. innerAngle is optional and otherwise stays 0. The
     * centerRadius string is applied last, so it overrides the separate centre and radius keys.
     */
    public RadialProjection(Hashtable<String, Object> params, int viewWidth, int viewHeight) {
        super(params);
        this.center = new PointF();
        this.radius = new PointF();
        this.scale = 1.0D;
        this.rotationEnabled = false;
        this.rotationMatrix = new float[4];
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.lastRotationDegrees = -999.9F;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.params2 = params;
        this.radialMapping = (String) this.params2.get("radialMapping");
        this.outerAngle = (Double) this.params2.get("outerAngle") * GeometryUtils.DEG_TO_RAD;
        if (this.params2.containsKey("innerAngle")) {
            this.setInnerAngle(((Double) this.params2.get("innerAngle")).doubleValue() * GeometryUtils.DEG_TO_RAD);
        }

        this.setMaxAngle(((Double) this.params2.get("outerAngle")).doubleValue() * GeometryUtils.DEG_TO_RAD);
        if (params.containsKey("centerX")) {
            this.center.x = ((Number) params.get("centerX")).floatValue();
        }

        if (params.containsKey("centerY")) {
            this.center.y = ((Number) params.get("centerY")).floatValue();
        }

        if (params.containsKey("radiusX")) {
            this.radius.x = ((Number) params.get("radiusX")).floatValue();
        }

        if (params.containsKey("radiusY")) {
            this.radius.y = ((Number) params.get("radiusY")).floatValue();
        }

        if (params.containsKey("centerRadius") && !"".equals(params.get("centerRadius"))) {
            // Expects four whitespace-separated numbers in the order centre x, centre y, radius x,
            // radius y.
            String[] cr = ((String) params.get("centerRadius")).split("\\s+");
            this.center.x = Float.valueOf(cr[0].trim());
            this.center.y = Float.valueOf(cr[1].trim());
            this.radius.x = Float.valueOf(cr[2].trim());
            this.radius.y = Float.valueOf(cr[3].trim());
            // A zero radius component is derived from the other one through the view aspect;
            // radius y 0.5 in a 1920x1080 view gives radius x 0.5*1080/1920 = 0.28125.
            if (viewWidth > 0 && viewHeight > 0) {
                if (this.radius.x == 0.0F) {
                    this.radius.x = this.radius.y * (float)viewHeight / (float)viewWidth;
                }

                if (this.radius.y == 0.0F) {
                    this.radius.y = this.radius.x * (float)viewWidth / (float)viewHeight;
                }
            }
        }

    }

    public double getMaxAngle() {
        return this.maxAngle;
    }

    public void setMaxAngle(double maxAngle) {
        this.maxAngle = maxAngle;
    }

    public double getInnerAngle() {
        return this.innerAngle;
    }

    public void setInnerAngle(double innerAngle) {
        this.innerAngle = innerAngle;
    }

    /**
     * Inverse of pointToAngle. The rotation comes first, elevation picks the radial distance, and
     * azimuth picks the direction around center, scaled separately per axis.
     */
    @Override
    public PointF angleToPoint(PointF angle) {
        PointF rotated = this.rotatePoint(angle);
        PointF pt = new PointF();
        double r = this.angleToRadius((double)rotated.y);
        pt.x = (float)((double)this.center.x + Math.cos((double)rotated.x) * (double)this.radius.x * r);
        pt.y = (float)((double)this.center.y + Math.sin((double)rotated.x) * (double)this.radius.y * r);
        return pt;
    }

    /**
     * Elevation t is shifted by pi/2 before each formula, so t = -pi/2 lands on the centre at
     * radius 0. "equiangular" and unknown names fall to the default branch, which is the equisolid
     * formula. radialMapping must be non-null, because a switch on a null String throws. For
     * example, equisolid with outerAngle pi/2 gives scale 2/pi, and t = 0 gives 2*(2/pi)*sin(pi/4)
     * ≈ 0.900.
     */
    public double angleToRadius(double t) {
        this.scale = 1.0D / this.outerAngle;
        double r;
        switch(this.radialMapping) {
        case "stereographic":
            r = this.scale * 2.0D * Math.tan((t + 1.5707963267948966D) / 2.0D);
            break;
        case "equisolid":
            r = this.scale * 2.0D * Math.sin((t + 1.5707963267948966D) / 2.0D);
            break;
        case "ftheta":
            // Needs an innerAngle entry in params2.
            r = this.scale * (t - ((Number)this.params2.get("innerAngle")).doubleValue());
            break;
        case "gnomical":
            r = this.scale * Math.tan(t + 1.5707963267948966D);
            break;
        case "orthographic":
            r = this.scale * Math.sin(t + 1.5707963267948966D);
            break;
        default:
            r = this.scale * 2.0D * Math.sin((t + 1.5707963267948966D) / 2.0D);
        }

        return r;
    }

    /**
     * Reverses each branch of angleToRadius, so r ≈ 0.900 in the equisolid example returns t ≈ 0.
     * The asin branches give NaN once r passes their domain, for example equisolid with r above
     * 2*scale.
     */
    public double radiusToAngle(double r) {
        this.scale = 1.0D / this.outerAngle;
        double t;
        switch(this.radialMapping) {
        case "stereographic":
            t = Math.atan2(r, this.scale * 2.0D) * 2.0D - 1.5707963267948966D;
            break;
        case "equisolid":
            t = Math.asin(r / (this.scale * 2.0D)) * 2.0D - 1.5707963267948966D;
            break;
        case "ftheta":
            t = r / this.scale + ((Number)this.params2.get("innerAngle")).doubleValue();
            break;
        case "gnomical":
            t = Math.atan2(r, this.scale) - 1.5707963267948966D;
            break;
        case "orthographic":
            t = Math.asin(r / this.scale) - 1.5707963267948966D;
            break;
        default:
            t = Math.asin(r / (this.scale * 2.0D)) * 2.0D - 1.5707963267948966D;
        }

        return t;
    }

    @Override
    public String getVertexShader() {
        // directionForAngle turns (azimuth, elevation) into a unit vector with elevation along y,
        // and defining INVERT_X negates the azimuth first. vw_unwarp stores that vector in a
        // varying, so each fragment receives an interpolated direction.
        return "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nvarying vec3 unwarp_direction;\nvec3 directionForAngle(vec2 angle) { return vec3(cos(angle.x) * cos(angle.y), sin(angle.y), -sin(angle.x) * cos(angle.y)); }\nvoid vw_unwarp(vec2 angle) {\n#ifdef INVERT_X\n  unwarp_direction = directionForAngle(angle * vec2(-1.0, 1.0));\n#else\n  unwarp_direction = directionForAngle(angle);\n#endif\n}\nvec4 vw_getGlPosition() { return uMVPMatrix * aPosition; }\n";
    }

    @Override
    public String getFragmentShader(boolean useOESTexture, boolean enableRotation, boolean isMotorola) {
        // Recorded so that updateUniforms knows whether uRotationDegrees exists in the program.
        this.rotationEnabled = enableRotation;
        String rotationUniformDeclaration = "";
        String rotationCode = "";
        if (enableRotation) {
            rotationUniformDeclaration = "uniform mat2 uRotationDegrees;\n";
            rotationCode = "  texCoord = (texCoord - 0.5) * uRotationDegrees;\n  texCoord += 0.5;\n";
        }

        // A u_eye of 0 samples the whole texture; any other value takes the left half, and 2
        // shifts to the right half. The equiangular variant splits top and bottom instead.
        String adjustTexCoords = "  if (u_eye != 0.0) { texCoord.x = texCoord.x / 2.0; \n    if (u_eye == 2.0) { texCoord.x = texCoord.x + 0.5; } }\n";
        if (this.radialMapping.equals("equiangular")) {
            adjustTexCoords = "  if (u_eye != 0.0) { texCoord.y = texCoord.y / 2.0; \n    if (u_eye == 2.0) { texCoord.y = texCoord.y + 0.5; } }\n";
        }

        // On the device models matched here, when the device flag is set and the view is wider
        // than 1440, x is scaled by 9/16, and this replaces the eye split.
        if (isMotorola && this.viewWidth > 1440 && (Build.MODEL.toLowerCase().contains("xt1635-03") || Build.MODEL.toLowerCase().contains("xt1635-02") || Build.MODEL.toLowerCase().contains("xt1635-01")) && Build.MANUFACTURER.toLowerCase().equals("motorola")) {
            adjustTexCoords = "  texCoord.x = texCoord.x / 16.0 * 9.0; \n";
        }

        String frag_header = "uniform mat4 uSTMatrix;\nuniform mat3 u_unwarpRotation;\nuniform vec2 u_center;\nuniform vec2 u_radius;\nuniform float u_fscale;\nuniform float u_innerAngle;\nuniform float u_radiusMin;\nuniform float u_radiusMax;\nvarying vec3 unwarp_direction;\nuniform float u_eye;\n" + rotationUniformDeclaration;
        // The coordinate is the row vector (point, 0, 0) times uSTMatrix, then rotated and
        // eye-adjusted. fragTex returns the same coordinate without sampling.
        String fragColor = "vec4 vw_getFragColor() {\n  vec2 texCoord = (vec4(vw_unwarpFragment(),0.0,0.0) * uSTMatrix).xy;\n" + rotationCode + adjustTexCoords + "  return texture2D(sTexture, texCoord);\n}\n";
        String fragTex = "vec2 vw_getTexCoord() {\n  vec2 texCoord = (vec4(vw_unwarpFragment(),0.0,0.0) * uSTMatrix).xy;\n" + rotationCode + adjustTexCoords + "  return texCoord;\n}\n";
        String angle2radius = null;
        // The GLSL formulas measure t from u_innerAngle, while the CPU versions offset by pi/2;
        // equiangular and ftheta are simply linear in t.
        switch(this.radialMapping) {
        case "equiangular":
        case "ftheta":
            angle2radius = "float proj_angleToRadius(float t){ return u_fscale * t; }\n";
            break;
        case "equisolid":
            angle2radius = "float proj_angleToRadius(float t){ return u_fscale * 2.0 * sin((t - u_innerAngle) * 0.5); }\n";
            break;
        case "gnomical":
            angle2radius = "float proj_angleToRadius(float t){ return u_fscale * tan(t - u_innerAngle); }\n";
            break;
        case "orthographic":
            angle2radius = "float proj_angleToRadius(float t){ return u_fscale * sin(t - u_innerAngle); }\n";
            break;
        case "stereographic":
            angle2radius = "float proj_angleToRadius(float t){ return u_fscale * 2.0 * tan((t - u_innerAngle) * 0.5); }\n";
        }

        // Elevation is 90 degrees plus asin(direction.y), so straight down is 0 and straight up is
        // 180 degrees. Fragments whose radius falls outside [u_radiusMin, u_radiusMax] are
        // discarded, and the azimuth comes from the normalised xz direction.
        String frag_unwarp = "vec2 vw_unwarpFragment() {\n  vec3 direction = normalize(u_unwarpRotation * unwarp_direction);\n  float radius = proj_angleToRadius(radians(90.) + asin(direction.y));\n  if (radius < u_radiusMin || radius > u_radiusMax) discard;\n  vec2 point = u_center + normalize(direction.xz) * u_radius * radius;\n  return point;\n}\n";
        return frag_header + angle2radius + frag_unwarp + fragColor + fragTex;
    }

    @Override
    public void updateUniforms(int bufferWidth, int program, float rotationDegrees, int side) {
        // glUniform calls ignore a location of -1, so absent uniforms do not fail here, while
        // checkGlError throws on any recorded error.
        int centerLoc = GLES20.glGetUniformLocation(program, "u_center");
        int radiusLoc = GLES20.glGetUniformLocation(program, "u_radius");
        int fscaleLoc = GLES20.glGetUniformLocation(program, "u_fscale");
        int radiusMinLoc = GLES20.glGetUniformLocation(program, "u_radiusMin");
        int radiusMaxLoc = GLES20.glGetUniformLocation(program, "u_radiusMax");
        int innerAngleLoc = GLES20.glGetUniformLocation(program, "u_innerAngle");
        int unwarpRotLoc = GLES20.glGetUniformLocation(program, "u_unwarpRotation");
        int eyeLoc = GLES20.glGetUniformLocation(program, "u_eye");
        GLES20.glUniform2f(centerLoc, this.center.x, this.center.y);
        GLES20.glUniform2f(radiusLoc, this.radius.x, this.radius.y);
        checkGlError("glUniform2f center and radius");
        if (eyeLoc >= 0) {
            GLES20.glUniform1f(eyeLoc, (float)side);
        }

        float fscale = 1.0F;
        double innerAngle = this.getInnerAngle();
        double maxAngle = this.getMaxAngle();
        // With innerAngle 0, each fscale makes the shader radius at t = maxAngle exactly 1, which
        // matches u_radiusMax. For equisolid with maxAngle pi/2, fscale = 1/(2 sin(pi/4)) ≈
        // 0.7071, and 0.7071*2*sin(pi/4) = 1. Unlisted mappings keep fscale 1.
        switch(this.radialMapping) {
        case "stereographic":
            fscale = (float)(1.0D / (2.0D * Math.tan(maxAngle * 0.5D)));
            break;
        case "equisolid":
            fscale = (float)(1.0D / (2.0D * Math.sin(maxAngle * 0.5D)));
            break;
        case "ftheta":
            fscale = (float)(1.0D / maxAngle);
            break;
        case "equiangular":
            fscale = (float)((1.0F - 0.0F) / (maxAngle - innerAngle));
            innerAngle -= (double)(0.0F / fscale);
            break;
        case "gnomical":
            fscale = (float)(1.0D / Math.tan(maxAngle));
            break;
        case "orthographic":
            fscale = (float)(1.0D / Math.sin(maxAngle));
            break;
        default:
            break;
        }

        if (innerAngleLoc >= 0) {
            GLES20.glUniform1f(innerAngleLoc, (float)innerAngle);
        }

        GLES20.glUniform1f(fscaleLoc, fscale);
        GLES20.glUniform1f(radiusMinLoc, 0.0F);
        GLES20.glUniform1f(radiusMaxLoc, 1.0F);
        checkGlError("glUniform1f innerAngle, fscale and radiusMin/Max");
        // Right-multiplying orientationMatrix by scale(-1,1,1) negates its first column, so the
        // shader's direction has x flipped before the orientation applies.
        float[] invY = new float[16];
        Matrix.setIdentityM(invY, 0);
        Matrix.scaleM(invY, 0, -1.0F, 1.0F, 1.0F);
        Matrix.multiplyMM(invY, 0, this.orientationMatrix, 0, invY, 0);
        float[] m3 = new float[9];

        // Copies the upper-left 3x3 out of the column-major 4x4, where x is the column; m3 stays
        // column-major, hence transpose false.
        for(int x = 0; x < 3; ++x) {
            for(int y = 0; y < 3; ++y) {
                m3[x * 3 + y] = invY[x * 4 + y];
            }
        }

        GLES20.glUniformMatrix3fv(unwarpRotLoc, 1, false, m3, 0);
        checkGlError("glUniformMatrix3fv updateUniforms radialProjection");
        if (this.rotationEnabled) {
            // Rebuilt only when the angle changes, but uploaded on every call. Since the shader
            // multiplies the row vector on the left, coordinates turn by the negated angle; 90
            // degrees gives [0, 1, -1, 0].
            if (this.lastRotationDegrees != rotationDegrees) {
                this.lastRotationDegrees = rotationDegrees;
                double angle = (double)this.lastRotationDegrees * GeometryUtils.DEG_TO_RAD;
                float sin = (float)Math.sin(angle);
                float cos = (float)Math.cos(angle);
                this.rotationMatrix[0] = cos;
                this.rotationMatrix[1] = sin;
                this.rotationMatrix[2] = -sin;
                this.rotationMatrix[3] = cos;
            }

            int rotCenterLoc = GLES20.glGetUniformLocation(program, "uRotationDegrees");
            if (rotCenterLoc >= 0) {
                GLES20.glUniformMatrix2fv(rotCenterLoc, 1, false, this.rotationMatrix, 0);
            }
        }

    }

    /**
     * Modifies the caller's point in place, normalising it per axis to a unit circle. Example:
     * with centre and radius (0.5, 0.5), the point (1, 0.5) becomes (1, 0), giving azimuth 0 and
     * length 1. In equisolid with outerAngle pi/2, that length gives elevation ≈ 0.236.
     */
    public PointF pointToAngles(PointF point) {
        point.x -= this.center.x;
        point.y -= this.center.y;
        point.x /= this.radius.x;
        point.y /= this.radius.y;
        PointF angle = new PointF();
        angle.x = (float)Math.atan2(point.y, point.x);
        angle.x = this.passThrough(angle.x);
        angle.y = (float)this.radiusToAngle((double)point.length());
        return angle;
    }

    @Override
    public PointF pointToAngle(PointF point) {
        PointF angles = this.pointToAngles(point);
        return this.rotatePoint(angles);
    }

    private float passThrough(float x) {
        return x;
    }

    @Override
    public float[] getViewProjection(com.google.vrtoolkit.cardboard.Eye headTransform, PanoramaController camera, float aspect, boolean gyroActive, boolean updateViewRotation, boolean caliInProgress) {
        float[] projectionMatrix = new float[16];
        float[] viewMatrix = new float[16];
        float[] rotMVMatrix = new float[16];
        float zTranslation = 0.0F;
        if (gyroActive) {
            camera.updateAnimations();
        }

        if (updateViewRotation) {
            camera.refreshView();
        }

        float fov = (float)((double)camera.getVfov() * GeometryUtils.DEG_TO_RAD);
        // Wide fields of view move the camera back and narrow the perspective angle accordingly
        if (fov >= RIGHT_ANGLE_RAD) {
            // Moves back by up to one unit and recomputes the perspective angle from there. At
            // vfov 135 degrees, zTranslation = (90-135)/90 = -0.5, and 2*atan2(sin 67.5°, 0.5 +
            // cos 67.5°) ≈ 92.6 degrees. At 180 degrees the clamp gives -1 and a 90-degree
            // perspective.
            zTranslation = Math.max(-1.0F, (RIGHT_ANGLE_RAD - fov) / (STRAIGHT_ANGLE_RAD - RIGHT_ANGLE_RAD));
            float halfFov = fov * 0.5F;
            fov = (float)(2.0D * Math.atan2(Math.sin((double)halfFov), (double)-zTranslation + Math.cos((double)halfFov)));
        }

        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.rotateM(viewMatrix, 0, -camera.getTilt(), 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(viewMatrix, 0, camera.getPan(), 0.0F, 1.0F, 0.0F);
        Matrix.perspectiveM(projectionMatrix, 0, (float)((double)fov * GeometryUtils.RAD_TO_DEG), aspect, 0.1F, 10.0F);
        float[] translation = new float[16];
        Matrix.setIdentityM(translation, 0);
        Matrix.translateM(translation, 0, 0.0F, 0.0F, zTranslation);
        Matrix.multiplyMM(viewMatrix, 0, translation, 0, viewMatrix, 0);

        if (headTransform != null) {
            float[] headMatrix = headTransform.getEyeView();
            // Scale the horizontal eye offset depending on the pan angle
            if (headTransform.getType() != 0 && caliInProgress) {
                float pan = (float) camera.getPan();
                float ratio = pan;
                // For pan in [0, 360), this is a triangle wave of 90 at 0 and 180 and 0 at 90 and
                // 270, then divided by 90, so pan 45 gives 0.5. headMatrix[12] is the x
                // translation of the column-major eye view.
                if (pan >= 0.0F && pan < 90.0F) {
                    ratio = 90.0F - pan;
                } else if (pan >= 90.0F && pan < 180.0F) {
                    ratio = pan - 90.0F;
                } else if (pan >= 180.0F && pan < 270.0F) {
                    ratio = 90.0F - (pan - 180.0F);
                } else {
                    ratio = pan - 270.0F;
                }

                ratio /= 90.0F;
                headMatrix[12] *= ratio;
            }

            Matrix.multiplyMM(viewMatrix, 0, headMatrix, 0, viewMatrix, 0);
        }

        Matrix.multiplyMM(rotMVMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        return rotMVMatrix;
    }

    /**
     * Reads one error flag; if it is not GL_NO_ERROR (0), logs it and throws, which aborts the
     * caller.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != 0) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
