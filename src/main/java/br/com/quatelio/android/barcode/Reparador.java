/*
 * Abstract image-repair step. A subclass supplies the repaired byte matrix and its dimensions, and
 * repair(source) wraps both in a new MatrixLuminanceSource.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Point;

import br.com.quatelio.android.barcode.lumsource.MatrixLuminanceSource;

public abstract class Reparador {

    public MatrixLuminanceSource repair(MatrixLuminanceSource src) {
        byte[] newMatrix = repair(src.getMatrix(), src.getWidth(),
                src.getHeight());

        // newSize receives the original matrix and dimensions; the size it returns must match the
        // length of the array returned by repair.
        Point size = newSize(src.getMatrix(), src.getWidth(), src.getHeight());

        return new MatrixLuminanceSource(newMatrix, size.x, size.y);
    }
    
    public abstract Point newSize(byte[] matrix, int width, int height);

    public abstract byte[] repair(byte[] img, int width, int height);
}
