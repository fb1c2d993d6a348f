// Stand-in for Google Play services' vision BarcodeDetector (a host on the device) that hands on to
// ZXing: decodes every barcode of the asked formats found in the frame's bitmap.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    /**
     * Only these four formats are ever decoded, even when ALL_FORMATS is asked for, unlike Play
     * services, whose detector also reads formats such as EAN-13, UPC-A, Code 128, PDF417, Aztec
     * and Data Matrix.
     */
    private static final int[] FORMATS = {Barcode.CODE_39, Barcode.CODABAR, Barcode.ITF, Barcode.QR_CODE};
    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_39, BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.QR_CODE};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & FORMATS[i]) != 0) {
                wanted.add(ZXING[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return found;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
            for (Result r : results) {
                int format = FORMATS[Arrays.asList(ZXING).indexOf(r.getBarcodeFormat())];
                found.append(found.size(), new Barcode(format, r.getText(), r.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in the frame
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * This stub ignores the context, unlike Play services, whose builder uses it to create the
         * detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
