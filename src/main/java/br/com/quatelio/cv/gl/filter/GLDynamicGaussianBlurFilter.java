/*
 * Applies a separable Gaussian blur as a two-stage pipeline: a horizontal pass, then a vertical
 * pass. Both passes share one shader template whose array sizes and offset axis are filled in when
 * the shader is prepared. Changing the radius only marks each pass dirty. The half kernel and its
 * upload buffers are rebuilt on the next render, and the weights, offsets and sample count are
 * sent as uniforms when that pass links its uniforms.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.FloatBuffer;

/**
 * Blurs input by a Gaussian kernel with given radius.
 */
public class GLDynamicGaussianBlurFilter extends GLSingleInputFilterPipeline {


    /**
     * Pass 0 steps along texelWidth and pass 1 along texelHeight, so the output is blurred in both
     * axes.
     */
    public GLDynamicGaussianBlurFilter(float radius) {
        addFilter(new SinglePassFilter(radius, 0));
        addFilter(new SinglePassFilter(radius, 1));
    }

    /**
     * Reads the first pass only; setRadius keeps both passes equal.
     */
    public float getRadius() {
        return ((SinglePassFilter) getFilter(0)).getRadius();
    }

    public void setRadius(float radius) {
        ((SinglePassFilter) getFilter(0)).setRadius(radius);
        ((SinglePassFilter) getFilter(1)).setRadius(radius);
    }

    public static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform highp float u_texelWidth;\n" +
            "uniform highp float u_texelHeight;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main(){\n" +
                    "    gl_Position = position;\n" +
                    "    v_texCoord = inputTextureCoordinate;\n" +
            "}";

    /**
     * "#1" and "#2" become the array sizes and "#3" becomes the declaration of offsetBase, so the
     * template does not compile as it stands. Index 0 is the centre tap, used once. Each later
     * weight is applied at both plus and minus its offset, which makes the kernel symmetric from a
     * half kernel.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform highp float u_texelWidth;\n" +
            "uniform highp float u_texelHeight;\n" +
            "uniform int u_samples;\n" +
            "uniform mediump float u_weights[#1];\n" +
            "uniform mediump float u_offsets[#2];\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    highp vec4 sum = vec4(0.0);\n" +
            "    #3\n" +
            "    sum += u_weights[0] * texture2D(u_texture, v_texCoord);\n" +
            "    for (int i = 1; i < u_samples; i++) {\n" +
            "        sum += u_weights[i] * texture2D(u_texture, v_texCoord - u_offsets[i] * offsetBase);\n" +
            "        sum += u_weights[i] * texture2D(u_texture, v_texCoord + u_offsets[i] * offsetBase);\n" +
            "    }\n" +
            "    gl_FragColor = sum;\n" +
            "}";

    /**
     * One direction of the blur. mDirection 0 means horizontal; any other value means vertical.
     */
    private static class SinglePassFilter extends GLSingleInputTexelFilter {
        private final int mDirection;
        private float mRadius;
        private int mUniformWeights;
        private int mUniformOffsets;
        private int mUniformSamples;

        /**
         * Index 0 of both arrays is the centre sample, as the shader loop starts at 1. The buffers
         * are direct copies of the arrays in the form the GL upload calls take.
         */
        private float[] mOffsets;
        private float[] mWeights;

        private FloatBuffer mOffsetsBuffer;
        private FloatBuffer mWeightsBuffer;

        /**
         * Set by setRadius and cleared once the kernel has been rebuilt, so repeated renders at
         * the same radius skip the rebuild.
         */
        private boolean mRadiusChanged;

        public SinglePassFilter(float radius, int direction) {
            super(VERTEX_SHADER, FRAGMENT_SHADER);
            mDirection = direction;
            mRadius = radius;
        }

        /**
         * Marks the radius dirty after the program is built, so the first render after init always
         * creates the kernel arrays and buffers.
         */
        @Override
        public boolean init() {
            boolean result = super.init();
            setRadius(mRadius);
            return result;
        }

        public void setRadius(float radius) {
            mRadius = radius;
            mRadiusChanged = true;
        }

        public float getRadius() {
            return mRadius;
        }

        /**
         * The kernel is refreshed before the base render step, so mOffsets and mWeights are not
         * null by the time they are uploaded.
         */
        @Override
        protected void onRender(GLImageInput[] src, GLImageOutput dst, Object... extras) {
            checkRadiusChanged();
            super.onRender(src, dst, extras);
        }

        protected void checkRadiusChanged() {
            if (mRadiusChanged) {
                float[][] k = GLGaussianBlurFilter.createHalfKernel(mRadius);
                mOffsets = k[0];
                mWeights = k[1];
                // Buffers are reallocated only when the new kernel is longer than their capacity.
                // A shorter kernel reuses them, and only mOffsets.length values are uploaded.
                if (mOffsetsBuffer == null || mOffsetsBuffer.capacity() < mOffsets.length) {
                    mOffsetsBuffer = BufferAllocator.floatDirect(mOffsets.length);
                    mWeightsBuffer = BufferAllocator.floatDirect(mWeights.length);
                }
                // After each put the position goes back to 0, so the upload reads from the start
                // of the buffer.
                mOffsetsBuffer.position(0);
                mOffsetsBuffer.put(mOffsets);
                mOffsetsBuffer.position(0);

                mWeightsBuffer.position(0);
                mWeightsBuffer.put(mWeights);
                mWeightsBuffer.position(0);

                mRadiusChanged = false;
            }
        }

        @Override
        protected String prepareFragmentShader(String src) {
            // The array length depends on the device. A device reporting 64 fragment uniform
            // vectors gets 64/2-10 = 22 entries per array.
            int[] maxUniformVectors = new int[1];

            GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, maxUniformVectors, 0);

            // Half of the available fragment uniform vectors, minus 10, per array
            final int maxArraySize = maxUniformVectors[0] / 2 - 10;

            // Substituting available array length as a constant for arrays 'u_weights' and 'u_offsets'
            String sizedShader = src.replace("#1", String.valueOf(maxArraySize))
                    .replace("#2", String.valueOf(maxArraySize));

            StringBuffer offsetStr = new StringBuffer();

            // Direction 0 steps one texel along x; otherwise one texel along y.
            if (mDirection == 0) {
                offsetStr.append("highp vec2 offsetBase = vec2(u_texelWidth, 0.0);\n");
            } else {
                offsetStr.append("highp vec2 offsetBase = vec2(0.0, u_texelHeight);\n");
            }

            return sizedShader.replace("#3", offsetStr.toString());
        }

        @Override
        protected void initUniformLocations() {
            super.initUniformLocations();
            mUniformWeights = GLES20.glGetUniformLocation(mProgram, "u_weights");
            mUniformOffsets = GLES20.glGetUniformLocation(mProgram, "u_offsets");
            mUniformSamples = GLES20.glGetUniformLocation(mProgram, "u_samples");
        }

        /**
         * u_samples is set to the half-kernel length, which bounds the shader loop.
         */
        @Override
        protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... extras) {
            super.linkUniforms(src, dst, extras);
            GLES20.glUniform1fv(mUniformOffsets, mOffsets.length, mOffsetsBuffer);
            GLES20.glUniform1fv(mUniformWeights, mWeights.length, mWeightsBuffer);
            GLES20.glUniform1i(mUniformSamples, mOffsets.length);
        }
    }
}
