/*
 * Thin helpers over the current GL state: the extension checks search the driver's extension
 * string, the size limit and the shader precisions come from glGet calls, and the results go back
 * to the caller or to the log.
 */
package br.com.quatelio.cv.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

/**
 * Queries of the current GL context. All but copyOf and glVersion need a current context.
 */
public class GLHelper {
    private static final String TAG = "GLHelper";

    private GLHelper() {
    }

    /**
     * Delegates to Arrays.copyOf, so a larger newLength pads with zeros and a smaller one
     * truncates.
     */
    public static float[] copyOf(float[] original, int newLength) {
        return Arrays.copyOf(original, newLength);
    }

    /**
     * The GLES major version the filters are written for.
     */
    public static int glVersion() {
        return 2;
    }

    public static boolean isFloatTextureSupported() {
        return hasExtension("GL_OES_texture_float");
    }

    public static boolean isFrameBufferReadsSupported() {
        return hasExtension("GL_EXT_shader_framebuffer_fetch");
    }

    public static int maxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0];
    }

    public static void logFragmentShaderPrecisionFormat() {
        int[] range = new int[2];
        int[] precision = new int[1];
        // GLES fills range with the log2 of the smallest and largest magnitudes and precision with
        // the log2 of the precision; both arrays are reused for the mediump query.
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
        Log.i(TAG, "Fragment highp float: range " + range[0] + ".." + range[1] + ", precision " + precision[0]);
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0);
        Log.i(TAG, "Fragment mediump float: range " + range[0] + ".." + range[1] + ", precision " + precision[0]);
    }

    private static boolean hasExtension(String name) {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // A null extension string gives false rather than an exception.
        return extensions != null && extensions.contains(name);
    }
}
