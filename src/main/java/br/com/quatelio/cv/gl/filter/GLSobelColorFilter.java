/*
 * Colour Sobel edge filter: the vertex shader computes the eight neighbour coordinates around each
 * texel, and the fragment shader applies the Sobel kernels to red, green and blue separately. It
 * writes each channel's gradient magnitude and keeps the centre alpha. All program setup and
 * drawing is left to the GL3x3SamplerFilter superclass, since this class only supplies shaders.
 */
package br.com.quatelio.cv.gl.filter;

public class GLSobelColorFilter extends GL3x3SamplerFilter {
    /**
     * h uses the horizontal kernel (right column minus left, middle row weighted 2), and v uses
     * the vertical one (the larger-y row minus the smaller-y row). Example for one channel with
     * the left column 0 and the rest 1: h = 1 + 2 + 1 = 4 and v = -2 - 1 + 2 + 1 = 0, so the
     * magnitude is 4, while a uniform area gives 0. Values above 1 are clamped when written to a
     * normalized colour buffer.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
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
                    "    vec3 ml = texture2D(u_texture, v_texCoord_ml).rgb;\n" +
                    "    vec3 mr = texture2D(u_texture, v_texCoord_mr).rgb;\n" +
                    "    vec3 tm = texture2D(u_texture, v_texCoord_tm).rgb;\n" +
                    "    vec3 tl = texture2D(u_texture, v_texCoord_tl).rgb;\n" +
                    "    vec3 tr = texture2D(u_texture, v_texCoord_tr).rgb;\n" +
                    "    vec3 bm = texture2D(u_texture, v_texCoord_bm).rgb;\n" +
                    "    vec3 bl = texture2D(u_texture, v_texCoord_bl).rgb;\n" +
                    "    vec3 br = texture2D(u_texture, v_texCoord_br).rgb;\n" +
                    "    vec3 h = -tl - 2.0 * ml - bl + tr + 2.0 * mr + br;\n" +
                    "    vec3 v = -tl - 2.0 * tm - tr + bl + 2.0 * bm + br;\n" +
                    "    float mag_r = length(vec2(h.r, v.r));\n" +
                    "    float mag_g = length(vec2(h.g, v.g));\n" +
                    "    float mag_b = length(vec2(h.b, v.b));\n" +
                    "    gl_FragColor = vec4(mag_r, mag_g, mag_b, alpha);\n" +
                    "}";

    /**
     * Neighbour coordinates are offset by one u_texelWidth horizontally and one u_texelHeight
     * vertically. t names y minus the height step and b names y plus it, so tr is (x + w, y - h)
     * and bl is (x - w, y + h). The offsets are constant, so interpolating them across the quad
     * gives exact per-fragment coordinates.
     */
    public GLSobelColorFilter() {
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
