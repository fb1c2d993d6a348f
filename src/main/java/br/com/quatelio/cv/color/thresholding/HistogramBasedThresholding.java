/*
 * Turns the region-based find into a histogram-based one: it counts the chosen channel over the
 * rectangle into 256 bins and lets the subclass pick the level.
 */
package br.com.quatelio.cv.color.thresholding;

import br.com.quatelio.cv.analysis.Histogram;

/**
 * A thresholding that decides from the 256-bin histogram alone.
 */
public abstract class HistogramBasedThresholding extends Thresholding {

    public abstract int find(int[] histogram);

    @Override
    public int find(byte[] img, int width, int height, int channels, int channel,
                    int rx, int ry, int rw, int rh) {
        int[] histogram = new int[256];
        Histogram.calculate(img, histogram, channels, channel, width, height, rx, ry, rw, rh);
        return find(histogram);
    }
}
