/*
 * ChequeImageUtil.validate calls borders on the binary bitmap, then init with the rectified size,
 * then validateImage.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;

public interface ChequeImageValidator<E extends ChequeImageValidatation> {
    void init(int width, int height);
    int[] borders(Bitmap bitmap);
    E validateImage(Bitmap rectifiedBitmap, Bitmap numericBitmap, double angle, int[] outputBorders);
    boolean validateRotation(double angle);
    void release();
}
