package br.com.quatelio.cv.gl.filter;

/**
 * Create a GL edge detector for a color image, also known as Canny Color Detector.
 * <p>
 * The edge detector produces a binary map where 0 is not a edge and 1 is a edge.
 * <p>
 * This filter performs with the following sequence:
 * <ol>
 *     <li>Applies a GaussianBlur filter to smooth image noise;</li>
 *     <li>Applies a Sobel filter to obtain first image derivative;</li>
 *     <li>Applies a Direction Non Maximum Supression;</li>
 *     <li>Applies Weak Pixel Inclusion to remove unused pixels.</li>
 * </ol>
 *
 * Use this filter when you want a sharp edge detector with fine output pixel
 * values.
 */
public class GLCannyColorFilter extends GLSingleInputFilterPipeline
{
    //region: CONSTRUCTORS

    /**
     * Creates a new color GL Canny Edge Detector filter with default parameters.
     */
    public GLCannyColorFilter() {
        // Defaults: low threshold 0.1, high threshold 0.4, blur radius 3.
        this(0.1F, 0.4F, 3.0f);
    }

    /**
     * Creates a new color GL Canny Edge Detector filter with specified low and high intensity for
     * the hysteresis thresholding.
     * @param tlow low threshold accept value. Use lower values to get sharpen outputs.
     * @param thigh high threshold accept value. Use higher values discard the noise around
     *              original edges.
     */
    public GLCannyColorFilter(float tlow, float thigh) {
        // Uses the same blur radius, 3, as the default constructor.
        this(tlow, thigh, 3.0F);
    }

    /**
     * Creates a new color GL Canny Edge Detector filter with specified low and high intensity for
     * the hysteresis thresholding.
     * @param tlow low threshold value.
     * @param thigh high threshold value.
     * @param blurRadius radius of the gaussian blur applied before the edge detection. Use higher
     *                   values discard the noise around original edges.
     */
    public GLCannyColorFilter(float tlow, float thigh, float blurRadius) {
        // Add gaussian blur, keeping the colors
        addFilter(new GLGaussianBlurFilter(blurRadius));
        // The color Sobel works on the blurred color image directly, with no grayscale step.
        addFilter(new GLDirectionalSobelColorFilter());
        // This is pipeline index 2. The threshold accessors cast getFilter(2), so inserting or
        // reordering filters ahead of it breaks them with a ClassCastException.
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
        // Relies on the addFilter order: blur 0, Sobel 1, suppression 2.
        return ((GLDirectionalNonMaximumSupressionFilter)getFilter(2)).getThresholdLow();
    }
    /**
     * Gets or sets the low threshold level, in range of [0, 1].
     * @param tlow the low threshold level in range of [0, 1].
     */
    public void setThresholdLow(float tlow) {
        ((GLDirectionalNonMaximumSupressionFilter)getFilter(2)).setThresholdLow(tlow);
    }

    /**
     * Gets or sets the high threshold level, in range of [0, 1].
     * @return the high threshold level in range of [0, 1].
     */
    public float getThresholdHigh() {
        // Same index 2 as the low-threshold accessors.
        return ((GLDirectionalNonMaximumSupressionFilter)getFilter(2)).getThresholdHigh();
    }
    /**
     * Gets or sets the high threshold level, in range of [0, 1].
     * @param thigh the high threshold level in range of [0, 1].
     */
    public void setThresholdHigh(float thigh) {
        ((GLDirectionalNonMaximumSupressionFilter)getFilter(2)).setThresholdHigh(thigh);
    }

    //endregion
}
