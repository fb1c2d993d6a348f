/*
 * The constructor initialises EGL on the default display, picks one RGBA8888 pbuffer config that
 * can render GLES 2, creates a context and a surface from it and makes them current on the calling
 * thread. create also stores the instance in a thread-local, so get on that same thread finds it
 * and other threads see null. release unbinds the context before destroying the surface and the
 * context, and clears the thread-local only while it still points to this instance.
 */
package br.com.quatelio.cv.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An off-screen EGL pbuffer surface with a GLES 2 context, current on the thread that created it.
 * Each thread holds at most one, returned by {@link #get()}.
 */
public class GLPixelBuffer {
    /**
     * EGL attribute that selects the client API version, which EGL10 does not define.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit for GLES 2 configs, also missing from EGL10.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final ThreadLocal<GLPixelBuffer> CURRENT = new ThreadLocal<GLPixelBuffer>();

    private final int mWidth;
    private final int mHeight;
    private final EGL10 mEgl;
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    private GLPixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEgl.eglInitialize(mDisplay, new int[2]);
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is requested, and that one is used for both the context and the
        // surface so the two are compatible.
        mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, count);
        mContext = mEgl.eglCreateContext(mDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        mSurface = mEgl.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        // The binding belongs to the calling thread, which is why create records the instance in
        // the thread-local on that same thread.
        mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /**
     * Creates a pbuffer and makes its context current on the calling thread.
     */
    public static GLPixelBuffer create(int width, int height) {
        GLPixelBuffer buffer = new GLPixelBuffer(width, height);
        CURRENT.set(buffer);
        return buffer;
    }

    /**
     * The pbuffer of the calling thread, or null.
     */
    public static GLPixelBuffer get() {
        return CURRENT.get();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void release() {
        // Unbinding first means the surface and the context are not current when destroyed, so EGL
        // can free them right away instead of deferring.
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEgl.eglDestroySurface(mDisplay, mSurface);
        mEgl.eglDestroyContext(mDisplay, mContext);
        // Another pbuffer may have been created on this thread since; only an entry that is still
        // this instance is removed.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
