/*
 * Turns each lit input pixel into two line segments and draws them additively, so the output gets
 * brighter where many segments cross. onOutputSizeChanged must run before onRender, because it
 * allocates the pixel array, the coordinate array and the direct buffer that every render reuses.
 * Each render reads the input back into mRawPixels and builds clip-space vertices with
 * calculateLines, using native code when supported and a Java loop otherwise. It then copies those
 * vertices into the buffer and draws them as GL_LINES with each fragment adding u_strength.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.cv.gl.GLHelper;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLNativeWrapper;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws parallel coordinate lines in GLES2 for every lit pixel of the input image.
 */
public class GLParallelCoordinateLineTransformFilter extends GLSingleInputFilterInstance {

    static {
        // Runs once when the class is initialized, before any instance can reach nCalculateLines.
        NativeLib.load();
    }
    private static final String TAG = GLParallelCoordinateLineTransformFilter.class.getSimpleName();

    /**
     * Positions pass through unchanged, so calculateLines must already produce clip-space
     * coordinates from -1 to 1.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 position;\n" +
        "void main() {\n" +
        "    gl_Position = position;\n" +
        "}";

    private static final String FRAGMENT_SHADER_FBO =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "#extension GL_EXT_shader_framebuffer_fetch : require\n" +
            "uniform mediump float u_strength;\n" +
            "void main() {" +
            "    mediump vec4 fragmentData = gl_LastFragData[0];\n" +
            "    fragmentData.r = fragmentData.r + u_strength;\n" +
            "    fragmentData.g = u_strength * floor(fragmentData.r) + fragmentData.g;\n" +
            "    fragmentData.b = u_strength * floor(fragmentData.g) + fragmentData.b;\n" +
            "    fragmentData.a = u_strength * floor(fragmentData.b) + fragmentData.a;\n" +
            "    fragmentData = fract(fragmentData);\n" +
            "    gl_FragColor = vec4(fragmentData.rgb, 1.0);\n" +
            "}";

    /**
     * Every line fragment writes u_strength into red, green and blue. With the GL_ONE, GL_ONE
     * blending set in onRender, a pixel crossed by n lines collects n times the strength: at the
     * default 0.004, 25 crossings give 0.1.
     */
    private static final String FRAGMENT_SHADER_ACC =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "uniform mediump float u_strength;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(u_strength, u_strength, u_strength, 1.0);\n" +
            "}";

    /**
     * Sets capacity at one line pair per 16 output pixels. For a 640x480 output that is 307200 /
     * 16 = 19200 pairs, so mLineCoordinates holds 19200 * 8 = 153600 floats.
     */
    private static final int MAXLINESCALINGFACTOR = 16;
    public static final float STRENGTH_STANDARD = 0.004f;

    private float mStrength;

    private FloatBuffer mLineCoordinatesBuffer;
    private float[] mLineCoordinates;
    private byte[] mRawPixels;
    private int mMaxLinePairsToRender;
    private int mAttribPosition;
    private int mUniformStrength;

    public GLParallelCoordinateLineTransformFilter() {
        this(STRENGTH_STANDARD);
    }

    public GLParallelCoordinateLineTransformFilter(float strength) {
        super(VERTEX_SHADER, FRAGMENT_SHADER_ACC);
        setStrength(strength);
    }

    @Override
    protected String prepareFragmentShader(final String dynamicFragmentShader) {
        return FRAGMENT_SHADER_ACC;
    }

    @SuppressWarnings("unused")
    public byte[] getRawPixels() {
        return mRawPixels;
    }

    @SuppressWarnings("unused")
    public float getStrength() {
        return mStrength;
    }

    @SuppressWarnings("SameParameterValue")
    public void setStrength(float strength) {
        // Raises weak values to STRENGTH_STANDARD, so 0.001 becomes 0.004 while 0.01 is kept as it
        // is.
        this.mStrength = strength < STRENGTH_STANDARD ? STRENGTH_STANDARD : strength;
    }

