package com.syvolin.library360.playerFilters;

import android.opengl.GLES20;
import android.util.Log;

import com.syvolin.library360.R;

/**
 * Builds the GLSL programs of the player's colour filters and clip transitions. The renderer
 * hands in its shader defines: the vertex defines supply vw_unwarp(vec2) and vw_getGlPosition(),
 * the fragment defines vw_getFragColor() and vw_getTexCoord() (and, for blend-over transitions,
 * vw_getFragColor2()). This class adds the attributes aPosition/aTextureCoord, the sampler
 * sTexture (external OES or 2D), the uniforms progress and u_texelSize, and the filter itself.
 */
public class GPUFilters {

    private static final String TAG = GPUFilters.class.getSimpleName();

    /**
     * How a filter uses the "progress" uniform: not at all, as a fade in/out of one clip, or as a
     * cross-fade between the current clip (sTexture) and the other one (sTexture2).
     */
    public enum TransitionType {
        NONE,
        BLEND_IN_OUT,
        BLEND_OVER
    }

    /**
     * The filters and transitions, each with its display name (a string resource, and a plain
     * name used where the transitions share the first filter's resource) and transition type.
     */
    public enum FilterType {
        NONE(R.string.filter_none, "Original", TransitionType.NONE),
        GRAYSCALE(R.string.filter_grayscale, "Grayscale", TransitionType.NONE),
        SEPIA(R.string.filter_sepia, "Sepia", TransitionType.NONE),
        AGED_FILM(R.string.filter_aged_film, "Aged Film", TransitionType.NONE),
        RETRO(R.string.filter_retro, "Retro", TransitionType.NONE),
        HEAT_WAVE(R.string.filter_heat_wave, "Heat Wave", TransitionType.NONE),
        HARD_LIGHT(R.string.filter_hard_light, "Hard Light", TransitionType.NONE),
        SCI_FI(R.string.filter_sci_fi, "Sci-Fi", TransitionType.NONE),
        GHOST(R.string.filter_ghost, "Ghost", TransitionType.NONE),
        TOON(R.string.filter_toon, "Toon", TransitionType.NONE),
        SKETCH(R.string.filter_sketch, "Sketch", TransitionType.NONE),
        COMIC_BOOK(R.string.filter_comic_book, "Comic Book", TransitionType.NONE),
        BLENDING_BLACK(R.string.filter_none, "Fade to Black", TransitionType.BLEND_IN_OUT),
        BLENDING_SPHERE(R.string.filter_none, "Circle", TransitionType.BLEND_IN_OUT),
        BLENDING_SWIRL(R.string.filter_none, "Swirl", TransitionType.BLEND_IN_OUT),
        TRANSITION_BLEND_OVER(R.string.filter_none, "Cross Fade", TransitionType.BLEND_OVER);

        private final int nameResId;
        private final String name;
        private final TransitionType transitionType;

        FilterType(int nameResId, String name, TransitionType transitionType) {
            this.nameResId = nameResId;
            this.name = name;
            this.transitionType = transitionType;
        }

        public int getNameResId() {
            return nameResId;
        }

        public String getName() {
            return name;
        }

        public TransitionType getTransitionType() {
            return transitionType;
        }
    }

    /**
     * Pass-through defines used when the renderer gives none: the texture coordinate is handed to
     * the fragment shader unchanged and the position is used as is.
     */
    private static final String DEFAULT_VERTEX_DEFINES = "varying highp vec2 vTextureCoord;\n"
            + "void vw_unwarp(vec2 angle) { vTextureCoord = angle.xy; }\n"
            + "vec4 vw_getGlPosition() { return aPosition; }\n";

    private static final String DEFAULT_FRAGMENT_DEFINES = "varying highp vec2 vTextureCoord;\n"
            + "vec4 vw_getFragColor() { return texture2D(sTexture, vTextureCoord); }\n"
            + "vec2 vw_getTexCoord() { return vTextureCoord; }\n";

