package br.com.quatelio.cv.gl.filter;

/**
 * Create a GL Canny Edge Detector filter, also known as Canny Detector.
 * <p>
 * Canny Edge Detector produces a binary map where 0 is not a edge and 1 is a edge.
 * <p>
 * This filter performs with the following sequence:
 * <ol>
 *     <li>Applies a Grayscale filter to prepare image for blurring;</li>
 *     <li>Applies a GaussianBlur filter to smooth image noise;</li>
 *     <li>Applies a Sobel filter to obtain first image derivative;</li>
 *     <li>Applies a Direction Non Maximum Supression;</li>
 *     <li>Applies Weak Pixel Inclusion to remove unused pixels.</li>
 * </ol>
 *
 * Use this filter when you want a sharp canny edge detector with fine output pixel
 * values.
 * <p>
 * This filter uses extra pipeline and grayscale filter to operate propertly.
 */
public class GLCannyFilter extends GLSingleInputFilterPipeline
{
    //region: CONSTRUCTORS

    /**
     * Creates a new grayscale GL Canny Edge Detector filter with default parameters.
     */
    public GLCannyFilter() {
        // Defaults: low threshold 0.1, high threshold 0.4, blur radius 3.
        this(0.1F, 0.4F, 3.0f);
    }

    /**
     * Creates a new grayscale GL Canny Edge Detector filter with specified low and high intensity for
     * the hysteresis thresholding.
     * @param tlow low threshold accept value. Use lower values to get sharpen outputs.
     * @param thigh high threshold accept value. Use higher values discard the noise around
     *              original edges.
     */
    public GLCannyFilter(float tlow, float thigh) {
        // Uses the same blur radius, 3, as the default constructor.
        this(tlow, thigh, 3.0F);
    }

    /**
     * Creates a new grayscale GL Canny Edge Detector filter with specified low and high intensity for
     * the hysteresis thresholding.
     * @param tlow low threshold value.
     * @param thigh high threshold value.
     * @param blurRadius radius of the gaussian blur applied before the edge detection. Use higher
     *                   values discard the noise around original edges.
     */
    public GLCannyFilter(float tlow, float thigh, float blurRadius) {
        // Add gaussian blur + convert to grayscale filter
        addFilter(new GLGrayscaleFilter());
        // The blur runs on the grayscale output, so it smooths a single intensity instead of
        // separate colors.
        addFilter(new GLGaussianBlurFilter(blurRadius));
        // The non-color Sobel expects the grayscale input produced by stage 0.
        addFilter(new GLDirectionalSobelFilter());
        // This is pipeline index 3, one higher than in GLCannyColorFilter because of the grayscale
        // stage. The accessors cast getFilter(3).
        addFilter(new GLDirectionalNonMaximumSupressionFilter(tlow, thigh));
        // Runs last, on the output of the suppression stage.
        addFilter(new GLWeakPixelInclusionFilter());
    }

    //endregion

    //region: PROPERTIES

    /**
     * Gets or sets the low threshold level, in range of [0, 1].
     * @return the low threshold level in range of [0, 1].
     */
    public float getThresholdLow() {
        // Relies on the addFilter order: grayscale 0, blur 1, Sobel 2, suppression 3.
        return ((GLDirectionalNonMaximumSupressionFilter)getFilter(3)).getThresholdLow();
    }
    /**
     * Gets or sets the low threshold level, in range of [0, 1].
     * @param tlow the low threshold level in range of [0, 1].
     */
    public void setThresholdLow(float tlow) {
        ((GLDirectionalNonMaximumSupressionFilter)getFilter(3)).setThresholdLow(tlow);
    }

    /**
     * Gets or sets the high threshold level, in range of [0, 1].
     * @return the high threshold level in range of [0, 1].
     */
    public float getThresholdHigh() {
        // Same index 3 as the low-threshold accessors.
        return ((GLDirectionalNonMaximumSupressionFilter)getFilter(3)).getThresholdHigh();
    }
    /**
     * Gets or sets the high threshold level, in range of [0, 1].
     * @param thigh the high threshold level in range of [0, 1].
     */
    public void setThresholdHigh(float thigh) {
        ((GLDirectionalNonMaximumSupressionFilter)getFilter(3)).setThresholdHigh(thigh);
    }

    //endregion
}
