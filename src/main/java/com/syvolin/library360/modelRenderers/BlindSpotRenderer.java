package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.ETC1Util;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.syvolin.library360.mesh.GridMesh;
import com.syvolin.library360.mesh.SphereMesh;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.projection.Projection;
import com.syvolin.library360.projection.RadialProjection;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Hashtable;

/**
 * Fills the blind spot of radial (fisheye) content: the part of the sphere beyond the lens'
 * field of view, which the projection's shader leaves empty. It draws the same mesh as the model
 * with a shader that keeps only the fragments past the lens edge and colours them by mode:
 * MIRROR reflects the picture at the lens edge, FACETS repeats the edge ring as flat facets, MAPS
 * shows a map drawn by a GLLinearLayout into a surface texture, CUSTOM the ".pkm" image stored
 * beside the clip. Drawing and GL work happen on the GL thread of the renderer that owns it.
 */
public class BlindSpotRenderer {

    private static final String TAG = BlindSpotRenderer.class.getSimpleName();

    public enum Mode {
        MIRROR,
        MAPS,
        FACETS,
        CUSTOM
    }

    private Mode mode;
    private final PanoramaController videoSource;
    private final Projection projection;
    private final String videoUrl;
    private final int videoWidth;
    private final int videoHeight;
    private int textureId;
    private final float rotationAngle;
    private final boolean externalTexture;
    private final boolean cylindrical;
    private final boolean flipped;
    private final boolean bgraMode;

    private boolean active = true;
    private boolean mapEnabled = false;
    private float alpha = 1.0f;
    /** Bearing in degrees the maps and custom disk is turned by. */
    private float zoom = 0.0f;

    /** The renderer whose map surface and settings this one follows (export of an on-screen blind spot). */
    private BlindSpotRenderer sourceRenderer = null;
    /** Surface texture the maps layout draws into. */
    private ExternalTextureRenderer mapTexture = null;
    private int customTextureId = 0;
    private boolean customTextureLoaded = false;

    private int program = 0;
    private Mode programMode = null;
    private boolean programMapExternal = false;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int alphaLocation;
    private int rotationLocation;
    private int videoSamplerLocation;
    private int overlaySamplerLocation;

    private FloatBuffer vertexBuffer = null;
    private ShortBuffer indexBuffer = null;
    private int indexCount = 0;

    public BlindSpotRenderer(Mode mode, Context context, PanoramaController videoSource, Projection projection,
                             String videoUrl, int videoWidth, int videoHeight, int textureId, float rotationAngle,
                             boolean externalTexture, boolean cylindrical, boolean flipped, boolean bgraMode) {
        this.mode = mode != null ? mode : Mode.MIRROR;
        this.videoSource = videoSource;
        this.projection = projection;
        this.videoUrl = videoUrl;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.textureId = textureId;
        this.rotationAngle = rotationAngle;
        this.externalTexture = externalTexture;
        this.cylindrical = cylindrical;
        this.flipped = flipped;
        this.bgraMode = bgraMode;
        this.mapEnabled = this.mode == Mode.MAPS;
        Log.d(TAG, "Blind spot mode:" + this.mode + " video:" + videoWidth + "x" + videoHeight + " flipped:" + flipped);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        if (mode != null) {
            this.mode = mode;
            if (mode == Mode.MAPS) {
                mapEnabled = true;
            }
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public boolean isExternalTexture() {
        return externalTexture;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMapEnabled(boolean mapEnabled) {
        this.mapEnabled = mapEnabled;
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0.0f, Math.min(1.0f, alpha));
    }

    public void setZoom(float bearing) {
        this.zoom = bearing;
    }

    /**
     * Follows the given (on-screen) renderer: its mode, state and map surface are used here.
     */
    public void setSourceRenderer(BlindSpotRenderer renderer) {
        sourceRenderer = renderer;
        if (renderer != null) {
            mode = renderer.mode;
            active = renderer.active;
            mapEnabled = renderer.mapEnabled;
            alpha = renderer.alpha;
            zoom = renderer.zoom;
        }
    }

    /**
     * The surface texture a GLLinearLayout draws the map into; made on first use.
     */
    public synchronized ExternalTextureRenderer getMapTexture() {
        if (sourceRenderer != null) {
            return sourceRenderer.getMapTexture();
        }
        if (mapTexture == null) {
            mapTexture = new ExternalTextureRenderer(512, 512);
        }
        return mapTexture;
    }

    /**
     * Locks the map surface for drawing; null while it is not ready.
     */
    public Canvas lockCanvas(int width, int height) {
        return getMapTexture().lockCanvas(width, height);
    }

    public void unlockCanvasAndPost(Canvas canvas) {
        getMapTexture().unlockCanvasAndPost(canvas);
    }

    /**
     * Draws the blind spot over the model just drawn with the same matrix. eye selects the half
     * of side-by-side video (0 whole frame, 1 left, 2 right). Must run on the GL thread.
     */
    public void drawFrame(float[] mvpMatrix, float yawOffset, int eye) {
        if (!active || !(projection instanceof RadialProjection) || textureId <= 0) {
            return;
        }

        Mode drawMode = mode;
        ExternalTextureRenderer map = null;
        if (drawMode == Mode.MAPS) {
            map = getMapTexture();
            map.init();
            // Until the layout has drawn a map, the picture is mirrored.
            if (!mapEnabled || !map.updateTexture()) {
                drawMode = Mode.MIRROR;
            }
        } else if (drawMode == Mode.CUSTOM) {
            if (!customTextureLoaded) {
                loadCustomTexture();
            }
            if (customTextureId == 0) {
                drawMode = Mode.FACETS;
            }
        }

        if (vertexBuffer == null) {
            buildMesh();
        }
        boolean mapExternal = drawMode == Mode.MAPS;
        if (program == 0 || programMode != drawMode || programMapExternal != mapExternal) {
            buildProgram(drawMode);
            if (program == 0) {
                return;
            }
        }

        GLES20.glUseProgram(program);
        ModelRenderer.checkGlError("glUseProgram blind spot");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(externalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(videoSamplerLocation, 0);
        if (drawMode == Mode.MAPS) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, map.getTextureId());
            GLES20.glUniform1i(overlaySamplerLocation, 1);
        } else if (drawMode == Mode.CUSTOM) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, customTextureId);
            GLES20.glUniform1i(overlaySamplerLocation, 1);
        }

