/*
 * Turns a LuminanceSource into black and white for ZXing decoders. It splits the image into equal
 * parts and gives each part its own threshold from ImgProc.findThreshold. getBlackRow handles one
 * row in numBlocks horizontal segments, and getBlackMatrix handles the whole image in numBlocks by
 * numBlocks tiles. createBinarizer carries numBlocks over to a new source.
 */
package br.com.quatelio.android.barcode;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

/**
 * Global thresholding per block: a row is split into numBlocks segments, and the matrix into
 * numBlocks x numBlocks tiles, each with its own threshold (ImgProc.findThreshold). Pixels below
 * the threshold are black.
 */
public class ThresholdBinarizer extends Binarizer {
    private final int numBlocks;

    public ThresholdBinarizer(LuminanceSource source) {
        this(source, 1);
    }

    public ThresholdBinarizer(LuminanceSource source, int numBlocks) {
        super(source);
        // Clamped to at least 1, so a count of zero or below gives one block covering the whole
        // row or image.
        this.numBlocks = Math.max(1, numBlocks);
    }

    @Override
    public BitArray getBlackRow(int y, BitArray row) {
        final int width = getWidth();
        // The caller's row is reused when it is large enough, and it is cleared first because the
        // loop below only sets black pixels.
        if (row == null || row.getSize() < width) {
            row = new BitArray(width);
        } else {
            row.clear();
        }
        final byte[] lum = getLuminanceSource().getRow(y, null);
        for (int b = 0; b < numBlocks; b++) {
            // Integer division covers every pixel exactly once. For example, width 10 with 3
            // blocks gives the ranges 0-3, 3-6 and 6-10, and the last block takes the remainder.
            final int start = b * width / numBlocks;
            final int end = (b + 1) * width / numBlocks;
            final int threshold = threshold(lum, start, end);
            for (int x = start; x < end; x++) {
                // The & 0xFF reads the byte as a value from 0 to 255. Without it, bright pixels
                // would be negative and count as black.
                if ((lum[x] & 0xFF) < threshold) {
                    row.set(x);
                }
            }
        }
        return row;
    }

    @Override
    public BitMatrix getBlackMatrix() {
        final int width = getWidth();
        final int height = getHeight();
        final byte[] lum = getLuminanceSource().getMatrix();
        final BitMatrix matrix = new BitMatrix(width, height);
        for (int by = 0; by < numBlocks; by++) {
            final int top = by * height / numBlocks, bottom = (by + 1) * height / numBlocks;
            for (int bx = 0; bx < numBlocks; bx++) {
                final int left = bx * width / numBlocks, right = (bx + 1) * width / numBlocks;
                // findThreshold takes a whole array, so each tile's rows are first copied into one
                // contiguous array.
                final byte[] tile = new byte[(right - left) * (bottom - top)];
                for (int y = top; y < bottom; y++) {
                    System.arraycopy(lum, y * width + left, tile, (y - top) * (right - left), right - left);
                }
                final int threshold = threshold(tile, 0, tile.length);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        if ((lum[y * width + x] & 0xFF) < threshold) {
                            matrix.set(x, y);
                        }
                    }
                }
            }
        }
        return matrix;
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new ThresholdBinarizer(source, numBlocks);
    }

    private static int threshold(byte[] data, int start, int end) {
        // Skips the copy when the range spans the whole array, which is always true for tiles.
        if (start == 0 && end == data.length) {
            return ImgProc.findThreshold(data);
        }
        byte[] part = new byte[end - start];
        System.arraycopy(data, start, part, 0, part.length);
        return ImgProc.findThreshold(part);
    }
}
