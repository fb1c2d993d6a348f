package br.com.quatelio.cv.color.thresholding;

import br.com.quatelio.cv.analysis.Histogram;

/**
 * Balanced histogram thresholding: the histogram is weighed on both sides of its middle, and the
 * heavier side loses its outermost bin until the two ends meet. Bins up to the result are dark.
 */
public class BalancedThresholding extends HistogramBasedThresholding {

    @Override
    public int find(int[] histogram) {
        int start = 0, end = 255;
        while (start < 255 && histogram[start] == 0) start++;
        while (end > 0 && histogram[end] == 0) end--;
        if (start >= end) {
            return start;
        }
        int middle = (start + end) / 2;
        long left = 0, right = 0;
        for (int i = start; i <= end; i++) {
            if (i <= middle) left += histogram[i];
            else right += histogram[i];
        }
        while (start < end) {
            if (right > left) {
                right -= histogram[end--];
                if ((start + end) / 2 < middle) {
                    right += histogram[middle];
                    left -= histogram[middle--];
                }
            } else {
                left -= histogram[start++];
                if ((start + end) / 2 > middle) {
                    left += histogram[middle + 1];
                    right -= histogram[++middle];
                }
            }
        }
        return middle;
    }

    /**
     * Threshold of a one-byte-per-pixel image.
     */
    public static int find1D(byte[] data) {
        int[] histogram = new int[256];
        Histogram.calculate(data, histogram, 1, 0, data.length, 1, 0, 0, data.length, 1);
        return new BalancedThresholding().find(histogram);
    }

    /**
     * Threshold of one channel of an interleaved image.
     */
    public static int find2D(byte[] data, int width, int height, int channels, int channel) {
        return new BalancedThresholding().find(data, width, height, channels, channel, 0, 0, width, height);
    }
}
