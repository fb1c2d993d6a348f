/*
 * InputData holding its own copy of an NV21 camera frame, which is converted to RGBA only when
 * copyToGLImage runs.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.PointF;

import br.com.quatelio.cv.color.yuv.NV21Decoder;
import br.com.quatelio.cv.gl.GLImage;

import java.nio.IntBuffer;

class InputDataNV21 implements InputData {

    private String mId;
    private byte[] mBytes;
    private int mWidth;
    private int mHeight;
    private PointF[] mPoints;

    public InputDataNV21(){}
    public static InputDataNV21 get(String id, byte[] data, int width, int height, PointF[] points) {

        final InputDataNV21 input = new InputDataNV21();
        input.mId = id;
        input.mWidth = width;
        input.mHeight = height;
        input.mPoints = points;

        // NV21 has a full-size Y plane plus interleaved VU at quarter resolution, so 1.5 bytes per
        // pixel: 640 x 480 gives 460800. data must be at least this long or arraycopy throws.
        final int dataLength = (int) Math.ceil(width * height * 1.5f);

        if (input.mBytes == null || input.mBytes.length < dataLength) {
            input.mBytes = new byte[dataLength];
        }
        System.arraycopy(data, 0, input.mBytes, 0, dataLength);

        return input;
    }

    public String getId() {
        return mId;
    }

    public void copyToGLImage(GLImage output) {
        // Each call decodes into a new width x height int array before the upload.
        final int[] argb = new int[mWidth * mHeight];
        NV21Decoder.toRgbaOpenGL(mBytes, mWidth, mHeight, argb);
        final IntBuffer ib = IntBuffer.wrap(argb);
        output.write(ib);

    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public PointF[] getPoints() {
        return mPoints;
    }

    @Override
    public boolean isCompatibleWith(GLImage glimage) {
        return glimage != null && glimage.getWidth() == mWidth && glimage.getHeight() == mHeight;
    }

    @Override
    public void release() {
        // Drops the frame copy; width, height, id and points stay available.
        mBytes = null;
        System.gc();
    }
}
