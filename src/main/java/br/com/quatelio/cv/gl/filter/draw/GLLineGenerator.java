/*
 * Draws straight lines into the output image as solid-coloured GL line segments. setLines supplies
 * LinearFunction objects, and each render turns each one into two endpoints spanning -1..1 in clip
 * space. The endpoints go into a reused direct FloatBuffer. The output is then cleared to
 * transparent black and the lines are drawn with additive blending. The colour is set at
 * construction and the width through setLineWidth, and both are read at render time.
 */
package br.com.quatelio.cv.gl.filter.draw;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLNativeWrapper;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.math.LinearFunction;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.List;

public class GLLineGenerator extends GLSingleInputFilterInstance {

    /**
     * Positions go to gl_Position unchanged, so line endpoints must already be in clip
     * coordinates.
     */
    private static final String VERTEX_SHADER
            = "attribute vec4 position;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "}";

    /**
     * Every fragment gets u_lineColor with alpha 1.
     */
    private static final String FRAGMENT_SHADER
            = "uniform lowp vec3 u_lineColor;\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(u_lineColor, 1.0);"
            + "}";

    // Vertex Attributes
    private int mAttribPosition;

    // Fragment Uniforms
    private int mUniformLineColor;

    /**
     * Red, green, blue, defaulting to pure green. Only the three-argument constructor overwrites
     * it.
     */
    private float[] mLineColor = { 0f, 1f, 0f };
    /**
     * Held by reference and read at each render, so list changes made after setLines show on the
     * next frame. A null list draws nothing.
     */
    private List<? extends LinearFunction> mLines;
    private float mLineWidth = 2f;

    /**
     * Grown only when too small for 4 floats per line; otherwise it is reused across frames.
     */
    private FloatBuffer mLineCoordinatesBuffer;

    public GLLineGenerator() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public GLLineGenerator(float red, float green, float blue) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);

        mLineColor[0] = red;
        mLineColor[1] = green;
        mLineColor[2] = blue;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.mLineWidth = lineWidth;
    }

    @Override
    protected void initAttribLocations() {
        mAttribPosition = GLES20.glGetAttribLocation(mProgram, "position");
    }

    @Override
    protected void initUniformLocations() {
        mUniformLineColor = GLES20.glGetUniformLocation(mProgram, "u_lineColor");
    }

    @Override
    protected void linkUniforms(GLImageInput[] inputImages, GLImageOutput outputImage, Object... params) {
        GLES20.glUniform3f(mUniformLineColor, mLineColor[0], mLineColor[1], mLineColor[2]);
    }

    public void setLines(List<? extends LinearFunction> lines) {
        this.mLines = lines;
    }

    @Override
    protected void onRender(GLImageInput[] inputImages, GLImageOutput outputImage, Object... params) {
        int lineCount = (this.mLines != null) ? this.mLines.size() : 0;
        // Three lines need 12 floats, so a buffer with capacity 12 or more is kept. With no lines,
        // a zero-capacity buffer is allocated on first use.
        if (mLineCoordinatesBuffer == null || mLineCoordinatesBuffer.capacity() < lineCount * 4) {
            // 2 vertices per line, 2 floats per vertex
            mLineCoordinatesBuffer = BufferAllocator.floatDirect(lineCount * 4);
        }

        ((Buffer) mLineCoordinatesBuffer).position(0);
        for (int li = 0; li < lineCount;) {
            LinearFunction lineFunc =this.mLines.get(li++);

            // Vertical lines cannot be written as y of x, so they span y -1 to 1 at the x that
            // getX gives for 0.
            if (LinearFunction.isVertical(lineFunc)) {
                mLineCoordinatesBuffer.put(LinearFunction.getX(lineFunc, 0f));
                mLineCoordinatesBuffer.put(-1f);
                mLineCoordinatesBuffer.put(LinearFunction.getX(lineFunc, 0f));
                mLineCoordinatesBuffer.put(1f);
            } else {
                // Other lines are cut at the left and right edges, x -1 and 1, with y taken from
                // getY at each.
                mLineCoordinatesBuffer.put(-1f);
                mLineCoordinatesBuffer.put(LinearFunction.getY(lineFunc, -1f));
                mLineCoordinatesBuffer.put(1f);
                mLineCoordinatesBuffer.put(LinearFunction.getY(lineFunc, 1f));
            }
        }
        ((Buffer) mLineCoordinatesBuffer).position(0);

        outputImage.bindOutput();
        GLES20.glUseProgram(mProgram);

        // Clearing to transparent black means the output holds only the lines; no input image is
        // drawn.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLNativeWrapper.glBlendEquation(GLES20.GL_FUNC_ADD);
        // GL_ONE, GL_ONE adds each fragment onto what is already there, so where lines cross their
        // colours sum.
        GLNativeWrapper.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Must follow glUseProgram, because glUniform3f sets the uniform on the current program.
        linkUniforms(inputImages, outputImage, params);

        GLES20.glLineWidth(mLineWidth);

        GLES20.glEnableVertexAttribArray(mAttribPosition);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mLineCoordinatesBuffer);

        // Draws two vertices per line, each read as two floats from the buffer rewound to position
        // 0 above.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, lineCount * 2);

        // Turns blending off for later draws; the blend equation and function set above stay as
        // they are.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
