/*
 * Receives reader events: each frame or picture before decoding, each reported success, and
 * failure status codes. BarcodeResult copies a ZXing Result and its bitmap into plain arrays so
 * the result can be serialized and the image rebuilt later.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;

import java.io.Serializable;

public interface BarcodeReaderCallback {
    public void previewObtained(LuminanceSource source, BinaryBitmap bitmap, int originX, int originY);
    public void barcodeSuccess(BarcodeReaderCallback.BarcodeResult barcode);
    public void barcodeFailed(int status);

    class BarcodeResult implements Serializable {
        private static final long serialVersionUID = 999797043656701314L;
        private String text;
        private float[] x;
        private float[] y;
        private int width;
        private int height;
        private int[] rgb;

        /**
         * Copies every pixel and each result point; e.g. a 640x480 bitmap needs 307200 ints. The
         * bitmap passed in is only read, so it may be recycled afterwards.
         */
        public BarcodeResult(Result data, Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            rgb = new int[width * height];
            bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
            text = data.getText();
            int length = data.getResultPoints().length;
            x = new float[length];
            y = new float[length];
            for (int i = 0; i < length; i++) {
                x[i] = data.getResultPoints()[i].getX();
                y[i] = data.getResultPoints()[i].getY();
            }
        }

        public String getText() {
            return text;
        }

        public float[] getX() {
            return x;
        }

        public float[] getY() {
            return y;
        }

        public Bitmap getBitmap() {
            // Each call builds a new ARGB_8888 bitmap from the stored pixels, owned by the caller.
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(rgb, 0, width, 0, 0, width, height);
            return b;
        };
    }
}
