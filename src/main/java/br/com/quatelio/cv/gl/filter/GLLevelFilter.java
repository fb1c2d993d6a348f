/*
 * Maps each colour channel linearly from a chosen min-to-max range onto 0 to 1 in a fragment
 * shader. The six range ends are plain fields that callers may set at any time.
 * initUniformLocations looks up one uniform location per range end in the linked program, and
 * linkUniforms copies the current field values into those uniforms on each draw, so a setter takes
 * effect at the next draw.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

@SuppressWarnings("unused")
public class GLLevelFilter extends GLSingleInputFilterInstance {

  /**
   * Each channel becomes (value - min) / (max - min): with min 0.2 and max 0.6, a red of 0.4 gives
   * 0.5 and a red of 0.1 gives -0.25, because the shader does not clamp; when min equals max the
   * divisor is zero. Alpha passes through unchanged.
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
                  "uniform float u_r_min;\n" +
                  "uniform float u_r_max;\n" +
                  "uniform float u_g_min;\n" +
                  "uniform float u_g_max;\n" +
                  "uniform float u_b_min;\n" +
                  "uniform float u_b_max;\n" +
                  "void main() {\n" +
                  "    lowp vec4 textureColor = texture2D(u_texture, v_texCoord);\n" +
                  "    float r = (textureColor.r - u_r_min) / (u_r_max - u_r_min);\n" +
                  "    float g = (textureColor.g - u_g_min) / (u_g_max - u_g_min);\n" +
                  "    float b = (textureColor.b - u_b_min) / (u_b_max - u_b_min);\n" +
                  "    gl_FragColor = vec4(r, g, b, textureColor.a);\n" +
                  "}";
  /**
   * Range ends in colour units, read by linkUniforms on every draw.
   */
  private float mRedMin;
  private float mRedMax;
  private float mGreenMin;
  private float mGreenMax;
  private float mBlueMin;
  private float mBlueMax;

  /**
   * Uniform locations, valid only after initUniformLocations has run against the linked mProgram.
   */
  private int mUniformRedMin;
  private int mUniformRedMax;
  private int mUniformGreenMin;
  private int mUniformGreenMax;
  private int mUniformBlueMin;
  private int mUniformBlueMax;

  public GLLevelFilter(float min, float max) {
    super("attribute vec4 position;\n" +
                  "attribute vec2 inputTextureCoordinate;\n" +
                  "varying vec2 v_texCoord;\n" +
                  "void main() {\n" +
                  "    gl_Position = position;\n" +
                  "    v_texCoord = inputTextureCoordinate;\n" +
                  "}",
          FRAGMENT_SHADER);
    set(min, max);
  }

  /**
   * Gives all three channels the same range, overwriting any per-channel values set before.
   */
  public void set(float min, float max) {
    mRedMin = min;
    mGreenMin = min;
    mBlueMin = min;
    mRedMax = max;
    mGreenMax = max;
    mBlueMax = max;
  }

  public float getRedMin() {
    return mRedMin;
  }

  public void setRedMin(float redMin) {
    this.mRedMin = redMin;
  }

  public float getRedMax() {
    return mRedMax;
  }

  public void setRedMax(float redMax) {
    this.mRedMax = redMax;
  }

  public float getGreenMin() {
    return mGreenMin;
  }

  public void setmGreenMax(float greenMax) {
    this.mGreenMax = greenMax;
  }

  public float getGreenMax() {
    return mGreenMax;
  }

  public void setGreenMax(float greenMax) {
    this.mGreenMax = greenMax;
  }

  public float getBlueMin() {
    return mBlueMin;
  }

  public void setmBlueMax(float blueMax) {
    this.mBlueMax = blueMax;
  }

  public float getBlueMax() {
    return mBlueMax;
  }

  public void setBlueMax(float blueMax) {
    this.mBlueMax = blueMax;
  }

  @Override
  protected void initUniformLocations() {
    super.initUniformLocations();
    // Each name must match a uniform declared in FRAGMENT_SHADER; a name the program lacks yields
    // location -1, and glUniform1f ignores that location.
    mUniformRedMin = GLES20.glGetUniformLocation(mProgram, "u_r_min");
    mUniformRedMax = GLES20.glGetUniformLocation(mProgram, "u_r_max");
    mUniformGreenMin = GLES20.glGetUniformLocation(mProgram, "u_g_min");
    mUniformGreenMax = GLES20.glGetUniformLocation(mProgram, "u_g_max");
    mUniformBlueMin = GLES20.glGetUniformLocation(mProgram, "u_b_min");
    mUniformBlueMax = GLES20.glGetUniformLocation(mProgram, "u_b_max");
  }

  @Override
  protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... params) {
    // The parent's uniforms are set first; glUniform1f writes into the program currently in use,
    // so the six range values land in this filter's program only while it is bound.
    super.linkUniforms(src, dst, params);
    GLES20.glUniform1f(mUniformRedMin, mRedMin);
    GLES20.glUniform1f(mUniformRedMax, mRedMax);
    GLES20.glUniform1f(mUniformGreenMin, mGreenMin);
    GLES20.glUniform1f(mUniformGreenMax, mGreenMax);
    GLES20.glUniform1f(mUniformBlueMin, mBlueMin);
    GLES20.glUniform1f(mUniformBlueMax, mBlueMax);
  }
}
