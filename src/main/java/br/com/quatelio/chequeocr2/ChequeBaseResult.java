/*
 * Base for parcelable cheque results that carry an id, the output images and four corner points.
 * The constructor copies the points into PointF objects the result owns. Parceling writes only the
 * id and the images, so a result rebuilt from a Parcel has all four points at (0, 0). Images and
 * points can be replaced with copies taken from another result.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

abstract class ChequeBaseResult implements Parcelable {
    public final String id;
    public final OutputImages outputImages;
    public final PointF points[] = new PointF[] {
            new PointF(),new PointF(),new PointF(),new PointF(),
    };

    public ChequeBaseResult(String id, OutputImages images, PointF[] points) {
        this.id = id;
        this.outputImages = images;
        // Exactly four points are copied, so the array must hold at least four.
        for (int i = 0; i < 4; i++) {
            this.points[i].set(points[i]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(outputImages, flags);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, using the runtime class's class
     * loader for the images.
     */
    public ChequeBaseResult(Parcel in) {
        id = in.readString();
        outputImages = in.readParcelable(getClass().getClassLoader());
    }

    public abstract void release();

    public void releaseOutputImages() {
        if (outputImages != null) {
            outputImages.release();
        }
    }

    // NOTE This function manually drops the current images and replaces them with copies of the source's.
    public void replaceOutputImagesAndPoints(ChequeBaseResult source, PointF[] points) {
        // If this result has no images, only the points are updated. Otherwise the source must
        // have non-null output images.
        if (outputImages != null) {
            outputImages.rectifiedBitmap = null;
            outputImages.grayscaleBitmap = null;
            outputImages.binarizedBitmap = null;
            outputImages.rectifiedBytes = null;
            outputImages.grayscaleBytes = null;
            outputImages.binarizedBytes = null;
            // All six references are dropped before collection, so the old buffers can be
            // reclaimed before the replacements are allocated.
            System.gc();

            OutputImages others = source.outputImages;
            outputImages.rectifiedBitmap = recreateBitmap(others.rectifiedBitmap);
            outputImages.grayscaleBitmap = recreateBitmap(others.grayscaleBitmap);
            outputImages.binarizedBitmap = recreateBitmap(others.binarizedBitmap);
            outputImages.rectifiedBytes = recreateBytes(others.rectifiedBytes);
            outputImages.grayscaleBytes = recreateBytes(others.grayscaleBytes);
            outputImages.binarizedBytes = recreateBytes(others.binarizedBytes);
        }

        for (int i = 0; i < 4; i++) {
            this.points[i].set(points[i]);
        }
    }

    public static Bitmap recreateBitmap(Bitmap bmp) {
        return bmp != null ? Bitmap.createBitmap(bmp) : null;
    }

    /**
     * Returns a new array with the same contents. Null stays null, and an empty input gives a new
     * empty array.
     */
    public static byte[] recreateBytes(byte[] bytes) {
        byte[] recreated = null;
        if (bytes != null) {
            recreated = new byte[bytes.length];
            System.arraycopy(bytes, 0, recreated, 0, bytes.length);
        }
        return recreated;
    }
}
