// Stand-in for the Cardboard toolkit's CardboardView (not served here): a GLSurfaceView that drives a
// StereoRenderer from GLSurfaceView.Renderer calls. There is no head tracking and no lens distortion:
// with VR mode off each frame draws one monocular eye over the whole surface; with VR mode on (the
// Cardboard default) it draws a left and a right eye side by side, 6 cm apart. Surface size changes
// are passed on with the full surface size.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class a_2 extends GLSurfaceView {

    /** StereoRenderer */
    public interface b {
        /** onNewFrame */
        void a(l headTransform);

        /** onDrawEye */
        void a(g eye);

        /** onFinishFrame */
        void a(r viewport);

        /** onRendererShutdown */
        void a();

        /** onSurfaceChanged */
        void a(int width, int height);

        /** onSurfaceCreated */
        void a(EGLConfig config);
    }

    private static final float INTER_EYE_DISTANCE = 0.06f;

    private volatile boolean vrMode = true;

    public a_2(Context context) {
        super(context);
    }

    /** setRenderer */
    public void setRenderer(b renderer) {
        super.setRenderer(new StereoRendererAdapter(renderer));
    }

    public boolean getVRMode() {
        return vrMode;
    }

    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    private final class StereoRendererAdapter implements GLSurfaceView.Renderer {

        private final b renderer;
        private final l headTransform = new l();
        private final r viewport = new r();
        private final g monoEye = new g(g.MONOCULAR, eyeView(0f));
        private final g leftEye = new g(g.LEFT, eyeView(INTER_EYE_DISTANCE / 2));
        private final g rightEye = new g(g.RIGHT, eyeView(-INTER_EYE_DISTANCE / 2));
        private int width;
        private int height;

        StereoRendererAdapter(b renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            renderer.a(config);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            renderer.a(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            renderer.a(headTransform);
            if (vrMode) {
                int half = width / 2;
                GLES20.glViewport(0, 0, half, height);
                renderer.a(leftEye);
                GLES20.glViewport(half, 0, width - half, height);
                renderer.a(rightEye);
            } else {
                GLES20.glViewport(0, 0, width, height);
                renderer.a(monoEye);
            }
            renderer.a(viewport);
        }

        private float[] eyeView(float offsetX) {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, offsetX, 0f, 0f);
            return matrix;
        }
    }
}
