/*
 * Builds a one- or two-stage pipeline at construction: an optional grayscale conversion, followed
 * by a Sobel stage that reads only the red channel and writes its gradient magnitude to red, green
 * and blue with the centre alpha. Running the stages, intermediate textures and size changes are
 * handled by GLSingleInputFilterPipeline, which feeds each stage's output to the next in the order
 * the stages were added.
 */
package br.com.quatelio.cv.gl.filter;

/**
 * A filter that applies the Sobel edge detection filter to an image. If
 * {@link #GLSobelFilter(boolean)} is invoked with the false parameter, then it is expected that
 * the input is already grayscale.
 *
 * In order to do this, it builds a two-stage pipeline. The first stage optionally converts the
 * input to grayscale. This conversion is done by the {@link GLGrayscaleFilter} class, to which
 * this responsibility is delegated.
 *
 * The second and last stage, represented by an instance of {@link GrayscaleSobelFilter},
 * actually performs the edge detection.
 *
 */
public class GLSobelFilter extends GLSingleInputFilterPipeline {
    /**
     * Uses the same kernels as GLSobelColorFilter but on a single scalar per neighbour taken from
     * .r, so the input must carry intensity in red. Example with the top row 0 and the rest 1: h =
     * -2 - 1 + 2 + 1 = 0 and v = 1 + 2 + 1 = 4, giving magnitude 4, which a normalized target
     * clamps to 1.
     */
    private static final String FRAGMENT_SHADER_SOBEL = "precision mediump float;\n" +
            "\n" +
            "varying vec2 v_texCoord_mm;\n" +
            "varying vec2 v_texCoord_ml;\n" +
            "varying vec2 v_texCoord_mr;\n" +
            "varying vec2 v_texCoord_tm;\n" +
            "varying vec2 v_texCoord_tl;\n" +
            "varying vec2 v_texCoord_tr;\n" +
            "varying vec2 v_texCoord_bm;\n" +
            "varying vec2 v_texCoord_bl;\n" +
            "varying vec2 v_texCoord_br;\n" +
            "uniform sampler2D u_texture;\n" +
            "void main() {\n" +
            "    float alpha = texture2D(u_texture, v_texCoord_mm).a;\n" +
            "    float ml = texture2D(u_texture, v_texCoord_ml).r;\n" +
            "    float mr = texture2D(u_texture, v_texCoord_mr).r;\n" +
            "    float tm = texture2D(u_texture, v_texCoord_tm).r;\n" +
            "    float tl = texture2D(u_texture, v_texCoord_tl).r;\n" +
            "    float tr = texture2D(u_texture, v_texCoord_tr).r;\n" +
            "    float bm = texture2D(u_texture, v_texCoord_bm).r;\n" +
            "    float bl = texture2D(u_texture, v_texCoord_bl).r;\n" +
            "    float br = texture2D(u_texture, v_texCoord_br).r;\n" +
            "    float h = -tl - 2.0 * ml - bl + tr + 2.0 * mr + br;\n" +
            "    float v = -tl - 2.0 * tm - tr + bl + 2.0 * bm + br;\n" +
            "    float mag = length(vec2(h, v));\n" +
            "    gl_FragColor = vec4(mag, mag, mag, alpha);\n" +
            "}";

    /**
     * Grayscale must be added first because execute runs the stages in list order. With false only
     * one stage exists, so the pipeline allocates no intermediate texture and the Sobel stage
     * draws straight into the output. A colour input then has its edges taken from the red channel
     * alone.
     */
    public GLSobelFilter(boolean convertToGrayscale) {
        if(convertToGrayscale)
            addFilter(new GLGrayscaleFilter());
        addFilter(new GrayscaleSobelFilter());
    }

    /**
     * Defaults to converting the input to grayscale before edge detection.
     */
    public GLSobelFilter() {
        this(true);
    }

    /**
     * Private and shader-only: its vertex shader matches GLSobelColorFilter's and produces the
     * eight neighbour coordinates from u_texelWidth and u_texelHeight. All program setup and
     * drawing come from GL3x3SamplerFilter.
     */
    private static class GrayscaleSobelFilter extends GL3x3SamplerFilter {
        public GrayscaleSobelFilter() {
            super("attribute vec4 position;\n" +
                            "attribute vec2 inputTextureCoordinate;\n" +
                            "uniform highp float u_texelWidth;\n" +
                            "uniform highp float u_texelHeight;\n" +
                            "varying vec2 v_texCoord_mm;\n" +
                            "varying vec2 v_texCoord_ml;\n" +
                            "varying vec2 v_texCoord_mr;\n" +
                            "varying vec2 v_texCoord_tm;\n" +
                            "varying vec2 v_texCoord_tl;\n" +
                            "varying vec2 v_texCoord_tr;\n" +
                            "varying vec2 v_texCoord_bm;\n" +
                            "varying vec2 v_texCoord_bl;\n" +
                            "varying vec2 v_texCoord_br;\n" +
                            "void main() {\n" +
                            "    gl_Position = position;\n" +
                            "    vec2 widthStep = vec2(u_texelWidth, 0.0);\n" +
                            "    vec2 heightStep = vec2(0.0, u_texelHeight);\n" +
                            "    vec2 widthHeightStep = vec2(u_texelWidth, u_texelHeight);\n" +
                            "    vec2 widthNegativeHeightStep = vec2(u_texelWidth, -u_texelHeight);\n" +
                            "    v_texCoord_mm = inputTextureCoordinate;\n" +
                            "    v_texCoord_ml = inputTextureCoordinate - widthStep;\n" +
                            "    v_texCoord_mr = inputTextureCoordinate + widthStep;\n" +
                            "    v_texCoord_tm = inputTextureCoordinate - heightStep;\n" +
                            "    v_texCoord_tl = inputTextureCoordinate - widthHeightStep;\n" +
                            "    v_texCoord_tr = inputTextureCoordinate + widthNegativeHeightStep;\n" +
                            "    v_texCoord_bm = inputTextureCoordinate + heightStep;\n" +
                            "    v_texCoord_bl = inputTextureCoordinate - widthNegativeHeightStep;\n" +
                            "    v_texCoord_br = inputTextureCoordinate + widthHeightStep;\n" +
                            "}",
                    FRAGMENT_SHADER_SOBEL);
        }
    }
}
