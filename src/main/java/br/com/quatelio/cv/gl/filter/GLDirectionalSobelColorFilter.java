/*
 * Computes a Sobel gradient separately for the red, green and blue channels of a colour image. It
 * writes the strongest channel's magnitude together with a direction quantised to one of eight
 * neighbour steps. The vertex shader computes the nine 3x3 sample coordinates once per vertex, and
 * the fragment shader only fetches them. The output uses the same red magnitude plus green/blue
 * direction layout as the single-channel Sobel filter, so either one can feed the non-maximum
 * suppression filter.
 */
package br.com.quatelio.cv.gl.filter;

/**
 * Output per pixel is magnitude in r and the quantised x and y direction in g and b, where 0, 0.5
 * and 1 mean -1, 0 and +1.
 */
class GLDirectionalSobelColorFilter extends GL3x3SamplerFilter {


    /**
     * The direction comes from whichever channel has the largest magnitude. It starts with blue
     * and is overwritten by green, then red, when they reach the maximum, so ties prefer red over
     * green over blue. For example, mag_r=0.3, mag_g=0.5 and mag_b=0.5 give a magnitude of 0.5
     * with green's direction. To quantise, each normalised component is rounded to 0 or 1 in
     * absolute value. (0.92, 0.38) becomes (1, 0), and then (1.0, 0.5) after remapping. (0.707,
     * 0.707) becomes (1, 1).
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "varying highp vec2 v_texCoord_mm;\n" +
                    "varying highp vec2 v_texCoord_ml;\n" +
                    "varying highp vec2 v_texCoord_mr;\n" +
                    "varying highp vec2 v_texCoord_tm;\n" +
                    "varying highp vec2 v_texCoord_tl;\n" +
                    "varying highp vec2 v_texCoord_tr;\n" +
                    "varying highp vec2 v_texCoord_bm;\n" +
                    "varying highp vec2 v_texCoord_bl;\n" +
                    "varying highp vec2 v_texCoord_br;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "void main() {\n" +
                    "    vec3 mm = texture2D(u_texture, v_texCoord_mm).rgb;\n" +
                    "    vec3 ml = texture2D(u_texture, v_texCoord_ml).rgb;\n" +
                    "    vec3 mr = texture2D(u_texture, v_texCoord_mr).rgb;\n" +
                    "    vec3 tm = texture2D(u_texture, v_texCoord_tm).rgb;\n" +
                    "    vec3 tl = texture2D(u_texture, v_texCoord_tl).rgb;\n" +
                    "    vec3 tr = texture2D(u_texture, v_texCoord_tr).rgb;\n" +
                    "    vec3 bm = texture2D(u_texture, v_texCoord_bm).rgb;\n" +
                    "    vec3 bl = texture2D(u_texture, v_texCoord_bl).rgb;\n" +
                    "    vec3 br = texture2D(u_texture, v_texCoord_br).rgb;\n" +
                    "    vec2 gradientDirection;\n" +
                    "    vec3 h = -tl - 2.0 * ml - bl + tr + 2.0 * mr + br;\n" +
                    "    vec3 v = -tl - 2.0 * tm - tr + bl + 2.0 * bm + br;\n" +
                    "    float mag_r = length(vec2(h.r, v.r));\n" +
                    "    float mag_g = length(vec2(h.g, v.g));\n" +
                    "    float mag_b = length(vec2(h.b, v.b));\n" +
                    "    float gradientMagnitude = max(max(mag_r, mag_g), mag_b);\n" +
                    "    gradientDirection = vec2(h.b, v.b);\n" +
                    "    if (mag_g >= gradientMagnitude) gradientDirection = vec2(h.g, v.g);\n" +
                    "    if (mag_r >= gradientMagnitude) gradientDirection = vec2(h.r, v.r);\n" +
                    "    vec2 normalizedDirection = normalize(gradientDirection);\n" +
                    "    normalizedDirection = sign(normalizedDirection) * floor(abs(normalizedDirection) + 0.617316); // Offset by 1-sin(pi/8) to set to 0 if near axis, 1 if away\n" +
                    "    normalizedDirection = (normalizedDirection + 1.0) * 0.5; // Place -1.0 - 1.0 within 0 - 1.0\n" +
                    "    gl_FragColor = vec4(gradientMagnitude, normalizedDirection.x, normalizedDirection.y, 1.0);\n" +
"}";

    /**
     * Offsets follow texture coordinates, where "t" subtracts u_texelHeight and "b" adds it. So tl
     * is (x-w, y-h), tr is (x+w, y-h), bl is (x-w, y+h) and br is (x+w, y+h). The shader relies on
     * this layout when it forms h as right minus left and v as bottom minus top.
     */
    public GLDirectionalSobelColorFilter() {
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
                FRAGMENT_SHADER);
    }
}
