package br.com.quatelio.android.barcode.lumsource;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source over an 8-bit grey matrix of width x height bytes, row after row.
 */
public class MatrixLuminanceSource extends LuminanceSource {
    private final byte[] matrix;

    public MatrixLuminanceSource(byte[] matrix, int width, int height) {
        super(width, height);
        this.matrix = matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(matrix, y * width, row, 0, width);
        return row;
    }

    /**
     * The matrix itself, not a copy.
     */
    @Override
    public byte[] getMatrix() {
        return matrix;
    }
}
