/*
 * Carries the dpi and size of a processed image with optional rectified, grayscale and binarized
 * outputs, each as a Bitmap and/or a byte array, and passes them through a Parcel. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them: dpi, width, height, the
 * three bitmaps, then the three byte arrays. A change to either side must be mirrored in the
 * other. release recycles the bitmaps and drops every output reference.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable container for the output images
 */
public class OutputImages implements Parcelable {

    // ------------------------
    //
    // INPUT
    //
    // ------------------------

    public float dpi;
    /**
     * Width and height stay 0 unless set by the caller or read from a Parcel.
     */
    public int width;
    public int height;

    // ------------------------
    //
    // OUTPUT
    //
    // ------------------------

    public Bitmap rectifiedBitmap;

    public byte[] rectifiedBytes;

    public Bitmap grayscaleBitmap;

    public byte[] grayscaleBytes;

    public Bitmap binarizedBitmap;

    public byte[] binarizedBytes;

    // ------------------------
    //
    // Constructor
    //
    // ------------------------

    public OutputImages(float dpi){
        // Only dpi is set here; the size and outputs keep their defaults until the caller fills
        // them.
        this.dpi = dpi;
    }

    public OutputImages(Parcel source){
        dpi = source.readFloat();
        width = source.readInt();
        height = source.readInt();

        // Each bitmap is read with this class's loader; a null written by writeParcelable comes
        // back as null.
        rectifiedBitmap = source.readParcelable(getClass().getClassLoader());
        grayscaleBitmap = source.readParcelable(getClass().getClassLoader());
        binarizedBitmap = source.readParcelable(getClass().getClassLoader());

        // Byte arrays carry a length prefix, and null and empty arrays both come back as null.
        rectifiedBytes = readByteArrayFromParcel(source);
        grayscaleBytes = readByteArrayFromParcel(source);
        binarizedBytes = readByteArrayFromParcel(source);
    }


    // ------------------------
    //
    // Parcel methods
    //
    // ------------------------


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(dpi);
        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeParcelable(rectifiedBitmap, flags);
        dest.writeParcelable(grayscaleBitmap, flags);
        dest.writeParcelable(binarizedBitmap, flags);

        writeByteArrayToParcel(dest, rectifiedBytes);
        writeByteArrayToParcel(dest, grayscaleBytes);
        writeByteArrayToParcel(dest, binarizedBytes);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<OutputImages> CREATOR = new Parcelable.Creator<OutputImages>() {
        @Override
        public OutputImages createFromParcel(Parcel in) {
            return new OutputImages(in);
        }

        @Override
        public OutputImages[] newArray(int size) {
            return new OutputImages[size];
        }
    };

    // ------------------------
    //
    // Parcel helpers
    //
    // ------------------------

    private static byte[] readByteArrayFromParcel(Parcel parcel) {
        int arrayLen = parcel.readInt();
        byte[] array = null;
        // A length of 0 means the writer had a null or empty array, so null is returned instead of
        // an empty array.
        if (arrayLen > 0) {
            array = new byte[arrayLen];
            // writeByteArray also stores its own length, and readByteArray throws if the target
            // size differs, so the extra prefix is what lets the array be sized before reading.
            parcel.readByteArray(array);
        }
        return array;
    }

    private static void writeByteArrayToParcel(Parcel parcel, byte[] array) {
        // Writes 0 for null or empty so the reader skips the array data.
        if (array != null && array.length > 0) {
            parcel.writeInt(array.length);
            parcel.writeByteArray(array);
        } else {
            parcel.writeInt(0);
        }
    }

    // ------------------------
    //
    // Methods
    //
    // ------------------------

    public void release(){
        // Recycling frees pixel memory, so anything else holding these Bitmaps can no longer draw
        // them; afterwards only dpi, width and height remain.
        if (rectifiedBitmap != null) rectifiedBitmap.recycle();
        if (grayscaleBitmap != null) grayscaleBitmap.recycle();
        if (binarizedBitmap != null) binarizedBitmap.recycle();
        rectifiedBitmap = null;
        grayscaleBitmap = null;
        binarizedBitmap = null;
        rectifiedBytes = null;
        grayscaleBytes = null;
        binarizedBytes = null;
    }
}
