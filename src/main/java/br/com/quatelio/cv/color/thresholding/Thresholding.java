package br.com.quatelio.cv.color.thresholding;

/**
 * Chooses a grey level that splits an image into dark (below the level) and light pixels.
 */
public abstract class Thresholding {

    /**
     * Finds the threshold of one channel of an interleaved image, over the rectangle (rx, ry, rw,
     * rh).
     */
    public abstract int find(byte[] img, int width, int height, int channels, int channel,
                             int rx, int ry, int rw, int rh);

    /**
     * Binarizes the first channel of src into every channel of dst: 0 below threshold, 0xFF
     * otherwise. Returns the darkness, the fraction of pixels that became 0.
     */
    public static float execute(byte[] src, byte[] dst, int width, int height,
                                int srcChannels, int dstChannels, int threshold) {
        final int count = width * height;
        int dark = 0;
        for (int i = 0, s = 0, d = 0; i < count; i++, s += srcChannels) {
            final boolean isDark = (src[s] & 0xFF) < threshold;
            final byte value = isDark ? 0 : (byte) 0xFF;
            if (isDark) dark++;
            for (int k = 0; k < dstChannels; k++) {
                dst[d++] = value;
            }
        }
        return count > 0 ? dark / (float) count : 0f;
    }
}
