/*
 * Denoises by closing small gaps. The image is filled horizontally, vertically and then
 * diagonally, passing between tmp and output. After that only the text band is kept and areas
 * under three pixels are dropped. Each fill copies its input first and then only turns pixels
 * black.
 */
package br.com.quatelio.chequeocr2;

class DenoiserBase extends Denoiser {

    private float mLabelLimit;

    public DenoiserBase(float dpi) {
        mLabelLimit = LABEL_LIMIT_300_DPI * dpi / 300f;
    }

    @Override
    public boolean denoise(byte[] input, byte[] output, int width, int height, byte[] tmp) {
        // Horizontal gap scales with width, so 1200 pixels gives 4. Below 300 pixels it is 0 and
        // the horizontal pass only copies.
        final int kHorizontal = width / 300;
        final int kVertical = 2;
        final int minArea = 3;

        // Working on tmp leaves input untouched; tmp and output must each hold at least width x
        // height bytes.
        System.arraycopy(input, 0, tmp, 0, width * height);

        // Each pass reads the previous result, so the buffers alternate: tmp to output, output to
        // tmp, then tmp to output, ending in output.
        horizontalFill(tmp,  output, width, height, kHorizontal);
        verticalFill(output, tmp, width, height, kVertical);
        diagonalFill(tmp, output, width, height);

        horizontal(output, width, height);

        final int numLabels = area(output, width, height, minArea);
        return numLabels < mLabelLimit;
    }

    /**
     * Fills small gaps between black pixels in the horizontal direction.
     *
     * @param in     input
     * @param out    output
     * @param width  image width
     * @param height image height
     * @param k      maximum gap size
     */
    public static void horizontalFill(byte[] in, byte[] out, int width, int height, int k) {
        System.arraycopy(in, 0, out, 0, width * height);
        // Stopping k pixels before the row end keeps i + d in the same row; when width is at most
        // k nothing is filled.
        final int maxX = width > k ? width - k : 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < maxX; x++) {
                int i = y * width + x;
                if (in[i] == BLACK) {
                    // Example: k = 4 with black at x and x + 3. d = 4 is white and skipped, d = 3
                    // starts the fill, and x + 1 to x + 3 end up black.
                    boolean hasNeighbor = false;
                    // fill up to the farthest black pixel within the window

                    for (int d = k; d > 0; d--) {
                        final int dx = i + d;
                        if (in[dx] == BLACK) {
                            hasNeighbor = true;
                        }
                        if (hasNeighbor) {
                            out[dx] = BLACK;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills small gaps between black pixels in the vertical direction.
     *
     * @param in     input
     * @param out    output
     * @param width  image width
     * @param height image height
     * @param k      maximum gap size
     */
    public static void verticalFill(byte[] in, byte[] out, int width, int height, int k) {
        System.arraycopy(in, 0, out, 0, width * height);
        // Works like horizontalFill but along columns, stepping d rows with d x width; stopping k
        // rows early keeps the index inside the image.
        final int maxY = height > k ? height - k : 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < maxY; y++) {
                final int i = y * width + x;
                if (in[i] == BLACK) {

                    boolean hasNeighbor = false;
                    for (int d = k; d > 0; d--) {
                        if (out[d * width + i] == BLACK) {
                            hasNeighbor = true;
                        }
                        if (hasNeighbor) {
                            out[d * width + i] = BLACK;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each black pixel, a black pixel two rows down and two columns right fills the pixel
     * between them, and the same holds two rows up. y starts at 2 and stops 2 rows early, and x
     * stops 2 columns early, so both offsets stay inside the image.
     */
    public static void diagonalFill(byte[] in, byte[] out, int width, int height) {
        System.arraycopy(in, 0, out, 0, width * height);
        final int kWidth = 1;
        final int kHeight = 1;

        final int maxX = width > 2 * kWidth ? width - 2 * kWidth : 0;
        final int maxY = height > 2 * kHeight ? height - 2 * kHeight : 0;

        for (int y = 2*kHeight; y < maxY; y++) {
            for (int x = 0; x < maxX; x++) {
                final int i = y * width + x;
                if (in[i] == BLACK) {
                    boolean hasNeighbor = (out[i+2*kHeight * width + 2*kWidth] == BLACK);
                    if (hasNeighbor) {
                        out[i+kHeight * width + kWidth] = BLACK;
                    }

                    hasNeighbor = (out[i-2*kHeight * width + 2*kWidth] == BLACK);
                    if (hasNeighbor) {
                        out[i-kHeight * width + kWidth] = BLACK;
                    }
                }
            }
        }
    }


    /**
     * JNI counterparts of the fills; calling one before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static void horizontalFillNative(byte[] input, byte[] tmp, int width, int height, int k);
    public native static void verticalFillNative(byte[] tmp, byte[] output, int width, int height, int k);
    public native static void diagonalFillNative(byte[] input, byte[] output, int width, int height);
}
