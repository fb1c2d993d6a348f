/*
 * Finds thin edges on the GPU. It keeps a pixel only where its gradient magnitude is at least as
 * large as that of both neighbours along the gradient direction, and scales the result by a soft
 * threshold. Its input texture must hold the magnitude in red and the direction in green and blue,
 * encoded from 0..1 as the directional Sobel filters in this package write it. Uniform locations
 * are looked up once, after the base class builds the program, and the two thresholds are uploaded
 * every time the uniforms are linked.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

class GLDirectionalNonMaximumSupressionFilter extends GLSingleInputTexelFilter {

    /**
     * The green and blue channels map back to -1, 0 or 1 per axis and are scaled by one texel, so
     * g=1.0 and b=0.5 gives the step (texelWidth, 0) and compares against the left and right
     * neighbours. step(n, c) is 1 only when c >= n, so equal neighbours keep the pixel. smoothstep
     * then gives 0 below u_tlow, 1 above u_thigh and a ramp between them. Output is grayscale.
     */
    private static final String FRAGMENT_SHADER_NON_MAX =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "varying highp vec2 v_texCoord;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "uniform highp float u_texelWidth;\n" +
                    "uniform highp float u_texelHeight;\n" +
                    "uniform mediump float u_tlow;\n" +
                    "uniform mediump float u_thigh;\n" +
                    "void main() {\n" +
                    "    vec3 currentGradientAndDirection = texture2D(u_texture, v_texCoord).rgb;\n" +
                    "    vec2 gradientDirection = ((currentGradientAndDirection.gb * 2.0) - 1.0) * vec2(u_texelWidth, u_texelHeight);\n" +
                    "    float firstSampledGradientMagnitude = texture2D(u_texture, v_texCoord + gradientDirection).r;\n" +
                    "    float secondSampledGradientMagnitude = texture2D(u_texture, v_texCoord - gradientDirection).r;\n" +
                    "    float multiplier = step(firstSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
                    "    multiplier = multiplier * step(secondSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
                    "    float thresholdCompliance = smoothstep(u_tlow, u_thigh, currentGradientAndDirection.r);\n" +
                    "    multiplier = multiplier * thresholdCompliance;\n" +
                    "    gl_FragColor = vec4(multiplier, multiplier, multiplier, 1.0);\n" +
                    "}";

    /**
     * Thresholds in the same 0..1 range as the red magnitude channel. A setter changes only the
     * field, and the new value reaches the shader at the next linkUniforms.
     */
    private float mTlow;
    private float mThigh;

    /**
     * Uniform locations for u_tlow and u_thigh. They are valid only after initUniformLocations has
     * run on the linked program.
     */
    private int mUniformTlow;
    private int mUniformThigh;

    public GLDirectionalNonMaximumSupressionFilter(float tlow, float thigh) {
        super("attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = position;\n" +
                        "    v_texCoord = inputTextureCoordinate;\n" +
                        "}",
                FRAGMENT_SHADER_NON_MAX);
        mTlow = tlow;
        mThigh = thigh;
    }

    public float getThresholdLow() {
        return mTlow;
    }

    public void setThresholdLow(float tlow) {
        mTlow = tlow;
    }

    public float getThresholdHigh() {
        return mThigh;
    }

    public void setThresholdHigh(float thigh) {
        mThigh = thigh;
    }

    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        mUniformTlow = GLES20.glGetUniformLocation(mProgram, "u_tlow");
        mUniformThigh = GLES20.glGetUniformLocation(mProgram, "u_thigh");
    }

    /**
     * Runs after the base class has set its own uniforms, so the thresholds are uploaded again
     * before each draw.
     */
    @Override
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... extras) {
        super.linkUniforms(src, dst, extras);
        GLES20.glUniform1f(mUniformTlow, mTlow);
        GLES20.glUniform1f(mUniformThigh, mThigh);
    }
}
