/*
 * Inverts the colour of each pixel in one GPU pass: the vertex stage passes position and texture
 * coordinate through unchanged, and the fragment stage subtracts each colour channel from 1.0.
 */
package br.com.quatelio.cv.gl.filter;

@SuppressWarnings("unused")
public class GLInvertFilter extends GLSingleInputFilterInstance {

  /**
   * Alpha is kept, so a texel of (0.2, 0.5, 1.0, 0.8) comes out as (0.8, 0.5, 0.0, 0.8).
   */
  private static final String FRAGMENT_SHADER_INVERT =
          "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                  "precision highp float;\n" +
                  "#else\n" +
                  "precision mediump float;\n" +
                  "#endif\n" +
                  "\n" +
                  "varying highp vec2 v_texCoord;\n" +
                  "uniform sampler2D u_texture;\n" +
                  "void main() {\n" +
                  "    lowp vec4 textureColor = texture2D(u_texture, v_texCoord);\n" +
                  "    gl_FragColor = vec4(1.0 - textureColor.r, 1.0 - textureColor.g, 1.0 - textureColor.b, textureColor.a);\n" +
                  "}";

  public GLInvertFilter() {
    super("attribute vec4 position;\n" +
                  "attribute vec2 inputTextureCoordinate;\n" +
                  "varying vec2 v_texCoord;\n" +
                  "void main() {\n" +
                  "    gl_Position = position;\n" +
                  "    v_texCoord = inputTextureCoordinate;\n" +
                  "}",
          FRAGMENT_SHADER_INVERT);
  }
}
