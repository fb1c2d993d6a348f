/*
 * Computes per-pixel gradients on the GPU. The 3x3 vertex shader spreads the nine neighbour
 * coordinates, and the fragment shader combines the eight outer samples into x and y gradients,
 * multiplies both by u_edgeStrength and writes their squares and product into the colour channels.
 * The strength lives in a field and is uploaded on every linkUniforms, to the location that
 * initUniformLocations cached.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Horizontal is the right column minus the left column, and vertical is the "b" row minus the "t"
 * row, with weight 1 per sample. The centre has zero weight in both, so it is never read. Output
 * is r = Ix², g = Iy² and b = (Ix·Iy + 1) / 2, which a reader inverts with 2b − 1. Example: Ix =
 * 0.5 and Iy = −0.4 give r 0.25, g 0.16 and b 0.4.
 */
public class GLXYDerivativeFilter extends GL3x3SamplerFilter {
  /*
    Calculates the x and y derivatives at each pixel over a 3x3 neighborhood
    and outputs their squares and their (rescaled) product for corner detection.
  */
  
  private static final String FRAGMENT_SHADER = 
      "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"+
      "precision highp float;\n"+
      "#else\n"+
      "precision mediump float;\n"+
      "#endif\n\n"+
      
      "varying vec2 v_texCoord_mm;\n"+
      "varying vec2 v_texCoord_ml;\n"+
      "varying vec2 v_texCoord_mr;\n"+
      "varying vec2 v_texCoord_tm;\n"+
      "varying vec2 v_texCoord_tl;\n"+
      "varying vec2 v_texCoord_tr;\n"+
      "varying vec2 v_texCoord_bm;\n"+
      "varying vec2 v_texCoord_bl;\n"+
      "varying vec2 v_texCoord_br;\n"+
      "uniform sampler2D u_texture;\n"+
      
      "uniform float u_edgeStrength;\n"+
      "void main() {\n"+
      
      "    float ml = texture2D(u_texture, v_texCoord_ml).r;\n"+
      "    float mr = texture2D(u_texture, v_texCoord_mr).r;\n"+

      "    float tm = texture2D(u_texture, v_texCoord_tm).r;\n"+
      "    float tl = texture2D(u_texture, v_texCoord_tl).r;\n"+
      "    float tr = texture2D(u_texture, v_texCoord_tr).r;\n"+

      "    float bm = texture2D(u_texture, v_texCoord_bm).r;\n"+
      "    float bl = texture2D(u_texture, v_texCoord_bl).r;\n"+
      "    float br = texture2D(u_texture, v_texCoord_br).r;\n"+

      "    float horizontalDerivative = -bl - ml - tl + br + mr + tr;\n"+
      "    float verticalDerivative   = -tl - tm - tr + bl + bm + br;\n"+
      "    horizontalDerivative = horizontalDerivative * u_edgeStrength;\n"+
      "    verticalDerivative = verticalDerivative * u_edgeStrength;\n"+
      "    //Scaling the X * Y operation so that negative numbers are not clipped in the 0..1 range. This will be expanded in the corner detection filter\n"+
      "    gl_FragColor = vec4(horizontalDerivative * horizontalDerivative, verticalDerivative * verticalDerivative, ((verticalDerivative * horizontalDerivative) + 1.0) / 2.0, 1.0);\n"+
      "}\n";
  /**
   * Location found in initUniformLocations and written in linkUniforms; it stays 0 until the first
   * lookup.
   */
  private int mUniformEdgeStrength;
  
  /**
   * The default of 1 leaves the kernel unscaled, so a full step edge with inputs 0 and 1 gives Ix
   * = 3 and Ix² = 9. Zero yields r = g = 0 and b = 0.5. A negative value flips both derivatives,
   * which leaves all three outputs unchanged.
   */
  private float mEdgeStrength = 1.0f;
  
  public GLXYDerivativeFilter() {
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

  public float getEdgeStrength() {
    return mEdgeStrength;
  }

  /**
   * No range check; the new value reaches the shader only at the next linkUniforms.
   */
  public void setEdgeStrength(float edgeStrength) {
    mEdgeStrength = edgeStrength;
  }
  
  @Override
  protected void initUniformLocations() {
    super.initUniformLocations();
    // glGetUniformLocation returns −1 when the uniform is not active, and GL ignores glUniform1f
    // calls to −1.
    mUniformEdgeStrength = GLES20.glGetUniformLocation(mProgram, "u_edgeStrength");
  }
  
  @Override
  protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... extras) {
    super.linkUniforms(src, dst, extras);
    // Uploaded on every link, so the latest setEdgeStrength value applies to this draw.
    GLES20.glUniform1f(mUniformEdgeStrength, mEdgeStrength);
  }
}