    /**
     * Helpers shared by the filters: luminance, a hash for film grain, a neighbour sample and a
     * Sobel edge strength on the luminance.
     */
    private static final String FILTER_HELPERS = ""
            + "float vw_luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "float vw_hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "vec4 vw_sample(vec2 offset) { return texture2D(sTexture, vw_getTexCoord() + offset * u_texelSize); }\n"
            + "float vw_edge() {\n"
            + "  float tl = vw_luma(vw_sample(vec2(-1.0, -1.0)).rgb);\n"
            + "  float t  = vw_luma(vw_sample(vec2( 0.0, -1.0)).rgb);\n"
            + "  float tr = vw_luma(vw_sample(vec2( 1.0, -1.0)).rgb);\n"
            + "  float l  = vw_luma(vw_sample(vec2(-1.0,  0.0)).rgb);\n"
            + "  float r  = vw_luma(vw_sample(vec2( 1.0,  0.0)).rgb);\n"
            + "  float bl = vw_luma(vw_sample(vec2(-1.0,  1.0)).rgb);\n"
            + "  float b  = vw_luma(vw_sample(vec2( 0.0,  1.0)).rgb);\n"
            + "  float br = vw_luma(vw_sample(vec2( 1.0,  1.0)).rgb);\n"
            + "  float gx = -tl - 2.0 * l - bl + tr + 2.0 * r + br;\n"
            + "  float gy = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n"
            + "  return length(vec2(gx, gy));\n"
            + "}\n"
            + "float vw_vignette(vec2 tc, float strength) {\n"
            + "  vec2 d = tc - vec2(0.5);\n"
            + "  return clamp(1.0 - dot(d, d) * strength, 0.0, 1.0);\n"
            + "}\n";

    private String vertexShaderDefines;
    private String fragmentShaderDefines;
    private boolean externalTexture;
    private boolean bgraMode = false;

    private int program = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * @param vertexShaderDefines   the vertex defines, or null for the pass-through ones
     * @param fragmentShaderDefines the fragment defines, or null for the pass-through ones
     * @param externalTexture       true when sTexture is an external OES texture (video frames)
     */
    public GPUFilters(String vertexShaderDefines, String fragmentShaderDefines, boolean externalTexture) {
        this.vertexShaderDefines = vertexShaderDefines;
        this.fragmentShaderDefines = fragmentShaderDefines;
        this.externalTexture = externalTexture;
    }

