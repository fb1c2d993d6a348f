/*
 * InputData backed by a Bitmap that is kept by reference and uploaded as it is.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.graphics.PointF;

import br.com.quatelio.cv.gl.GLImage;

class InputDataBitmap implements InputData {
    private String mId;
    private Bitmap mBitmap;
    private PointF[] mPoints;

    public InputDataBitmap(String id, Bitmap bitmap, PointF[] points) {
        mId = id;
        mBitmap = bitmap;
        mPoints = points;
    }

    public String getId() {
        return mId;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    public PointF[] getPoints() {
        return mPoints;
    }

    public void copyToGLImage(GLImage output) {
        output.write(mBitmap);
    }

    @Override
    public boolean isCompatibleWith(GLImage glimage) {
        // Compatible means the GLImage exists and has the same width and height.
        return glimage != null && glimage.getWidth() == getWidth() && glimage.getHeight() == getHeight();
    }

    @Override
    public void release() {
        // Recycles the bitmap the caller passed in. Afterwards getWidth and getHeight throw
        // NullPointerException because mBitmap is null.
        mBitmap.recycle();
        mBitmap = null;
        System.gc();
    }


}
