/*
 * Fills one quadrilateral with a solid color and can outline it in the same color. setQuad copies
 * four corner points and writes them into two direct buffers: six vertices forming triangles 0-1-2
 * and 2-3-0 for the fill, and the four corners for the outline. onRender clears the output to
 * transparent black and draws the fill with additive blending. When the line width is positive, it
 * then draws a line loop on top. setQuad must run before the first render, because that is where
 * both buffers are created.
 */
package br.com.quatelio.cv.gl.filter.draw;

import android.graphics.PointF;
import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.FloatBuffer;

public class GLQuadGenerator extends GLSingleInputFilterInstance {

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = position;\n" +
                    "}\n";

    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "uniform lowp vec3 u_lineColor;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_FragColor = vec4(u_lineColor, 1.0);\n" +
                    "}\n";

    private int mAttribPosition;
    private int mUniformLineColor;
    /**
     * Set once in the constructor and never changed afterwards, so the color is fixed per
     * instance.
     */
    private float[] mColor = new float[3];
    /**
     * Zero, the constructor default, leaves out the outline.
     */
    private float mLineWidth;

    /**
     * Four reusable points that setQuad copies into, so the caller's array is not kept.
     */
    private PointF[] mPoints;
    private FloatBuffer mCoordinates;
    private FloatBuffer mCoordinatesLine;

    public GLQuadGenerator(float colorR, float colorG, float colorB) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);

        mPoints = new PointF[] {
                new PointF(),
                new PointF(),
                new PointF(),
                new PointF(),
        };

        mColor[0] = colorR;
        mColor[1] = colorG;
        mColor[2] = colorB;
        mLineWidth = 0;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /**
     * Reads the first four entries of points, which must exist and be non-null. The two triangles
     * cover the quad when the corners are given in order around it.
     */
    public void setQuad(PointF[] points) {
        for (int ii = 0; ii < 4; ii++) {
            mPoints[ii].set(points[ii]);
        }

        // Both buffers are created together once: 12 floats for the fill (two triangles of three
        // 2D vertices) and 8 floats for the outline (four 2D vertices). Later calls reuse them
        // because the corner count is always four.
        if (mCoordinates == null) {
            mCoordinates = BufferAllocator.floatDirect(3 * 2 * 2);
            mCoordinatesLine = BufferAllocator.floatDirect(4 * 2);
        }

        mCoordinates.position(0);
        mCoordinatesLine.position(0);

        mCoordinates.put(mPoints[0].x);
        mCoordinates.put(mPoints[0].y);
        mCoordinates.put(mPoints[1].x);
        mCoordinates.put(mPoints[1].y);
        mCoordinates.put(mPoints[2].x);
        mCoordinates.put(mPoints[2].y);

        mCoordinates.put(mPoints[2].x);
        mCoordinates.put(mPoints[2].y);
        mCoordinates.put(mPoints[3].x);
        mCoordinates.put(mPoints[3].y);
        mCoordinates.put(mPoints[0].x);
        mCoordinates.put(mPoints[0].y);


        // GL_LINE_LOOP joins these vertices as segments 0-1, 1-2, 2-3 and 3-0.
        mCoordinatesLine.put(mPoints[0].x);
        mCoordinatesLine.put(mPoints[0].y);
        mCoordinatesLine.put(mPoints[1].x);
        mCoordinatesLine.put(mPoints[1].y);
        mCoordinatesLine.put(mPoints[2].x);
        mCoordinatesLine.put(mPoints[2].y);
        mCoordinatesLine.put(mPoints[3].x);
        mCoordinatesLine.put(mPoints[3].y);

        // Rewound so the GL reads from the first vertex.
        mCoordinates.position(0);
        mCoordinatesLine.position(0);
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
    protected void linkUniforms(GLImageInput[] inputs, GLImageOutput output, Object... params) {
        GLES20.glUniform3f(mUniformLineColor, mColor[0], mColor[1], mColor[2]);
    }

    @Override
    protected void onRender(GLImageInput[] inputs, GLImageOutput output, Object... params) {
        output.bindOutput();

        GLES20.glUseProgram(mProgram);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);

        linkUniforms(inputs, output);

        // Reset so the pointer starts at the first vertex whatever the buffer's position is.
        mCoordinates.position(0);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mCoordinates);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // The outline reuses the enabled position attribute and the same color; with additive
        // blending, its color adds onto the fill where the two overlap.
        if (mLineWidth > 0) {
            mCoordinatesLine.position(0);
            GLES20.glLineWidth(mLineWidth);
            GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mCoordinatesLine);
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
