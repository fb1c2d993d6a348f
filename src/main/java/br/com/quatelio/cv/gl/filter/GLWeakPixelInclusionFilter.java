/*
 * Turns the red channel of an image into a black-and-white mask on the GPU. The vertex shader
 * spreads nine texture coordinates, the pixel and its neighbours, using u_texelWidth and
 * u_texelHeight. The fragment shader keeps a pixel only if it is not negligible itself and its 3x3
 * neighbourhood is bright enough overall.
 */
package br.com.quatelio.cv.gl.filter;

// Filters very weak pixels that are not near enough other pixels that weren't filtered
class GLWeakPixelInclusionFilter extends GL3x3SamplerFilter {
  
  /**
   * step(edge, x) yields 1 when x >= edge, so the output is white only when the centre is at least
   * 0.01 and the sum of all nine samples, centre included, is at least 1.5. Example: a centre of
   * 0.2 beside one neighbour at 1.0 sums to 1.2 and goes black, while a centre of 0.5 with the
   * same neighbour reaches 1.5 and stays white. Only red is read, and alpha is always 1.
   */
  private static final String FRAGMENT_SHADER = 
      "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
      "precision highp float;\n" +
      "#else\n" +
      "precision mediump float;\n" +
      "#endif\n" +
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
      "    float tl = texture2D(u_texture, v_texCoord_tl).r;\n" +
      "    float tm = texture2D(u_texture, v_texCoord_tm).r;\n" +
      "    float tr = texture2D(u_texture, v_texCoord_tr).r;\n" +
      "    float ml = texture2D(u_texture, v_texCoord_ml).r;\n" +
      "    float mm = texture2D(u_texture, v_texCoord_mm).r;\n" +
      "    float mr = texture2D(u_texture, v_texCoord_mr).r;\n" +
      "    float bl = texture2D(u_texture, v_texCoord_bl).r;\n" +
      "    float bm = texture2D(u_texture, v_texCoord_bm).r;\n" +
      "    float br = texture2D(u_texture, v_texCoord_br).r;\n" +
      "    float pixelIntensitySum = bl + tr + tl + br + ml + mr + bm + tm + mm;\n" +
      "    float sumTest = step(1.5, pixelIntensitySum);\n" + 
      "    float pixelTest = step(0.01, mm);\n" +
      "    gl_FragColor = vec4(vec3(sumTest * pixelTest), 1.0);\n" +
      "}";
  
  /**
   * The "t" samples sit one texel step lower in v and the "b" samples one step higher. tr and bl
   * each combine a positive and a negative offset, so with offsets of one texel the nine
   * coordinates cover the pixel and its eight neighbours.
   */
  public GLWeakPixelInclusionFilter() {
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
