/*
 * Base for cleaners of a black-on-white byte image, one byte per pixel in row order. Each subclass
 * writes its result to output and returns whether the count from area stays below a label limit
 * scaled from LABEL_LIMIT_300_DPI. The static helpers whiten everything outside the columns or
 * band found by CMC7Finder and remove small labelled areas.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cv.imgproc.Labeler4N;

import java.util.List;

abstract class Denoiser {
    protected static final byte BLACK = (byte) 0x00;
    protected static final byte WHITE = (byte) 0xFF;
    /**
     * Label count limit at 300 dpi; subclasses scale it linearly, so 150 dpi gives 500.
     */
    protected static final int LABEL_LIMIT_300_DPI = 1000;

    public abstract boolean denoise(byte[] input, byte[] output, int width, int height, byte[] tmp);


    /**
     * Whitens each pixel whose labelled area is below threshold; with threshold 3, single pixels
     * and pairs vanish. Returns the labeler's label count, which denoise compares with the limit.
     */
    public static int area(byte[] pixels, int width, int height, int threshold) {
        final Labeler4N labeler = new Labeler4N(pixels, width, height);

        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                final int area = labeler.areaOfLabelAt(x, y);
                if (area < threshold) {
                    pixels[i] = WHITE; // eliminate areas below threshold
                }
            }
        }
        int numLabels = labeler.numLabels();
        System.gc(); // free some memory
        return numLabels;
    }

    /** Mantém a região vertical onde se encontra o cheque */
    public static void vertical(byte[] pixels, int width, int height) {
        /* elimina colunas sem texto */

        List<Range> hs = CMC7Finder.horizontal(pixels, width, height);
        // Every column starts out marked for whitening, and columns inside any horizontal range
        // are then kept.
        boolean[] eliminaColuna = new boolean[width];
        for (int x = 0; x < width; x++) {
            eliminaColuna[x] = true;
        }

        for (int i = 0; i < hs.size(); i++) {
            Range hRange = hs.get(i);
            for (int dx = 0; dx < hRange.length; dx++) {
                eliminaColuna[hRange.location + dx] = false;
            }
        }

        for (int x = 0; x < width; x++) {
            if (eliminaColuna[x]) {
                for (int y = 0; y < height; y++) {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
    }

    /** Mantém a região horizontal onde se encontra a faixa de numeros */
    public static void horizontal(byte[] pixels, int width, int height) {
        // elimina partes sem texto no topo e na base
        Range vRange = CMC7Finder.vertical(pixels, width, height);
        if (vRange.length > 0) {
            // Keeps three rows of margin around the band, clamped to the image. Example: with
            // location 40 and getEnd 60 in a 100-row image, rows 37 to 62 stay and the rest turn
            // white. An empty band leaves the image unchanged.
            int top = Math.max(0, vRange.location - 3);
            int bottom = Math.min(height, vRange.getEnd() + 3);
            for (int y = 0; y < top; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = WHITE;
                }
            }
            for (int y = bottom; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
    }
}
