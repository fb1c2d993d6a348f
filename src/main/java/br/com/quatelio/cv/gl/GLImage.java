package br.com.quatelio.cv.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A 2D texture with its own framebuffer, so it can be both sampled by a filter and rendered to.
 * Pixel rows are stored in GL order (row 0 is the bottom of the image); reads and writes given
 * {@link AxisY#ANDROID} flip the rows, so that row 0 of the Java data is the top.
 */
public class GLImage implements GLImageInput, GLImageOutput {
    /**
     * Usage hints of {@link #allocateDirect(int, int, int)}, with the values of the GL buffer
     * usage constants. 0 means no hint.
     */
    public static final int GL_STREAM_READ = 0x88E1;
    public static final int GL_DYNAMIC_DRAW = 0x88E8;
    public static final int GL_DYNAMIC_READ = 0x88E9;

    private final int mWidth;
    private final int mHeight;
    private final int mFormat;
    private final int mUsage;
    private int mTexture;
    private int mFramebuffer;

    /**
     * @param glFormat GL_RGBA or GL_LUMINANCE (which can be sampled and written, not rendered to)
     */
    public GLImage(int width, int height, int glFormat, int usage) {
        mWidth = width;
        mHeight = height;
        mFormat = glFormat;
        mUsage = usage;
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTexture = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
    }

    public static GLImage allocate(int width, int height) {
        return new GLImage(width, height, GLES20.GL_RGBA, 0);
    }

    public static GLImage allocateDirect(int width, int height, int usage) {
        return new GLImage(width, height, GLES20.GL_RGBA, usage);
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
    public int getTexture() {
        return mTexture;
    }

    public int getGlFormat() {
        return mFormat;
    }

    @Override
    public void bindOutput() {
        if (mFramebuffer == 0) {
            int[] fb = new int[1];
            GLES20.glGenFramebuffers(1, fb, 0);
            mFramebuffer = fb[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTexture, 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    @Override
    public void read(byte[] output) {
        read(output, AxisY.GL);
    }

    public void read(byte[] output, AxisY axisY) {
        read(output, axisY, 0, 0, mWidth, mHeight);
    }

    /**
     * Reads an area as RGBA bytes. x and y are measured along the given axis.
     */
    public void read(byte[] output, AxisY axisY, int x, int y, int width, int height) {
        bindOutput();
        int glY = axisY == AxisY.ANDROID ? mHeight - y - height : y;
        GLES20.glReadPixels(x, glY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(output));
        if (axisY == AxisY.ANDROID) {
            flipRows(output, width * 4, height);
        }
    }

    public void read(Bitmap output) {
        read(output, 0, 0, mWidth, mHeight);
    }

    /**
     * Reads an area (top-left origin) into an ARGB_8888 bitmap of that size.
     */
    public void read(Bitmap output, int x, int y, int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        read(rgba, AxisY.ANDROID, x, y, width, height);
        output.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
    }

    public void write(byte[] input) {
        write(input, AxisY.GL);
    }

    /**
     * Writes the whole image, 4 bytes per pixel for RGBA images and 1 for LUMINANCE ones.
     */
    public void write(byte[] input, AxisY axisY) {
        if (axisY == AxisY.ANDROID) {
            int rowBytes = mWidth * (mFormat == GLES20.GL_LUMINANCE ? 1 : 4);
            byte[] flipped = new byte[rowBytes * mHeight];
            System.arraycopy(input, 0, flipped, 0, flipped.length);
            flipRows(flipped, rowBytes, mHeight);
            input = flipped;
        }
        write(ByteBuffer.wrap(input));
    }

    /**
     * Writes the bitmap (ARGB_8888, the size of this image) with its top row at the top.
     */
    public void write(Bitmap input) {
        ByteBuffer rgba = ByteBuffer.allocate(input.getRowBytes() * input.getHeight());
        input.copyPixelsToBuffer(rgba);
        write(rgba.array(), AxisY.ANDROID);
    }

    /**
     * Uploads the buffer as is, rows in GL order.
     */
    public void write(Buffer input) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mWidth, mHeight, mFormat,
                GLES20.GL_UNSIGNED_BYTE, input);
    }

    public void release() {
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            mFramebuffer = 0;
        }
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
            mTexture = 0;
        }
    }

    private static void flipRows(byte[] data, int rowBytes, int rows) {
        byte[] tmp = new byte[rowBytes];
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            System.arraycopy(data, top * rowBytes, tmp, 0, rowBytes);
            System.arraycopy(data, bottom * rowBytes, data, top * rowBytes, rowBytes);
            System.arraycopy(tmp, 0, data, bottom * rowBytes, rowBytes);
        }
    }
}