    @Override
    protected void initAttribLocations() {
        mAttribPosition = GLES20.glGetAttribLocation(mProgram, "position");
    }

    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        mUniformStrength = GLES20.glGetUniformLocation(mProgram, "u_strength");
    }

    @Override
    protected void linkUniforms(final GLImageInput[] src, final GLImageOutput dst, final Object... args) {
        // glUniform1f acts on the program currently in use, so onRender calls this only after
        // glUseProgram.
        GLES20.glUniform1f(mUniformStrength, mStrength);
    }

    @Override
    public void onOutputSizeChanged(final int newWidth, final int newHeight) {
        super.onOutputSizeChanged(newWidth, newHeight);
        // Rebuilds all per-frame storage for the new size. onRender then indexes it with the
        // source's width and height, so it relies on the input and output sizes matching.
        generateLineCoordinates(newWidth, newHeight);
    }

    private void generateLineCoordinates(int width, int height) {
        int imageByteSize = width * height * 4;
        mRawPixels = new byte[imageByteSize];
        mMaxLinePairsToRender = (width * height) / MAXLINESCALINGFACTOR;
        mLineCoordinates = new float[mMaxLinePairsToRender * 4 * 2];
        mLineCoordinatesBuffer = BufferAllocator.floatDirect(mLineCoordinates.length);
    }

    @Override
    protected void onRender(GLImageInput[] src, GLImageOutput dst, Object... args) {
        if (mProgram == 0) return;

        src[0].read(mRawPixels);
        int linePairsToRender = calculateLines(mRawPixels, src[0].getWidth(), src[0].getHeight(), mLineCoordinates, mMaxLinePairsToRender);

        dst.bindOutput();
        GLES20.glUseProgram(mProgram);

        // Clear with black color
        GLES20.glClearColor(0, 0, 0, 1);
        // Clearing to black each frame makes the additive sum start from zero instead of building
        // on the previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // With GL_ONE for both factors, overlapping lines add source and destination.
        // Accumulate overlapping lines additively
        GLNativeWrapper.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLNativeWrapper.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);


        ((Buffer) mLineCoordinatesBuffer).position(0);
        mLineCoordinatesBuffer.put(mLineCoordinates, 0, linePairsToRender * 4 * 2);
        ((Buffer) mLineCoordinatesBuffer).position(0);

        linkUniforms(src, dst, args);

        GLES20.glLineWidth(1);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mLineCoordinatesBuffer);
        // Each pair holds four vertices, and GL_LINES joins them two at a time, so one pair draws
        // two segments. A count of zero draws nothing.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, linePairsToRender * 4);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Calculate the parallel coordinate lines for each pixel in the image data.
     *
     * @param imageData A byte array of the image data
     * @param imageWidth The image width
     * @param imageHeight The image height
     * @param lineCoordinates An output parameter which will receive the computed line coordinates
     * @param maxLinePairsToRender The maximum number of line pairs to compute
     * @return The number of line pairs calculated
     */
    protected int calculateLines(final byte[] imageData, final int imageWidth, final int imageHeight, final float[] lineCoordinates, final int maxLinePairsToRender) {
        return NativeLib.isSupported() ?
            nCalculateLines(imageData, imageWidth, imageHeight, lineCoordinates, maxLinePairsToRender) :
            jCalculateLines(imageData, imageWidth, imageHeight, lineCoordinates, maxLinePairsToRender);
    }

    private static int jCalculateLines(final byte[] imageData, final int imageWidth, final int imageHeight, final float[] lineCoordinates, final int maxLinePairsToRender) {
        int imageByteSize = imageWidth * imageHeight * 4;
        int imageRowSize = imageWidth * 4;
        int linePairCount = 0;
        
        int lcIndex = 0;
        // lcLimit is the start of the last eight-float slot. Once it is reached, lcIndex stays
        // there, so later lit pixels overwrite that slot instead of running past the array, and
        // linePairCount stops at maxLinePairsToRender.
        final int lcLimit = maxLinePairsToRender * 4 * 2 - 8;

        // The stride runs across row ends. With an odd width, the columns examined shift by one
        // pixel on each new row.
        for (int byteIndex = 0; byteIndex < imageByteSize; byteIndex += 8) {
            // Steps two pixels at a time and only draws lines for pixels with a nonzero red channel.
            if (imageData[byteIndex] == 0) continue;

            int xDim = byteIndex % imageRowSize;
            int yDim = byteIndex / imageRowSize;

            // xDim is a byte offset within the row, so dividing by imageRowSize gives the fraction
            // of the width. For a 4x2 image (16-byte rows), byteIndex 8 gives xDim 8 and yDim 0,
            // so leftEdgeX = -1 + 2*8/16 = 0 and leftEdgeY = -1.
            float leftEdgeX = -1f + (2f * (((float) xDim / imageRowSize)));
            float leftEdgeY = -1f + 2f * yDim / imageHeight;

            // The first segment runs from the left edge (-1, -leftEdgeY) to the middle axis (0,
            // leftEdgeX), and the second runs from there to (1, leftEdgeY). In the 4x2 example
            // that is (-1, 1), (0, 0), (0, 0), (1, -1).
            lineCoordinates[lcIndex++] = -1;
            lineCoordinates[lcIndex++] = -leftEdgeY;

            lineCoordinates[lcIndex++] = 0;
            lineCoordinates[lcIndex++] = leftEdgeX;

            lineCoordinates[lcIndex++] = 0;
            lineCoordinates[lcIndex++] = leftEdgeX;

            lineCoordinates[lcIndex++] = 1;
            lineCoordinates[lcIndex++] = leftEdgeY;

            linePairCount = Math.min(linePairCount + 1, maxLinePairsToRender);
            lcIndex = Math.min(lcIndex, lcLimit);
        }
        return linePairCount;
    }

    /**
     * Takes the same arguments as jCalculateLines and is chosen by calculateLines when
     * NativeLib.isSupported() is true.
     */
    private static native int nCalculateLines(final byte[] imageData, final int imageWidth, final int imageHeight, final float[] lineCoordinates, final int maxLinePairsToRender);
}
