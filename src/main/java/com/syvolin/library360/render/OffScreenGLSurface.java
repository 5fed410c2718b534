/*
 * Creates an off-screen OpenGL ES 2.0 pbuffer surface of a set width and height, with a context
 * that is either unshared or shares objects with a given context. Construction runs initEgl, which
 * gets and initialises the default display and picks a config through chooseConfig. It then
 * creates the context and pbuffer and leaves them current on the constructing thread. makeCurrent
 * binds them again later, and release unbinds and destroys them and terminates the display. During
 * setup, checkEglError logs EGL failures and turns them into a RuntimeException.
 */
package com.syvolin.library360.render;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

public class OffScreenGLSurface {

    protected int width;
    protected int height;

    protected EGLDisplay eglDisplay;
    protected EGLContext eglContext;
    protected EGLSurface eglSurface;
    protected EGLConfig[] eglConfigs;
    protected EGLConfig eglConfig;

    protected String vendor = null;
    protected String renderer = null;
    protected Context context = null;


    public OffScreenGLSurface(int width, int height) {
        Log.d("OffScreenGLSurface", "init width:" + width + " height:" + height);
        this.setWidth(width);
        this.setHeight(height);

        this.initEgl(null);
    }

    public OffScreenGLSurface(EGLContext sharedContext, int width, int height) {
        Log.d("OffScreenGLSurface", "init shared egl context width:" + width + " height:" + height);
        this.setWidth(width);
        this.setHeight(height);

        this.initEgl(sharedContext);
    }

    /**
     * Width and height are read only when initEgl creates the pbuffer, so changing them later
     * through these setters does not resize the existing surface.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    protected void initEgl(EGLContext shareContext) {

        // Passing EGL_NO_CONTEXT as the share argument creates a context that shares nothing.
        if (shareContext == null) {
            shareContext = EGL14.EGL_NO_CONTEXT;
        }

        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        // Initialize EGL for this display. Records the EGL version.
        int version[] = new int[2];
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        this.eglConfig = this.chooseConfig();

        int contextAttribs[] =
                { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };

        // eglConfigs[0] is the same object that chooseConfig returned into eglConfig, so the
        // context and the pbuffer use one config.
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfigs[0], shareContext,
                contextAttribs, 0);
        this.checkEglError("eglCreateContext");

        if (this.eglContext == null) {
            throw new RuntimeException("null context");
        }

        int surfaceAttribs[] = { EGL14.EGL_WIDTH, this.width, EGL14.EGL_HEIGHT, this.height,
                EGL14.EGL_NONE };
        this.eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig,
                surfaceAttribs, 0);
        this.checkEglError("eglCreatePbufferSurface");

        if (this.eglSurface == null) {
            throw new RuntimeException("surface was null");
        }

        // Binding here means the thread that constructs the object has the context current without
        // calling makeCurrent.
        EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);

    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
    }

    protected EGLConfig chooseConfig() {

        // No depth or stencil buffer is requested, only 8-bit red, green and blue on a
        // pbuffer-capable ES 2.0 config; alpha is not requested.
        int eglConfigAttribs[] = {
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        this.eglConfigs = new EGLConfig[1];

        int[] configCounts = new int[1];
        EGL14.eglChooseConfig(this.eglDisplay, eglConfigAttribs, 0,
                this.eglConfigs, 0, this.eglConfigs.length,
                configCounts, 0);

        return this.eglConfigs[0];
    }

    public void release() {

        // Unbinding happens only when this context is current on the calling thread, so a release
        // from another thread leaves that thread's binding alone.
        if (EGL14.eglGetCurrentContext() == this.eglContext) {
            EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }

        EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
        EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);

        EGL14.eglTerminate(this.eglDisplay);

        // Purge these variables of their values so it's clear they're no longer valid
        this.eglDisplay = null;
        this.eglContext = null;
        this.eglSurface = null;
    }

    protected void checkEglError(String msg) {
        int error;
        boolean encounteredError = false;
        // eglGetError returns the pending error and then clears it. The loop logs each code until
        // EGL reports success, then throws once.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e("OffScreenGLSurface", msg + ": EGL error: 0x" + Integer.toHexString(error));
            encounteredError = true;
        }
        if (encounteredError) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }
}