    /**
     * Looks a filter up by its name, ignoring case. A null or unknown name gives NONE.
     */
    public static FilterType findFilterType(String name) {
        if (name != null) {
            for (FilterType type : FilterType.values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return FilterType.NONE;
    }

    public void setVertexShaderDefines(String vertexShaderDefines) {
        this.vertexShaderDefines = vertexShaderDefines;
    }

    public void setFragmentShaderDefines(String fragmentShaderDefines) {
        this.fragmentShaderDefines = fragmentShaderDefines;
    }

    /**
     * When set, the red and blue channels of the output are swapped, for targets that read BGRA.
     */
    public void setBGRAMode(boolean bgraMode) {
        this.bgraMode = bgraMode;
    }

    /**
     * Sets the source size the neighbour-sampling filters step by, and uploads the texel size to
     * the last program created here. Must run on the GL thread.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (program != 0) {
            GLES20.glUseProgram(program);
            uploadTexelSize(program);
        }
    }

    /**
     * The complete vertex shader for the current defines.
     */
    public String getVertexShader() {
        return "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + (vertexShaderDefines != null ? vertexShaderDefines : DEFAULT_VERTEX_DEFINES)
                + "void main() {\n"
                + "  vw_unwarp(aTextureCoord.xy);\n"
                + "  gl_Position = vw_getGlPosition();\n"
                + "}\n";
    }

    /**
     * The complete fragment shader of the given filter for the current defines.
     */
    public String getFragmentShader(FilterType filterType) {
        StringBuilder s = new StringBuilder();
        if (externalTexture) {
            s.append("#extension GL_OES_EGL_image_external : require\n");
        }
        // Highp where available, so uniforms shared with the vertex shader (uSTMatrix) agree in
        // precision.
        s.append("#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n");
        s.append(externalTexture ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n");
        s.append("uniform float progress;\n");
        s.append("uniform vec2 u_texelSize;\n");
        s.append(fragmentShaderDefines != null ? fragmentShaderDefines : DEFAULT_FRAGMENT_DEFINES);
        s.append(FILTER_HELPERS);
        s.append("vec4 vw_filter() {\n");
        s.append(getFilterBody(filterType == null ? FilterType.NONE : filterType));
        s.append("}\n");
        s.append("void main() {\n");
        s.append("  vec4 color = vw_filter();\n");
        s.append(bgraMode ? "  gl_FragColor = color.bgra;\n" : "  gl_FragColor = color;\n");
        s.append("}\n");
        return s.toString();
    }

    /**
     * Compiles and links the program of the given filter. Returns 0 when it fails; the reason is
     * logged. Must run on the GL thread.
     */
    public int createProgram(FilterType filterType) {
        int newProgram = createProgram(getVertexShader(), getFragmentShader(filterType));
        if (newProgram != 0) {
            program = newProgram;
            if (videoWidth > 0 && videoHeight > 0) {
                GLES20.glUseProgram(program);
                uploadTexelSize(program);
            }
        } else {
            Log.e(TAG, "Could not create program for filter " + filterType);
        }
        return newProgram;
    }

    /**
     * Compiles both shaders and links them. Returns 0 on failure.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int newProgram = GLES20.glCreateProgram();
        if (newProgram != 0) {
            GLES20.glAttachShader(newProgram, vertexShader);
            GLES20.glAttachShader(newProgram, fragmentShader);
            GLES20.glLinkProgram(newProgram);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(newProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(newProgram));
                GLES20.glDeleteProgram(newProgram);
                newProgram = 0;
            }
        } else {
            Log.e(TAG, "glCreateProgram failed");
        }
        // The linked program keeps what it needs; the shader objects are no longer used.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return newProgram;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader)
                        + "\n" + source);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        } else {
            Log.e(TAG, "glCreateShader failed for type " + shaderType);
        }
        return shader;
    }

    private void uploadTexelSize(int forProgram) {
        int location = GLES20.glGetUniformLocation(forProgram, "u_texelSize");
        if (location >= 0) {
            GLES20.glUniform2f(location, 1.0f / videoWidth, 1.0f / videoHeight);
        }
    }

    /**
     * The body of vw_filter() for a filter; it returns the output colour.
     */
    private static String getFilterBody(FilterType filterType) {
        switch (filterType) {
            case GRAYSCALE:
                return "  vec4 c = vw_getFragColor();\n"
                        + "  return vec4(vec3(vw_luma(c.rgb)), c.a);\n";
            case SEPIA:
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec3 s = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),\n"
                        + "                dot(c.rgb, vec3(0.349, 0.686, 0.168)),\n"
                        + "                dot(c.rgb, vec3(0.272, 0.534, 0.131)));\n"
                        + "  return vec4(min(s, vec3(1.0)), c.a);\n";
            case AGED_FILM:
                // Faded sepia with grain, thin vertical scratches and dark corners.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec2 tc = vw_getTexCoord();\n"
                        + "  float l = vw_luma(c.rgb);\n"
                        + "  vec3 s = mix(vec3(l), vec3(l * 1.07, l * 0.9, l * 0.68), 0.8);\n"
                        + "  s = s * 0.85 + 0.08;\n"
                        + "  float grain = (vw_hash(floor(tc / u_texelSize)) - 0.5) * 0.12;\n"
                        + "  float scratch = step(0.997, vw_hash(vec2(floor(tc.x / u_texelSize.x / 3.0), 7.0))) * 0.25;\n"
                        + "  s = s + grain + scratch;\n"
                        + "  return vec4(clamp(s * vw_vignette(tc, 1.6), 0.0, 1.0), c.a);\n";
            case RETRO:
                // Warm, slightly washed-out colours with lifted blacks and a soft vignette.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec3 r = mix(vec3(vw_luma(c.rgb)), c.rgb, 0.7);\n"
                        + "  r = r * vec3(1.08, 0.98, 0.82) * 0.88 + vec3(0.08, 0.06, 0.04);\n"
                        + "  return vec4(clamp(r * vw_vignette(vw_getTexCoord(), 1.0), 0.0, 1.0), c.a);\n";
            case HEAT_WAVE:
                // Thermal false colour: dark blue through cyan, green and yellow to red.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  float l = vw_luma(c.rgb);\n"
                        + "  vec3 h;\n"
                        + "  if (l < 0.25) h = mix(vec3(0.0, 0.0, 0.5), vec3(0.0, 0.6, 1.0), l / 0.25);\n"
                        + "  else if (l < 0.5) h = mix(vec3(0.0, 0.6, 1.0), vec3(0.0, 1.0, 0.2), (l - 0.25) / 0.25);\n"
                        + "  else if (l < 0.75) h = mix(vec3(0.0, 1.0, 0.2), vec3(1.0, 1.0, 0.0), (l - 0.5) / 0.25);\n"
                        + "  else h = mix(vec3(1.0, 1.0, 0.0), vec3(1.0, 0.0, 0.0), (l - 0.75) / 0.25);\n"
                        + "  return vec4(h, c.a);\n";
            case HARD_LIGHT:
                // The image hard-light blended with itself, which raises its contrast.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec3 lo = 2.0 * c.rgb * c.rgb;\n"
                        + "  vec3 hi = 1.0 - 2.0 * (1.0 - c.rgb) * (1.0 - c.rgb);\n"
                        + "  return vec4(mix(lo, hi, step(0.5, c.rgb)), c.a);\n";
            case SCI_FI:
                // Teal monochrome with strong contrast, bright edges and scan lines.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  float l = clamp((vw_luma(c.rgb) - 0.5) * 1.6 + 0.5, 0.0, 1.0);\n"
                        + "  vec3 s = vec3(0.1, 0.85, 0.95) * l + vec3(0.6, 1.0, 1.0) * clamp(vw_edge(), 0.0, 1.0) * 0.6;\n"
                        + "  s *= 0.85 + 0.15 * step(0.5, fract(gl_FragCoord.y * 0.5));\n"
                        + "  return vec4(clamp(s, 0.0, 1.0), c.a);\n";
            case GHOST:
                // Pale, bluish double exposure of the image and a shifted copy.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec4 shifted = vw_sample(vec2(12.0, 6.0));\n"
                        + "  float l = mix(vw_luma(c.rgb), vw_luma(shifted.rgb), 0.45);\n"
                        + "  vec3 g = vec3(l) * vec3(0.85, 0.95, 1.1) * 0.8 + 0.2;\n"
                        + "  return vec4(clamp(g, 0.0, 1.0), c.a);\n";
            case TOON:
                // Posterized colours with dark outlines.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec3 q = floor(c.rgb * 6.0 + 0.5) / 6.0;\n"
                        + "  float outline = step(0.4, vw_edge());\n"
                        + "  return vec4(q * (1.0 - outline), c.a);\n";
            case SKETCH:
                // Dark pencil strokes along the edges on white paper.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  float stroke = clamp(vw_edge() * 2.0, 0.0, 1.0);\n"
                        + "  return vec4(vec3(1.0 - stroke), c.a);\n";
            case COMIC_BOOK:
                // Few bright colours, halftone dots in the shadows and black ink lines.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  vec3 q = floor(c.rgb * 3.0 + 0.5) / 3.0;\n"
                        + "  q = clamp((q - 0.5) * 1.3 + 0.55, 0.0, 1.0);\n"
                        + "  vec2 cell = fract(gl_FragCoord.xy / 6.0) - 0.5;\n"
                        + "  float halftone = step(length(cell), (1.0 - vw_luma(c.rgb)) * 0.6);\n"
                        + "  q *= 1.0 - 0.35 * halftone;\n"
                        + "  float ink = step(0.35, vw_edge());\n"
                        + "  return vec4(q * (1.0 - ink), c.a);\n";
            case BLENDING_BLACK:
                // Fades the clip from/to black: progress 0 is black, 1 the full picture.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  return vec4(c.rgb * clamp(progress, 0.0, 1.0), c.a);\n";
            case BLENDING_SPHERE:
                // A circle around the centre grows with progress and reveals the clip.
                return "  vec4 c = vw_getFragColor();\n"
                        + "  float d = distance(vw_getTexCoord(), vec2(0.5));\n"
                        + "  float radius = clamp(progress, 0.0, 1.0) * 0.75;\n"
                        + "  float inside = 1.0 - smoothstep(radius - 0.03, radius, d);\n"
                        + "  return vec4(c.rgb * inside, c.a);\n";
            case BLENDING_SWIRL:
                // The picture is twisted around its centre and darkened as progress falls to 0.
                return "  vec2 tc = vw_getTexCoord();\n"
                        + "  float p = clamp(progress, 0.0, 1.0);\n"
                        + "  vec2 d = tc - vec2(0.5);\n"
                        + "  float angle = (1.0 - p) * 6.0 * (1.0 - length(d));\n"
                        + "  float s = sin(angle);\n"
                        + "  float co = cos(angle);\n"
                        + "  vec2 swirled = vec2(d.x * co - d.y * s, d.x * s + d.y * co) + vec2(0.5);\n"
                        + "  vec4 c = texture2D(sTexture, swirled);\n"
                        + "  return vec4(c.rgb * p, c.a);\n";
            case TRANSITION_BLEND_OVER:
                // Cross-fade: progress 1 shows this clip, 0 the other one (sTexture2).
                return "  return mix(vw_getFragColor2(), vw_getFragColor(), clamp(progress, 0.0, 1.0));\n";
            case NONE:
            default:
                return "  return vw_getFragColor();\n";
        }
    }
}
