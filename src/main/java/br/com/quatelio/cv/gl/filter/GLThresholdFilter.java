package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.color.thresholding.BalancedThresholding;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Specialized pipeline filter that applies a threshold operation to an image.
 * If autothresholding is desired, an input threshold of {@link #THRESHOLD_AUTO}
 * must be used. Autothresholding is done by running {@link BalancedThresholding}
 * on the grayscale image read back from the GPU. If performance is a concern, then do not
 * use this filter as is. Instead, apply custom pre-processing based on your
 * application's needs.
 *
 */
public class GLThresholdFilter extends GLSingleInputFilterGroup {
    /**
     * Pixels whose red value is below u_threshold become 0, and the rest become 1. Alpha is kept.
     * The threshold is on the 0..1 scale.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform float u_threshold;\n" +
            "void main() {\n" +
            "    lowp vec4 textureColor = texture2D(u_texture, v_texCoord);\n" +
            "    float outpix = textureColor.r < u_threshold ? 0.0 : 1.0;\n" +
            "    gl_FragColor = vec4(vec3(outpix), textureColor.a);}";

    /**
     * An input threshold of THRESHOLD_AUTO causes autothresholding to take place.
     */
    public static final int THRESHOLD_AUTO = -1;

    /**
     * Any negative value, not only THRESHOLD_AUTO, selects autothresholding, because execute tests
     * mThreshold >= 0.
     */
    private int mThreshold;
    private byte[] mGrayscaleBytes;
    /**
     * This image is separate from the pipeline's intermediates. Stage 0 renders into it so it can
     * be read back on the CPU.
     */
    private GLImage mGrayscaleImage;

    public GLThresholdFilter() {
        this(THRESHOLD_AUTO, true);
    }

    public GLThresholdFilter(int threshold) {
        this(threshold, true);
    }

    /**
     * Creates a threshold filter with manually-set and/or auto-set threshold level and
     * grayscale conversion.
     * @param threshold the initial threshold level to be used; set to THRESHOLD_AUTO for autothresholding (defaults to THRESHOLD_AUTO)
     * @param convertToGrayscale if true, filters will convert the input texture into grayscale before thresholding (defaults to true)
     */
    public GLThresholdFilter(int threshold, boolean convertToGrayscale) {
        super();

        mThreshold = threshold;

        // A stage is added in both branches so execute() can rely on the grayscale stage at index
        // 0 and the threshold stage at index 1.
        if (convertToGrayscale)
            addFilter(new GLGrayscaleFilter());
        else
            addFilter(new GLSingleInputFilterInstance());

        addFilter(new GrayscaleThresholdFilter());
    }

    public int getThreshold() {
        return mThreshold;
    }

    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
        super.onOutputSizeChanged(newWidth, newHeight);
        if (mGrayscaleImage != null)
            mGrayscaleImage.release();
        // The previous image is released before its replacement is allocated for the new size.
        mGrayscaleImage = GLImage.allocateDirect(newWidth, newHeight, GLImage.GL_DYNAMIC_READ);
    }

    @Override
    public void execute(GLImageInput input, GLImageOutput output, Object...extras) {
        checkOutputSize(output);
        // The extras are not forwarded to either stage.
        getFilter(0, GLSingleInputFilterInstance.class).execute(input, mGrayscaleImage);
        GrayscaleThresholdFilter thresholdFilter = (GrayscaleThresholdFilter) getFilter(1);
        if (mThreshold >= 0) {
            thresholdFilter.actualThreshold = mThreshold;
            thresholdFilter.execute(mGrayscaleImage, output);
        }
        else {
            int w = mGrayscaleImage.getWidth(), h = mGrayscaleImage.getHeight();
            // The buffer is reused across frames and only grows. It holds 4 bytes per pixel; for
            // example, 640 x 480 needs 1,228,800 bytes.
            if (mGrayscaleBytes == null || mGrayscaleBytes.length < w*h*4) {
                mGrayscaleBytes = new byte[w * 4 * h];
            }
            mGrayscaleImage.read(mGrayscaleBytes);
            int actualThreshold = BalancedThresholding.find2D(mGrayscaleBytes, mGrayscaleImage.getWidth(), mGrayscaleImage.getHeight(), 4, 0);
            thresholdFilter.actualThreshold = actualThreshold;
            thresholdFilter.execute(mGrayscaleImage, output);
        }
    }

    private static class GrayscaleThresholdFilter extends GLSingleInputFilterInstance {
        /**
         * Set by the outer execute() immediately before each run, on the 0..255 scale.
         */
        public int actualThreshold;
        private int mUniformThreshold;

        public GrayscaleThresholdFilter() {
            super("attribute vec4 position;\n" +
                            "attribute vec2 inputTextureCoordinate;\n" +
                            "varying vec2 v_texCoord;\n" +
                            "void main() {\n" +
                            "    gl_Position = position;\n" +
                            "    v_texCoord = inputTextureCoordinate;\n" +
                            "}",
                    FRAGMENT_SHADER);
        }

        @Override
        protected void initUniformLocations() {
            super.initUniformLocations();
            mUniformThreshold = GLES20.glGetUniformLocation(mProgram, "u_threshold");
        }

        @Override
        protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object...extras) {
            super.linkUniforms(src, dst, extras);
            // Maps 0..255 to 0..1; for example, 128 becomes about 0.502. A threshold of 0 makes
            // every pixel 1.
            GLES20.glUniform1f(mUniformThreshold, actualThreshold / 255.0f);
        }
    }
}
