package br.com.quatelio.cv.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * An external (OES) texture that a SurfaceTexture fills with camera frames. Its size is the one of
 * the frames, which GL does not report, so it is 0 here.
 */
public class GLImageOES implements GLImageInput {
    private int mTexture;

    public GLImageOES() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTexture = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getTexture() {
        return mTexture;
    }

    /**
     * An external texture can't be attached to a framebuffer, so it can't be read back.
     */
    @Override
    public void read(byte[] output) {
        throw new UnsupportedOperationException("OES textures can't be read");
    }

    public void release() {
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
            mTexture = 0;
        }
    }
}
