/*
 * Wraps an EGL14 window surface with its own OpenGL ES 2.0 context around an Android Surface,
 * optionally sharing GL objects with another context. The constructor sets up display, config,
 * context and surface in one pass. Callers then call makeCurrent on the drawing thread, draw,
 * optionally stamp the frame with setPresentationTime, and call swapBuffers to queue it. release
 * tears down the EGL objects and also releases the Surface, so this object owns that Surface once
 * constructed. Each EGL step is followed by checkEglError, which turns the reported error into a
 * RuntimeException.
 */
package com.syvolin.library360.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

public class EglWindowSurface {

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private Surface surface;


    public EglWindowSurface(Surface surface, EGLContext sharedEglContext) {
        if (surface == null) {
            throw new NullPointerException();
        }

        this.surface = surface;

        this.initEgl(sharedEglContext);
    }

    protected void initEgl(EGLContext sharedEglContext) {
        // With no shared context given, the context current on the calling thread is used. When no
        // context is bound, that is EGL_NO_CONTEXT, which gives an unshared context.
        if (sharedEglContext == null) {
            sharedEglContext = EGL14.eglGetCurrentContext();
        }
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Configure EGL for a recordable OpenGL ES 2.0 surface, RGBA8888
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,

                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only one matching config is requested, and configs[0] is used for both the context and
        // the window surface so the two stay compatible.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(this.eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0);
        this.checkEglError("eglCreateContext RGB888+recordable ES2");

        // Configure EGL context for OpenGL ES 2.0
        int[] contextAttribList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], sharedEglContext,
                contextAttribList, 0);
        this.checkEglError("eglCreateContext");

        // Create a window surface
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, configs[0], this.surface,
                surfaceAttribs, 0);
        this.checkEglError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
        this.checkEglError("eglmakeCurrent");
    }

    /**
     * The timestamp, in nanoseconds, is attached to the frame queued by the next swapBuffers call.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, nsecs);
        this.checkEglError("eglPresenationTimeANDROID");
    }

    public boolean swapBuffers() {
        boolean b = EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
        this.checkEglError("eglSwapBuffers");
        return b;
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            try {
                EGL14.eglMakeCurrent(eglDisplay,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            } catch (Exception e) {
                Log.e("InputSurface", "Error making GL context current");
            }
            // Surface and context are destroyed only after they are unbound above. The thread's
            // EGL state is released before the display is terminated.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        // The Surface passed to the constructor is released here as well, so callers must not use
        // it afterwards.
        this.surface.release();

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        surface = null;
    }

    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

}
