package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImage;

public class GLUtil {

    private GLUtil() {
    }

    /**
     * Returns old when it is an RGBA image of the size; otherwise releases it and allocates one.
     */
    public static GLImage recreateImage(GLImage old, int width, int height, int usage) {
        return recreate(old, width, height, GLES20.GL_RGBA, usage);
    }

    /**
     * As recreateImage, for a one-byte-per-pixel (LUMINANCE) image, which can be written and
     * sampled but not rendered to.
     */
    public static GLImage recreateImageGrayscale(GLImage old, int width, int height) {
        return recreate(old, width, height, GLES20.GL_LUMINANCE, 0);
    }

    private static GLImage recreate(GLImage old, int width, int height, int format, int usage) {
        if (old != null && old.getWidth() == width && old.getHeight() == height && old.getGlFormat() == format) {
            return old;
        }
        if (old != null) {
            old.release();
        }
        return new GLImage(width, height, format, usage);
    }
}
