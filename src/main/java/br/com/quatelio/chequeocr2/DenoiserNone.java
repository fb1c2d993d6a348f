/*
 * Skips gap filling: copies input to output, keeps the text band, drops areas under two pixels and
 * checks the label count against the dpi-scaled limit.
 */
package br.com.quatelio.chequeocr2;

class DenoiserNone extends Denoiser {

    private float mLabelLimit;

    public DenoiserNone(float dpi) {
        mLabelLimit = LABEL_LIMIT_300_DPI * dpi / 300f;
    }

    @Override
    public boolean denoise(byte[] input, byte[] output, int width, int height, byte[] tmp) {
        final int minArea = 2;
        System.arraycopy(input, 0, output, 0, input.length);
        horizontal(output, width, height);
        final int numLabels = area(output, width, height, minArea);
        return numLabels < mLabelLimit;
    }
}
