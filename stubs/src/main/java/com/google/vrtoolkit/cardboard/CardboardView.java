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

public class CardboardView extends GLSurfaceView {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onRendererShutdown();

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);
    }

    private static final float INTER_EYE_DISTANCE = 0.06f;

    private volatile boolean vrMode = true;

    public CardboardView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        super.setRenderer(new StereoRendererAdapter(renderer));
    }

    public boolean getVRMode() {
        return vrMode;
    }

    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    private final class StereoRendererAdapter implements GLSurfaceView.Renderer {

        private final StereoRenderer renderer;
        private final HeadTransform headTransform = new HeadTransform();
        private final Viewport viewport = new Viewport();
        private final Eye monoEye = new Eye(Eye.MONOCULAR, eyeView(0f));
        private final Eye leftEye = new Eye(Eye.LEFT, eyeView(INTER_EYE_DISTANCE / 2));
        private final Eye rightEye = new Eye(Eye.RIGHT, eyeView(-INTER_EYE_DISTANCE / 2));
        private int width;
        private int height;

        StereoRendererAdapter(StereoRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            renderer.onSurfaceCreated(config);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            renderer.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            renderer.onNewFrame(headTransform);
            if (vrMode) {
                int half = width / 2;
                GLES20.glViewport(0, 0, half, height);
                renderer.onDrawEye(leftEye);
                GLES20.glViewport(half, 0, width - half, height);
                renderer.onDrawEye(rightEye);
            } else {
                GLES20.glViewport(0, 0, width, height);
                renderer.onDrawEye(monoEye);
            }
            renderer.onFinishFrame(viewport);
        }

        private float[] eyeView(float offsetX) {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, offsetX, 0f, 0f);
            return matrix;
        }
    }
}
