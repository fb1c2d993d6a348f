package br.com.quatelio.cv.gl.filter;

/**
 * Base for 3x3 samplers.
 * <p>
 * This is an abstract class with common functionality for 9 pixels neighborhood
 * samplers. If you want to create a effect exploring linear characteristics
 * in a 3x3 pixel context, this class can be very handful.
 *
 * @see GL3x3ConvolutionFilter
 */
public abstract class GL3x3SamplerFilter extends GLSingleInputTexelFilter
{
    //region: CONSTANTS

    protected static final String VERTEX_SHADER_3x3_SAMPLER =

        "attribute vec4 position;\n" +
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
            "" +
        "    v_texCoord_mm = inputTextureCoordinate;\n" +
        "    v_texCoord_ml = inputTextureCoordinate - widthStep;\n" +
        "    v_texCoord_mr = inputTextureCoordinate + widthStep;\n" +
            "" +
        "    v_texCoord_tm = inputTextureCoordinate - heightStep;\n" +
        "    v_texCoord_tl = inputTextureCoordinate - widthHeightStep;\n" +
        "    v_texCoord_tr = inputTextureCoordinate + widthNegativeHeightStep;\n" +
            "" +
        "    v_texCoord_bm = inputTextureCoordinate + heightStep;\n" +
        "    v_texCoord_bl = inputTextureCoordinate - widthNegativeHeightStep;\n" +
        "    v_texCoord_br = inputTextureCoordinate + widthHeightStep;\n" +
        "}";

    //endregion

    //region: CONSTRUCTORS

    /**
     * Creates a new 3x3 texel vertex shader filter.
     * @param fragmentShader source code of the fragment shader filter. This vertex shader will
     *                       have nine varying called v_texCoord_mm, v_texCoord_ml, v_texCoord_mr,
     *                       v_texCoord_tm, v_texCoord_tl, v_texCoord_tr, v_texCoord_br,
     *                       v_texCoord_bl and v_texCoord_bm, with each texture coordinate being
     *                       represents (tl)top-left, (tm)top-middle, (tr)top-right, (ml)mid-left,
     *                       (mm)mid-middle, (mr)mid-right, (bl)bot-left, (bm)bot-middle and
     *                       (br)bot-right positions in relation to the "original pixel position".
     *                       Where v_texCoord_mm is the original pixel position.
     */
    public GL3x3SamplerFilter(String fragmentShader) {
        // Pairs the given fragment shader with VERTEX_SHADER_3x3_SAMPLER. The "t" coordinates
        // subtract u_texelHeight, e.g. tr = coord + (w, -h) and bl = coord - (w, -h) = coord +
        // (-w, h).
        super(VERTEX_SHADER_3x3_SAMPLER, fragmentShader);
    }

    /**
     * Creates a new 3x3 texel vertex shader filter.
     * @param vertexShader source code of the vertex shader filter.
     * @param fragmentShader source code of the fragment shader filter.
     */
    public GL3x3SamplerFilter(String vertexShader, String fragmentShader) {
        // For subclasses that supply their own vertex shader. It must still write every varying
        // that the fragment shader reads, with the same names and types, or linking fails.
        super(vertexShader, fragmentShader);
    }

    //endregion
}
