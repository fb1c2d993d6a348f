/*
 * Renders a marker at each point of a list into the output target, either as an X of two line
 * segments or as a filled square of two triangles. The vertex shader passes points straight
 * through, so their coordinates are clip-space positions, and every marker gets one solid color
 * from a uniform. Call setPoints before rendering. onRender then sizes the shared coordinate
 * buffer, fills it from the list, clears the target to transparent black and draws with additive
 * blending. Style and size are read at render time, so changes take effect on the next frame.
 */
package br.com.quatelio.cv.gl.filter.draw;

import android.graphics.PointF;
import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLNativeWrapper;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.FloatBuffer;
import java.util.List;

public class GLPointGenerator extends GLSingleInputFilterInstance {

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "void main() {\n" +
                    "    gl_Position = position;\n" +
                    "}";

    private static final String FRAGMENT_SHADER =
            "uniform lowp vec3 u_lineColor;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = vec4(u_lineColor, 1.0);" +
                    "}";

    /**
     * Cross draws two diagonal lines per point (4 vertices), while Quad draws a filled square as
     * two triangles (6 vertices).
     */
    public enum Style {
        Quad, Cross
    }

    private int mAttribPosition;
    private int mUniformLineColor;
    /**
     * Red by default; the shader's u_lineColor receives these three components as RGB on each
     * render.
     */
    private float[] mColor = new float[] {1.0f, 0f, 0f};
    private Style mStyle = Style.Cross;
    /**
     * Marker extent in the units of mWidth and mHeight; addPoints divides by them to get a
     * clip-space span.
     */
    private float mSize = 10;

    /**
     * Reused across frames; createBuffer replaces it only when more floats are needed.
     */
    private FloatBuffer mCoordinatesBuffer;
    /**
     * Held by reference, not copied, so edits to the list show up at the next render.
     */
    private List<? extends PointF> mPoints;

    public GLPointGenerator() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Returns the live array, so writing into it changes the color used at the next render.
     */
    public float[] getColor() {
        return mColor;
    }

    public void setColor(float r, float g, float b) {
        mColor[0] = r;
        mColor[1] = g;
        mColor[2] = b;
    }

    /**
     * Throws when the array is null or has fewer than three entries; any entries past the third
     * are ignored.
     */
    public void setColor(float[] rgb) {
        if (rgb == null || rgb.length < 3) {
            throw new IllegalArgumentException("rgb.length must be > 0");
        }
        mColor[0] = rgb[0];
        mColor[1] = rgb[1];
        mColor[2] = rgb[2];
    }

    public Style getStyle() {
        return mStyle;
    }

    public void setStyle(Style style) {
        mStyle = style;
    }

    public float getSize() {
        return mSize;
    }

    public void setSize(float size) {
        mSize = size;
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

    public void setPoints(List<? extends PointF> points) {
        mPoints = points;
    }

    @Override
    protected void onRender(GLImageInput[] inputs, GLImageOutput output, Object... params) {
        // A null list draws no markers but the target is still cleared.
        final int npoints = mPoints != null ? mPoints.size() : 0;

        // pre-allocation buffer
        createBuffer(npoints);

        // convert points
        addPoints(mPoints, mCoordinatesBuffer);

        // set output
        output.bindOutput();

        GLES20.glUseProgram(mProgram);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // GL_ONE, GL_ONE adds each marker's color onto what is already there, so overlapping
        // markers brighten rather than cover one another.
        GLNativeWrapper.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLNativeWrapper.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);

        linkUniforms(inputs, output, params);

        // Only matters for the Cross style, the one drawn with GL_LINES.
        GLES20.glLineWidth(2f);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        drawPoints(mCoordinatesBuffer, npoints);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Needs 8 floats per point for Cross (two segments of two 2D vertices) and 12 for Quad (two
     * triangles of three). It allocates 1.5 times the need so small increases reuse the buffer: 10
     * crosses need 80 floats and get 120, which holds up to 15 crosses. The buffer never shrinks.
     */
    private void createBuffer(int npoints) {
        int size = 0;

        switch (mStyle) {
            case Cross:
                size = npoints * 8;
                break;

            case Quad:
                size = npoints * 12;
                break;
        }

        if (mCoordinatesBuffer == null || mCoordinatesBuffer.capacity() < size) {
            mCoordinatesBuffer = BufferAllocator.floatDirect((int) (1.5f * size));
        }
    }

    private void addPoints(List<? extends PointF> points, FloatBuffer buffer) {
        int ii = 0;
        int npoints = points != null ? points.size() : 0;

        // With mSize 10 and mWidth 200, markerWidth is 0.05, so a point at x 0.5 spans 0.475 to
        // 0.525.
        float markerWidth = mSize / mWidth;
        float markerHeight = mSize / mHeight;

        // Writing from zero overwrites the previous frame's data; the final rewind lets
        // glVertexAttribPointer read from the start.
        buffer.position(0);

        switch (mStyle) {
            case Cross: {
                while (ii < npoints) {
                    PointF p = points.get(ii++);

                    // The first segment runs lower-left to upper-right and the second upper-left
                    // to lower-right, forming the X.
                    buffer.put(p.x - markerWidth / 2);
                    buffer.put(p.y - markerHeight / 2);
                    buffer.put(p.x + markerWidth / 2);
                    buffer.put(p.y + markerHeight / 2);

                    buffer.put(p.x - markerWidth / 2);
                    buffer.put(p.y + markerHeight / 2);
                    buffer.put(p.x + markerWidth / 2);
                    buffer.put(p.y - markerHeight / 2);
                }
                break;
            }

            case Quad: {
                while (ii < npoints) {
                    PointF p = points.get(ii++);

                    // Triangle left-top, left-bottom, right-bottom, then right-bottom, right-top,
                    // left-top; the two share the diagonal.
                    buffer.put(p.x - markerWidth / 2);
                    buffer.put(p.y + markerHeight / 2);
                    buffer.put(p.x - markerWidth / 2);
                    buffer.put(p.y - markerHeight / 2);
                    buffer.put(p.x + markerWidth / 2);
                    buffer.put(p.y - markerHeight / 2);

                    buffer.put(p.x + markerWidth / 2);
                    buffer.put(p.y - markerHeight / 2);
                    buffer.put(p.x + markerWidth / 2);
                    buffer.put(p.y + markerHeight / 2);
                    buffer.put(p.x - markerWidth / 2);
                    buffer.put(p.y + markerHeight / 2);
                }
                break;
            }
        }

        buffer.position(0);
    }

    /**
     * Vertex counts are the float counts halved, since each vertex has two components: 4 per
     * cross, 6 per quad.
     */
    private void drawPoints(FloatBuffer buffer, int npoints) {
        switch (mStyle) {
            case Cross: {
                GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, buffer);
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, npoints * 4);
                break;
            }

            case Quad: {
                GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, buffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, npoints * 6);
                break;
            }
        }
    }
}
