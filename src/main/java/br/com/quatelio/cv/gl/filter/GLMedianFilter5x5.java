/*
 * Runs a 5x5 median-style filter on the GPU, per pixel. The vertex shader works out the texture
 * coordinates of the eight neighbours one texel away and passes them as varyings. The fragment
 * shader fetches those nine texels, plus the sixteen texels two texels out, which it finds by
 * adding offsets to the centre coordinate. It then runs a fixed network of 94 compare-and-swap
 * steps over the 25 samples and writes v[12] out with the centre pixel's alpha.
 */
package br.com.quatelio.cv.gl.filter;

public class GLMedianFilter5x5 extends GL3x3SamplerFilter {

    /**
     * Naming uses rows t, m and b and columns l, m and r, with t at negative y. So tl is the
     * coordinate minus (w, h) and br is the coordinate plus (w, h). tr adds (w, -h) and bl
     * subtracts it, which gives (-w, +h). For example, a 100-pixel-wide texture with u_texelWidth
     * 0.01 places v_texCoord_mr 0.01 to the right of v_texCoord_mm.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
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
            "}";

    /**
     * Samples are stored row by row as v[row*5+col], at offsets of (col-2) texels in x and (row-2)
     * texels in y. For example, v[17] (row 3, col 2) is (0, +h1), the same point as v_texCoord_bm.
     * s2 uses temp to put the componentwise min in a and the max in b, and t24 and t25 expand to
     * four or five such swaps, so 18 t25 calls and one t24 make 94. Because min and max work per
     * channel, red, green and blue are ordered separately, and the output can mix channels from
     * different pixels.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "\n" +
            "#define vec vec3\n" +
            "#define toVec(x) x.rgb\n" +
            "#define s2(a, b)                          temp = a; a = min(a, b); b = max(temp, b);\n" +
            "#define t2(a, b)                          s2(v[a], v[b]);\n" +
            "#define t24(a, b, c, d, e, f, g, h)       t2(a, b); t2(c, d); t2(e, f); t2(g, h);\n" +
            "#define t25(a, b, c, d, e, f, g, h, i, j) t24(a, b, c, d, e, f, g, h); t2(i, j);\n" +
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
            "uniform highp float u_texelWidth;\n" +
            "uniform highp float u_texelHeight;\n" +
            "\n" +
            "void main() {\n" +
            "    lowp vec3 v[25];\n" +
            "    \n" +
            "    highp float w1 = u_texelWidth;\n" +
            "    highp float w2 = 2.0 * u_texelWidth;\n" +
            "    highp float h1 = u_texelHeight;\n" +
            "    highp float h2 = 2.0 * u_texelHeight;\n" +
            "    \n" +
            "    \n" +
            "    lowp vec4 center = texture2D(u_texture, v_texCoord_mm);\n" +
            "    v[0]  = texture2D(u_texture, v_texCoord_mm + vec2(-w2, -h2)).rgb;\n" +
            "    v[1]  = texture2D(u_texture, v_texCoord_mm + vec2(-w1, -h2)).rgb;\n" +
            "    v[2]  = texture2D(u_texture, v_texCoord_mm + vec2(0.0, -h2)).rgb;\n" +
            "    v[3]  = texture2D(u_texture, v_texCoord_mm + vec2( w1, -h2)).rgb;\n" +
            "    v[4]  = texture2D(u_texture, v_texCoord_mm + vec2( w2, -h2)).rgb;\n" +
            "    \n" +
            "    v[5]  = texture2D(u_texture, v_texCoord_mm + vec2(-w2, -h1)).rgb;\n" +
            "    v[6]  = texture2D(u_texture, v_texCoord_tl).rgb;\n" +
            "    v[7]  = texture2D(u_texture, v_texCoord_tm).rgb;\n" +
            "    v[8]  = texture2D(u_texture, v_texCoord_tr).rgb;\n" +
            "    v[9]  = texture2D(u_texture, v_texCoord_mm + vec2( w2, -h1)).rgb;\n" +
            "    \n" +
            "    v[10] = texture2D(u_texture, v_texCoord_mm + vec2(-w2, 0.0)).rgb;\n" +
            "    v[11] = texture2D(u_texture, v_texCoord_ml).rgb;\n" +
            "    v[12] = center.rgb;\n" +
            "    v[13] = texture2D(u_texture, v_texCoord_mr).rgb;\n" +
            "    v[14] = texture2D(u_texture, v_texCoord_mm + vec2( w2, 0.0)).rgb;\n" +
            "    \n" +
            "    v[15] = texture2D(u_texture, v_texCoord_mm + vec2(-w2, h1)).rgb;\n" +
            "    v[16] = texture2D(u_texture, v_texCoord_bl).rgb;\n" +
            "    v[17] = texture2D(u_texture, v_texCoord_bm).rgb;\n" +
            "    v[18] = texture2D(u_texture, v_texCoord_br).rgb;\n" +
            "    v[19] = texture2D(u_texture, v_texCoord_mm + vec2( w2, h1)).rgb;\n" +
            "    \n" +
            "    v[20]  = texture2D(u_texture, v_texCoord_mm + vec2(-w2, h2)).rgb;\n" +
            "    v[21]  = texture2D(u_texture, v_texCoord_mm + vec2(-w1, h2)).rgb;\n" +
            "    v[22]  = texture2D(u_texture, v_texCoord_mm + vec2(0.0, h2)).rgb;\n" +
            "    v[23]  = texture2D(u_texture, v_texCoord_mm + vec2( w1, h2)).rgb;\n" +
            "    v[24]  = texture2D(u_texture, v_texCoord_mm + vec2( w2, h2)).rgb;\n" +
            "    \n" +
            "    lowp vec3 temp;\n" +
            "    \n" +
            "    t25(0, 1,      3, 4,       2, 4,       2, 3,       6, 7);\n" +
            "    t25(5, 7,      5, 6,       9, 7,       1, 7,       1, 4);\n" +
            "    t25(12, 13,    11, 13,     11, 12,     15, 16,     14, 16);\n" +
            "    t25(14, 15,    18, 19,     17, 19,     17, 18,     21, 22);\n" +
            "    t25(20, 22,    20, 21,     23, 24,     2, 5,       3, 6);\n" +
            "    t25(0, 6,      0, 3,       4, 7,       1, 7,       1, 4);\n" +
            "    t25(11, 14,    8, 14,      8, 11,      12, 15,     9, 15);\n" +
            "    t25(9, 12,\t\t13, 16,     10, 16,     10, 13,     20, 23);\n" +
            "    t25(17, 23,    17, 20,     21, 24,     18, 24,     18, 21);\n" +
            "    t25(19, 22,    8, 17,      9, 18,      0, 18,      0, 9);\n" +
            "    t25(10, 19,    1, 19,      1, 10,      11, 20,     2, 20);\n" +
            "    t25(2, 11,     12, 21,     3, 21,      3, 12,      13, 22);\n" +
            "    t25(4, 22,     4, 13,      14, 23,     5, 23,      5, 14);\n" +
            "    t25(15, 24,    6, 24,      6, 15,      7, 16,      7, 19);\n" +
            "    t25(3, 11,     5, 17,      11, 17,     9, 17,      4, 10);\n" +
            "    t25(6, 12,     7, 14,      4, 6,       4, 7,       12, 14);\n" +
            "    t25(10, 14,    6, 7,       10, 12,     6, 10,      6, 17);\n" +
            "    t25(12, 17,    7, 17,      7, 10,      12, 18,     7, 12);\n" +
            "    t24(10, 18,    12, 20,     10, 20,     10, 12);\n" +
			"    gl_FragColor = vec4(v[12], center.a);" +
			"}\n";

    /**
     * Both shader sources go to the GL3x3SamplerFilter constructor. The fragment shader declares
     * the same nine varyings the vertex shader writes, so a renamed varying must change in both
     * strings for the program to link.
     */
    public GLMedianFilter5x5() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
