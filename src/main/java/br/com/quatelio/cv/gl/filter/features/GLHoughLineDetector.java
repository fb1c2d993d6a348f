package br.com.quatelio.cv.gl.filter.features;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLRealTimeFilter;
import br.com.quatelio.cv.gl.filter.GLCannyFilter;
import br.com.quatelio.cv.gl.filter.GLParallelCoordinateLineTransformFilter;
import br.com.quatelio.cv.gl.filter.GLThresholdedNonMaximumSuppression5x5Filter;
import br.com.quatelio.cv.gl.filter.GLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Line detector: Canny edges (what execute draws), their parallel-coordinates Hough transform,
 * and a thresholded 5x5 non-maximum suppression whose surviving peaks become {@link HoughLine}s.
 * Outside real-time mode each line also gets the mean Sobel gradient along it.
 */
public class GLHoughLineDetector extends GLCannyFilter implements GLRealTimeFilter {
    /**
     * Pipeline stage of GLCannyFilter whose output (intermediate image) is the directional Sobel.
     */
    private static final int SOBEL_STAGE = 2;

    private final GLParallelCoordinateLineTransformFilter mTransform = new GLParallelCoordinateLineTransformFilter();
    private final GLThresholdedNonMaximumSuppression5x5Filter mSuppression;
    private boolean mRealTime;
    private boolean mNormalize;
    private int mMaxLines = Integer.MAX_VALUE;
    private GLImage mEdges;
    private GLImage mAccumulator;
    private GLImage mPeaks;
    private byte[] mBytes;

    public GLHoughLineDetector() {
        this(0.1f, 0.4f, 3f, thresholdForLength(100));
    }

    /**
     * @param lineThreshold the accumulator level (0..1) a line needs; see {@link #thresholdForLength(float)}
     */
    public GLHoughLineDetector(float lowThreshold, float highThreshold, float blurRadius, float lineThreshold) {
        super(lowThreshold, highThreshold, blurRadius);
        mSuppression = new GLThresholdedNonMaximumSuppression5x5Filter(lineThreshold);
    }

    /**
     * Accumulator level reached by a straight edge of the given length in pixels: the transform
     * draws one line per other edge pixel, each adding STRENGTH_STANDARD.
     */
    public static float thresholdForLength(float length) {
        return Math.min(1f, length / 2 * GLParallelCoordinateLineTransformFilter.STRENGTH_STANDARD);
    }

    @Override
    public boolean isRealTime() {
        return mRealTime;
    }

    @Override
    public void setRealTime(boolean realTime) {
        mRealTime = realTime;
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
    }

    /**
     * With true, lines are given in normalized coordinates (-1..1, y up) instead of pixels.
     */
    public void setShouldNormalizeOutput(boolean normalize) {
        mNormalize = normalize;
    }

    @Override
    public boolean init() {
        boolean result = super.init();
        result &= mTransform.init();
        result &= mSuppression.init();
        return result;
    }

    @Override
    public void release() {
        super.release();
        mTransform.release();
        mSuppression.release();
        for (GLImage image : new GLImage[]{mEdges, mAccumulator, mPeaks}) {
            if (image != null) image.release();
        }
        mEdges = mAccumulator = mPeaks = null;
    }

    public List<HoughLine> extractFeatures(GLImageInput src, GLImage edges) {
        List<HoughLine> lines = new ArrayList<HoughLine>();
        extractFeatures(src, edges, lines);
        return lines;
    }

    /**
     * Detects the lines of src into output. edges receives the edge map; with null an internal
     * image of the size of src is used.
     */
    public void extractFeatures(GLImageInput src, GLImage edges, List<HoughLine> output) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        if (edges == null) {
            edges = mEdges = GLUtil.recreateImage(mEdges, w, h, 0);
        }
        mAccumulator = GLUtil.recreateImage(mAccumulator, w, h, 0);
        mPeaks = GLUtil.recreateImage(mPeaks, w, h, GLImage.GL_DYNAMIC_READ);
        if (mBytes == null || mBytes.length < w * h * 4) {
            mBytes = new byte[w * h * 4];
        }

        execute(src, edges);
        mTransform.execute(edges, mAccumulator);
        mSuppression.execute(mAccumulator, mPeaks);
        HoughLineUtil.extract(mPeaks, mBytes, w, h, 1f, 1f, mNormalize, mMaxLines, null, output);

        if (!mRealTime && !mNormalize) {
            getIntermediateImage(SOBEL_STAGE).read(mBytes);
            HoughLineUtil.calculateGradients(output, w, h, false, 1f, 1f, mBytes);
        }
    }
}
