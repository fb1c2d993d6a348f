package com.elnoza.ciandt.gms.samples.vision.face.patch;

import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Wraps a barcode detector so that a failure inside it (as some versions have on small or odd
 * images) gives no detections instead of a crash.
 */
public class SafeBarcodeDetector extends Detector<Barcode> {
    private static final String TAG = "SafeBarcodeDetector";

    private final Detector<Barcode> mDelegate;

    public SafeBarcodeDetector(Detector<Barcode> delegate) {
        mDelegate = delegate;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        try {
            return mDelegate.detect(frame);
        } catch (RuntimeException e) {
            Log.e(TAG, "Barcode detection failed", e);
            return new SparseArray<Barcode>();
        }
    }

    @Override
    public boolean isOperational() {
        return mDelegate.isOperational();
    }

    @Override
    public void release() {
        super.release();
        mDelegate.release();
    }
}
