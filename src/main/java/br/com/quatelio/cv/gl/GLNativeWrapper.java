package br.com.quatelio.cv.gl;

import android.opengl.GLES20;

/**
 * Blend state calls used by the accumulating filters.
 */
public class GLNativeWrapper {

    private GLNativeWrapper() {
    }

    public static void glBlendEquation(int mode) {
        GLES20.glBlendEquation(mode);
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
    }
}