        // The radial projection sets the lens uniforms (centre, radius, scale, rotation, eye).
        projection.updateUniforms(program, program, rotationAngle, eye);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniform1f(rotationLocation, (float) Math.toRadians(yawOffset + zoom));

        // The mesh is drawn from client memory, so no buffer object may be bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        boolean blend = alpha < 1.0f;
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        ModelRenderer.checkGlError("glDrawElements blind spot");
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Frees the GL objects and the map surface. GL objects need the GL thread's context; without
     * one the calls do nothing.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (customTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{customTextureId}, 0);
            customTextureId = 0;
            customTextureLoaded = false;
        }
        synchronized (this) {
            if (mapTexture != null) {
                mapTexture.release();
                mapTexture = null;
            }
        }
        vertexBuffer = null;
        indexBuffer = null;
        sourceRenderer = null;
    }

    /**
     * The same mesh as the model: a sphere, or the flat pan/tilt grid of the cylinder layout.
     */
    private void buildMesh() {
        Hashtable<String, Object> params = videoSource.getProjectionParams();
        Hashtable<String, Object> mesh = cylindrical
                ? new GridMesh(params, 64).buildMesh()
                : new SphereMesh(params, 64, videoWidth, videoHeight, projection).buildMesh();
        float[] vertices = (float[]) mesh.get("vertexArray");
        short[] indices = (short[]) mesh.get("indexArray");
        indexCount = (Integer) mesh.get("indexCount");
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices).position(0);
    }

    private void buildProgram(Mode drawMode) {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        String vertexShader = new GPUFilters(projection.getVertexShader(), null, false).getVertexShader();
        program = GPUFilters.createProgram(vertexShader, getFragmentShader(drawMode));
        programMode = drawMode;
        programMapExternal = drawMode == Mode.MAPS;
        if (program == 0) {
            Log.e(TAG, "Could not build the blind spot program for " + drawMode);
            return;
        }
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        alphaLocation = GLES20.glGetUniformLocation(program, "u_alpha");
        rotationLocation = GLES20.glGetUniformLocation(program, "u_rotation");
        videoSamplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
        overlaySamplerLocation = GLES20.glGetUniformLocation(program, "sOverlay");
    }

    /**
     * The fragment shader for a mode. It repeats the lens mapping of the radial projection and
     * keeps only fragments whose lens radius lies past the edge (radius 1).
     */
    String getFragmentShader(Mode drawMode) {
        String mapping = (String) videoSource.getProjectionParams().get("radialMapping");
        boolean overlayExternal = drawMode == Mode.MAPS;
        StringBuilder s = new StringBuilder();
        if (externalTexture || overlayExternal) {
            s.append("#extension GL_OES_EGL_image_external : require\n");
        }
        s.append("#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n");
        s.append(externalTexture ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n");
        if (drawMode == Mode.MAPS || drawMode == Mode.CUSTOM) {
            s.append(overlayExternal ? "uniform samplerExternalOES sOverlay;\n" : "uniform sampler2D sOverlay;\n");
        }
        s.append("uniform mat3 u_unwarpRotation;\n"
                + "uniform vec2 u_center;\n"
                + "uniform vec2 u_radius;\n"
                + "uniform float u_fscale;\n"
                + "uniform float u_innerAngle;\n"
                + "uniform float u_radiusMax;\n"
                + "uniform float u_eye;\n"
                + "uniform float u_alpha;\n"
                + "uniform float u_rotation;\n"
                + "varying vec3 unwarp_direction;\n");
        s.append(getAngleToRadius(mapping));
        // Side-by-side frames: eye 1 samples the left (or top) half, eye 2 the right (or bottom).
        if ("equiangular".equals(mapping)) {
            s.append("vec2 bs_eye(vec2 tc) { if (u_eye != 0.0) { tc.y = tc.y / 2.0; if (u_eye == 2.0) { tc.y = tc.y + 0.5; } } return tc; }\n");
        } else {
            s.append("vec2 bs_eye(vec2 tc) { if (u_eye != 0.0) { tc.x = tc.x / 2.0; if (u_eye == 2.0) { tc.x = tc.x + 0.5; } } return tc; }\n");
        }
        s.append("vec4 bs_video(vec2 point) { return texture2D(sTexture, bs_eye(point)); }\n");
        s.append("void main() {\n"
                + "  vec3 direction = normalize(u_unwarpRotation * unwarp_direction);\n"
                + "  float radius = proj_angleToRadius(radians(90.) + asin(direction.y));\n"
                + "  if (radius <= u_radiusMax) discard;\n"
                + "  vec2 dir = direction.xz;\n"
                + "  float len = length(dir);\n"
                + "  dir = len > 0.0001 ? dir / len : vec2(1.0, 0.0);\n"
                + "  vec4 color;\n");
        switch (drawMode) {
            case FACETS:
                s.append("  float facet = 6.2831853 / 24.0;\n"
                        + "  float a = (floor(atan(dir.y, dir.x) / facet) + 0.5) * facet;\n"
                        + "  float ring = floor((radius - u_radiusMax) / 0.05);\n"
                        + "  float r = u_radiusMax - 0.03 - 0.04 * mod(ring, 4.0);\n"
                        + "  color = bs_video(u_center + vec2(cos(a), sin(a)) * u_radius * r);\n");
                break;
            case MAPS:
            case CUSTOM:
                // The blind spot becomes a disk: the pole in its centre, the lens edge on its rim.
                s.append("  float poleRadius = proj_angleToRadius(radians(180.));\n"
                        + "  float d = 1.0 - clamp((radius - u_radiusMax) / max(poleRadius - u_radiusMax, 0.0001), 0.0, 1.0);\n"
                        + "  vec2 p = dir * d;\n"
                        + "  float cs = cos(u_rotation);\n"
                        + "  float sn = sin(u_rotation);\n"
                        + "  p = vec2(p.x * cs - p.y * sn, p.x * sn + p.y * cs);\n"
                        + "  color = texture2D(sOverlay, vec2(0.5) + 0.5 * p);\n");
                break;
            case MIRROR:
            default:
                s.append("  float r = max(2.0 * u_radiusMax - radius, 0.0);\n"
                        + "  color = bs_video(u_center + dir * u_radius * r);\n");
                break;
        }
        s.append(bgraMode ? "  gl_FragColor = vec4(color.bgr, color.a * u_alpha);\n"
                : "  gl_FragColor = vec4(color.rgb, color.a * u_alpha);\n");
        s.append("}\n");
        return s.toString();
    }

    /**
     * proj_angleToRadius for the lens mapping, as the radial projection computes it.
     */
    private static String getAngleToRadius(String mapping) {
        if (mapping == null) {
            mapping = "";
        }
        switch (mapping) {
            case "equiangular":
            case "ftheta":
                return "float proj_angleToRadius(float t){ return u_fscale * t; }\n";
            case "gnomical":
                return "float proj_angleToRadius(float t){ return u_fscale * tan(t - u_innerAngle); }\n";
            case "orthographic":
                return "float proj_angleToRadius(float t){ return u_fscale * sin(t - u_innerAngle); }\n";
            case "stereographic":
                return "float proj_angleToRadius(float t){ return u_fscale * 2.0 * tan((t - u_innerAngle) * 0.5); }\n";
            case "equisolid":
            default:
                return "float proj_angleToRadius(float t){ return u_fscale * 2.0 * sin((t - u_innerAngle) * 0.5); }\n";
        }
    }

    /**
     * Loads the clip's ".pkm" (ETC1) image into a 2D texture.
     */
    private void loadCustomTexture() {
        customTextureLoaded = true;
        String path = PropertyUtils.resolvePropertyPath(videoUrl, ".pkm");
        if (path == null) {
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        InputStream input = null;
        try {
            input = new FileInputStream(path);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, input);
            customTextureId = textures[0];
        } catch (IOException e) {
            Log.e(TAG, "Could not load the custom blind spot image " + path, e);
            GLES20.glDeleteTextures(1, textures, 0);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
