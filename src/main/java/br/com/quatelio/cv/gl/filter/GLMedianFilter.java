/*
 * Replaces each pixel by the per-component median of its 3x3 neighbourhood. The vertex stage
 * computes nine texture coordinates, the pixel itself and its eight neighbours one texel apart
 * using u_texelWidth and u_texelHeight. The fragment stage samples them and finds the middle value
 * with a fixed sequence of compare-and-swap steps instead of a full sort. GLSL min and max work
 * per component, so each channel's median is found separately and the output colour may combine
 * channels taken from different neighbours.
 */
package br.com.quatelio.cv.gl.filter;

@SuppressWarnings("unused")
public class GLMedianFilter extends GL3x3SamplerFilter {

  /**
   * s2 leaves the smaller value in a and the larger in b. The median of nine is the fifth
   * smallest, and neither the minimum nor the maximum of any six samples can be it: the minimum of
   * six has five values above it, so it ranks at most fourth. mnmx6 pushes the minimum of v[0..5]
   * into v[0] and the maximum into v[5]; both are dropped, v[6] joins the four left for mnmx5,
   * v[7] joins the three left for mnmx4, and v[8] joins the two left for mnmx3, which leaves the
   * median in v[4].
   */
  private static final String FRAGMENT_SHADER =
          "precision mediump float;\n" +
                  "\n" +
                  "#define s2(a, b)                temp = a; a = min(a, b); b = max(temp, b);\n" +
                  "#define mn3(a, b, c)            s2(a, b); s2(a, c);\n" +
                  "#define mx3(a, b, c)            s2(b, c); s2(a, c);\n" +
                  "\n" +
                  "#define mnmx3(a, b, c)          mx3(a, b, c); s2(a, b);\n" +
                  "#define mnmx4(a, b, c, d)       s2(a, b); s2(c, d); s2(a, c); s2(b, d);\n" +
                  "#define mnmx5(a, b, c, d, e)    s2(a, b); s2(c, d); mn3(a, c, e); mx3(b, d, e);\n" +
                  "#define mnmx6(a, b, c, d, e, f) s2(a, d); s2(b, e); s2(c, f); mn3(a, b, c); mx3(d, e, f);\n" +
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
                  "    lowp vec4 v[9];\n" +
                  "    v[0] = texture2D(u_texture, v_texCoord_tl);\n" +
                  "    v[1] = texture2D(u_texture, v_texCoord_tm);\n" +
                  "    v[2] = texture2D(u_texture, v_texCoord_tr);\n" +
                  "    v[3] = texture2D(u_texture, v_texCoord_ml);\n" +
                  "    v[4] = texture2D(u_texture, v_texCoord_mm);\n" +
                  "    v[5] = texture2D(u_texture, v_texCoord_mr);\n" +
                  "    v[6] = texture2D(u_texture, v_texCoord_bl);\n" +
                  "    v[7] = texture2D(u_texture, v_texCoord_bm);\n" +
                  "    v[8] = texture2D(u_texture, v_texCoord_br);\n" +
                  "    lowp vec4 temp;\n" +
                  "    mnmx6(v[0], v[1], v[2], v[3], v[4], v[5]);\n" +
                  "    mnmx5(v[1], v[2], v[3], v[4], v[6]);\n" +
                  "    mnmx4(v[2], v[3], v[4], v[7]);\n" +
                  "    mnmx3(v[3], v[4], v[8]);\n" +
                  "    gl_FragColor = v[4];\n" +
                  "}";

  public GLMedianFilter() {
    // v_texCoord_ml and v_texCoord_mr step one texel in x, v_texCoord_tm and v_texCoord_bm one
    // texel in y, and the four corner coordinates step in both; for example v_texCoord_tr adds
    // u_texelWidth and subtracts u_texelHeight, while v_texCoord_bl does the reverse.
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
