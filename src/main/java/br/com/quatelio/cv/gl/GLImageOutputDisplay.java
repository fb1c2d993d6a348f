/*
 * Renders to the default framebuffer using a size the caller supplies, since framebuffer 0 has no
 * texture whose size could be read; set must track surface resizes.
 */
package br.com.quatelio.cv.gl;

import android.opengl.GLES20;

/**
 * The window surface (framebuffer 0) as a render target.
 */
public class GLImageOutputDisplay implements GLImageOutput {
    private int mWidth;
    private int mHeight;

    public GLImageOutputDisplay(int width, int height) {
        set(width, height);
    }

    public void set(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void bindOutput() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // A stale size here draws into only part of the window.
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }
}
