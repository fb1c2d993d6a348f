/*
 * At init, a vertex and a fragment shader are compiled into one program. On each execute the
 * filter records a changed output size, binds the output, feeds the fixed quad and the texture
 * coordinates as attributes, binds the inputs to texture units through linkUniforms and draws a
 * four-vertex triangle strip. Subclasses change the result through prepareFragmentShader,
 * initUniformLocations and linkUniforms. The program, its attribute locations and the sampler
 * locations are state shared between init and every render, so init must run on the GL thread
 * before execute can draw anything.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;
import android.util.Log;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.util.BufferAllocator;

import java.nio.FloatBuffer;

/**
 * A filter made of one shader program drawn over the whole output. The vertex shader gets the
 * attributes "position" and "inputTextureCoordinate"; the fragment shader samples the input from
 * "u_texture". Without shaders it copies its input.
 */
public class GLSingleInputFilterInstance extends GLFilterBase implements GLSingleInputFilter {
    private static final String TAG = "GLFilter";

    private static final String COPY_VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    v_texCoord = inputTextureCoordinate;\n" +
            "}";

    private static final String COPY_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(u_texture, v_texCoord);\n" +
            "}";

    /**
     * The output quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Maps the quad corners onto the full texture in the same vertex order, with (0,0) at the
     * texture's first row, which is the bottom in GL order.
     */
    private static final float[] TEXTURE_COORDINATES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Each buffer holds 8 floats, two per vertex, and glVertexAttribPointer reads from it on every
     * draw.
     */
    private final FloatBuffer mQuad = BufferAllocator.floatDirect(8);
    private final FloatBuffer mTexCoord = BufferAllocator.floatDirect(8);
    private int mAttribPosition;
    /**
     * -1 when the vertex shader does not use inputTextureCoordinate, in which case onRender skips
     * that attribute.
     */
    private int mAttribTexCoord;
    /**
     * Locations of the samplers; input i is bound to texture unit i.
     */
    protected int[] mUniformTextures = new int[0];

    /**
     * 0 until init links a program and again after release; onRender draws nothing while it is 0.
     */
    protected int mProgram;
    /**
     * Last output size passed to onOutputSizeChanged, readable by subclasses when they set their
     * uniforms.
     */
    protected int mWidth;
    protected int mHeight;

    public GLSingleInputFilterInstance() {
        this(COPY_VERTEX_SHADER, COPY_FRAGMENT_SHADER);
    }

    public GLSingleInputFilterInstance(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        // Rewinding after the put makes GL start reading at the first vertex.
        mQuad.put(QUAD).position(0);
        setTexCoord(TEXTURE_COORDINATES);
    }

    /**
     * Sets the texture coordinates of the four quad vertices (8 floats).
     */
    public void setTexCoord(float[] coordinates) {
        // Rewinding before the put makes each call overwrite the previous coordinates instead of
        // overflowing; an array shorter than 8 throws.
        mTexCoord.position(0);
        mTexCoord.put(coordinates, 0, 8).position(0);
    }

    @Override
    public boolean init() {
        // A second init replaces the program rather than keeping the first one alive.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = createProgram(mVertexShader, prepareFragmentShader(mFragmentShader));
        if (mProgram != 0) {
            initAttribLocations();
            initUniformLocations();
        }
        // The flag is set even when compiling or linking failed; only the return value reports
        // that failure.
        setIsInitialized(true);
        return mProgram != 0;
    }

    /**
     * Hook to change the fragment shader source right before it is compiled.
     */
    protected String prepareFragmentShader(String fragmentShader) {
        return fragmentShader;
    }

    protected void initAttribLocations() {
        mAttribPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mAttribTexCoord = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
    }

    protected void initUniformLocations() {
        // Only one sampler by default; a filter with more inputs overrides this to give one
        // location per input, in input order.
        mUniformTextures = new int[]{GLES20.glGetUniformLocation(mProgram, "u_texture")};
    }

    /**
     * Binds each input to its sampler. Subclasses add their uniforms after calling super.
     */
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... extras) {
        // Extra inputs, null inputs and samplers the shader does not use (location -1) are
        // skipped; with two samplers and one input, only unit 0 is bound.
        for (int i = 0; i < mUniformTextures.length && i < src.length; i++) {
            if (mUniformTextures[i] >= 0 && src[i] != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src[i].getTexture());
                GLES20.glUniform1i(mUniformTextures[i], i);
            }
        }
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
        mWidth = newWidth;
        mHeight = newHeight;
    }

    @Override
    public void execute(GLImageInput input, GLImageOutput output, Object... extras) {
        // Wraps the single input in a one-element array so both paths share checkOutputSize and
        // onRender.
        execute(new GLImageInput[]{input}, output, extras);
    }

    @Override
    public void execute(GLImageInput[] inputs, GLImageOutput output, Object... extras) {
        // Runs before rendering so mWidth and mHeight already match this output when linkUniforms
        // reads them.
        checkOutputSize(output);
        onRender(inputs, output, extras);
    }

    /**
     * Draws the quad into the output with the program and the uniforms of linkUniforms.
     */
    protected void onRender(GLImageInput[] src, GLImageOutput dst, Object... extras) {
        // Without a program, because init was not run or failed, the output is neither bound nor
        // changed.
        if (mProgram == 0) return;
        // Binding the output also sets the viewport to its size, so the quad from -1 to 1 covers
        // exactly the output.
        dst.bindOutput();
        GLES20.glUseProgram(mProgram);
        mQuad.position(0);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        if (mAttribTexCoord >= 0) {
            // Rewinding makes GL read from the first vertex whatever the buffer's current position
            // is.
            mTexCoord.position(0);
            GLES20.glVertexAttribPointer(mAttribTexCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoord);
            GLES20.glEnableVertexAttribArray(mAttribTexCoord);
        }
        linkUniforms(src, dst, extras);
        // The four strip vertices form two triangles, BL-BR-TL and BR-TL-TR, which together cover
        // the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays after the draw keeps them from carrying over into the next filter,
        // which may use other attribute locations.
        GLES20.glDisableVertexAttribArray(mAttribPosition);
        if (mAttribTexCoord >= 0) {
            GLES20.glDisableVertexAttribArray(mAttribTexCoord);
        }
        // linkUniforms may leave a higher unit active, and later texture binds act on the active
        // unit, so unit 0 is restored.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void release() {
        // super.release clears the initialized flag and the remembered size, so the first execute
        // after a new init calls onOutputSizeChanged again.
        super.release();
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either shader failed, both are deleted; glDeleteShader ignores 0, so passing the
        // failed one is harmless.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting right after linking only flags the shaders; GL frees them once the program that
        // holds them is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link logs the info log, deletes the program and returns 0, which init reads as
        // failure.
        if (status[0] == 0) {
            Log.e(TAG, "Link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String source) {
        // Returns 0 on a compile error after logging the info log, which createProgram treats as
        // failure.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
