package br.com.quatelio.cv.gl.filter;

/**
 * Separable Gaussian blur whose kernel reaches radius pixels (sigma = radius / 3).
 */
public class GLGaussianBlurFilter extends GLDynamicGaussianBlurFilter {

    public GLGaussianBlurFilter(float radius) {
        super(radius);
    }

    /**
     * Returns {offsets, weights} of one half of the kernel. Entry 0 is the centre tap; each later
     * entry merges two neighbouring taps into one linearly interpolated fetch at a fractional
     * offset, and is used on both sides, so weight[0] + 2 * (the rest) is 1.
     */
    public static float[][] createHalfKernel(float radius) {
        final int n = Math.max(1, (int) Math.ceil(radius));
        final double sigma = Math.max(radius / 3.0, 0.5);
        final double[] w = new double[n + 1];
        double sum = 0;
        for (int i = 0; i <= n; i++) {
            w[i] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += i == 0 ? w[i] : 2 * w[i];
        }
        final int m = 1 + (n + 1) / 2;
        final float[] offsets = new float[m];
        final float[] weights = new float[m];
        weights[0] = (float) (w[0] / sum);
        for (int j = 1, i = 1; j < m; j++, i += 2) {
            double a = w[i], b = i < n ? w[i + 1] : 0;
            weights[j] = (float) ((a + b) / sum);
            offsets[j] = (float) ((i * a + (i + 1) * b) / (a + b));
        }
        return new float[][]{offsets, weights};
    }
}
