/*
 * Denoises by relating labelled regions along rows instead of filling pixel gaps. connectLabels
 * links small regions to larger ones within a short horizontal window and rewrites the pixels
 * between related regions. Then the text band is kept and areas under two pixels are dropped.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cv.imgproc.Labeler4N;

class DenoiserLabel extends Denoiser {

    private float mLabelLimit;

    public DenoiserLabel(float dpi) {
        mLabelLimit = LABEL_LIMIT_300_DPI * dpi / 300f;

    }

    @Override
    public boolean denoise(byte[] input, byte[] output, int width, int height, byte[] tmp) {
        final int minArea = 2;

        connectLabels(input, output, width, height);
        horizontal(output, width, height);
        final int numLabels = area(output, width, height, minArea);
        return numLabels < mLabelLimit;
    }

    private static void connectLabels(byte[] input, byte[] output, int width, int height) {
        final Labeler4N labeler = new Labeler4N(input, width, height);
        final int K_WINDOW = width / 300;
        final int W_SIZE = K_WINDOW + 1;
        // Scales with the image: 1200 x 400 gives K_WINDOW 4, W_SIZE 5 and MAX_CHAR_SIZE
        // (int)(692.8 / 4) = 173.
        final int MAX_CHAR_SIZE = (int) (Math.sqrt((double) width * height) / 4);

        // Relation matrix indexed by label on both axes, so its memory grows with the square of
        // the label count. The true diagonal makes each label related to itself.
        final boolean[][] vizinhanca = new boolean[labeler.numLabels()][labeler.numLabels()];
        for (int i = 0; i < labeler.numLabels(); i++) {
            for (int j = 0; j < labeler.numLabels(); j++) {
                vizinhanca[i][j] = (i == j);
            }
        }

        // x and y start and end K_WINDOW from the edges, so the window of K_WINDOW pixels on each
        // side stays inside the image.
        for (int y = K_WINDOW; y < height - K_WINDOW; y++) {
            for (int x = K_WINDOW; x < width - K_WINDOW; x++) {
                if (input[y * width + x] != BLACK) {
                    final int label = labeler.labelAt(x, y);
                    final int area = labeler.areaOfLabel(label);
                    // Only regions up to MAX_CHAR_SIZE reach out. A neighbour 2 or more pixels
                    // away is related when it is larger, or equal in area with a label no greater
                    // than this one, so an equal-area pair is recorded only from the higher
                    // label's side.
                    if (area <= MAX_CHAR_SIZE) {
                        for (int d = -K_WINDOW; d <= K_WINDOW; d++) {
                            if (d >= 2 || d <= -2) { // skip adjacent pixels
                                final int vizinho = labeler.labelAt(x + d, y);
                                if (vizinho != 0 && vizinho != label) {
                                    int areaVizinho = labeler.areaOfLabel(vizinho);
                                    if (areaVizinho >= area) {
                                        if ((areaVizinho != area || label >= vizinho)) {
                                            vizinhanca[label][vizinho] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Second pass, starting from a copy of input: scan W_SIZE pixels to the right. Once a
        // related label, or the same label, is found, every pixel between it and the current one
        // is set to WHITE. Loops stop W_SIZE early so x + d stays in the row.
        System.arraycopy(input, 0, output, 0, width * height);
        for (int y = 0, i = 0; y < height - W_SIZE; y++) {
            for (int x = 0; x < width - W_SIZE; x++) {
                i = width * y + x;
                if (input[i] != BLACK) {
                    final int labelAtual = labeler.labelAt(x, y);
                    boolean hasNeighborLabel = false;
                    for (int d = W_SIZE; d > 0; d--) {
                        final int ii = y * width + x + d;
                        if (hasNeighborLabel) {
                            output[ii] = WHITE;
                        } else {
                            int labelVizinho = labeler.labelAt(x + d, y);
                            if (labelVizinho != 0) {
                                if (vizinhanca[labelAtual][labelVizinho] || vizinhanca[labelVizinho][labelAtual]) {
                                    hasNeighborLabel = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
