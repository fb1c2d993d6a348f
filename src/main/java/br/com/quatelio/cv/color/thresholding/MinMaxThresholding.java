package br.com.quatelio.cv.color.thresholding;

/**
 * Keeps the darkness (fraction of pixels below the threshold) within [min, max]: the balanced
 * threshold is used when its darkness lies in that range; otherwise the threshold is the lowest
 * level whose darkness reaches the target.
 */
public class MinMaxThresholding extends HistogramBasedThresholding {
    private final float mMinDarkness;
    private final float mTargetDarkness;
    private final float mMaxDarkness;

    public MinMaxThresholding(float minDarkness, float targetDarkness, float maxDarkness) {
        mMinDarkness = minDarkness;
        mTargetDarkness = targetDarkness;
        mMaxDarkness = maxDarkness;
    }

    @Override
    public int find(int[] histogram) {
        long total = 0;
        for (int i = 0; i < 256; i++) total += histogram[i];
        if (total == 0) return 0;

        int balanced = new BalancedThresholding().find(histogram);
        float darkness = below(histogram, balanced) / (float) total;
        if (darkness >= mMinDarkness && darkness <= mMaxDarkness) {
            return balanced;
        }
        long dark = 0;
        int threshold = 0;
        while (threshold < 256 && dark < mTargetDarkness * total) {
            dark += histogram[threshold++];
        }
        return threshold;
    }

    private static long below(int[] histogram, int threshold) {
        long count = 0;
        for (int i = 0; i < threshold; i++) count += histogram[i];
        return count;
    }
}
