/*
 * Repair that keeps the image size: an unsharp mask (amount 4, radius 4, threshold 0) followed by
 * one box-blur pass with horizontal radius 0 and vertical radius 10. When no processing library is
 * available, the output is a plain copy.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Point;

public class Reparador1D extends Reparador {

    @Override
    public byte[] repair(byte[] src, int width, int height) {
        byte[] dst = new byte[src.length];
        
        if (ImgProc.available()) {
            // Intermediate buffer, because the sharpened image is the input to the blur.
            byte[] tmp = new byte[src.length];
    
            ImgProc.unsharpMask(src, tmp, width, height, 4.0f, 4, 0);
            ImgProc.blur(tmp, dst, width, height, 0, 10, 1);
        } else
            System.arraycopy(src, 0, dst, 0, src.length);
        
        return dst;
    }

    @Override
    public Point newSize(byte[] matrix, int width, int height) {
        return new Point(width, height);
    }
}
