package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Create a new 3x3 convolution filter on GL.
 * <p>
 * Convolution filters replace the value of pixel by doing a dot product between
 * its value and its neighborhood, generally 3x3 pixels.
 * <p>
 * A 3x3 convolution filter is also known as a Linear Filter.
 */
public class GL3x3ConvolutionFilter extends GL3x3SamplerFilter
{
    //region: CONSTANTS

    private static final String FRAGMENT_SHADER_3x3_CONV =

        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
        "precision highp float;\n" +
        "#else\n" +
        "precision mediump float;\n" +
        "#endif\n\n" +

        "varying vec2 v_texCoord_mm;\n" +
        "varying vec2 v_texCoord_ml;\n" +
        "varying vec2 v_texCoord_mr;\n" +
        "varying vec2 v_texCoord_tm;\n" +
        "varying vec2 v_texCoord_tl;\n" +
        "varying vec2 v_texCoord_tr;\n" +
        "varying vec2 v_texCoord_bm;\n" +
        "varying vec2 v_texCoord_bl;\n" +
        "varying vec2 v_texCoord_br;\n" +

        "uniform float u_weights[9];\n" +
        "uniform sampler2D u_texture;\n" +

        "void main() {\n" +
        "    vec4 sum = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "" +
        "    sum += texture2D(u_texture, v_texCoord_tl) * u_weights[0];\n" +
        "    sum += texture2D(u_texture, v_texCoord_tm) * u_weights[1];\n" +
        "    sum += texture2D(u_texture, v_texCoord_tr) * u_weights[2];\n" +
            "" +
        "    sum += texture2D(u_texture, v_texCoord_ml) * u_weights[3];\n" +
        "    sum += texture2D(u_texture, v_texCoord_mm) * u_weights[4];\n" +
        "    sum += texture2D(u_texture, v_texCoord_mr) * u_weights[5];\n" +
            "" +
        "    sum += texture2D(u_texture, v_texCoord_bl) * u_weights[6];\n" +
        "    sum += texture2D(u_texture, v_texCoord_bm) * u_weights[7];\n" +
        "    sum += texture2D(u_texture, v_texCoord_br) * u_weights[8];\n" +
        "    gl_FragColor = sum;\n" +
        "}";

    //endregion

    //region: FIELDS

    private float[] mKernel;
    /**
     * Location of the u_weights array in the linked program, filled in by initUniformLocations and
     * used on every draw.
     */
    private int mUniformWeights;

    //endregion

    //region: CONSTANTS || LAPLACE KERNELS
    
    public static final float[] LAPLACE = new float[] {
        0f, 1f,  0f,
        1f, -4f, 1f,
        0f, 1f,  0f
    };

    /**
     * Like LAPLACE, the weights add up to zero (8 - 8), so flat regions become 0 and only
     * intensity changes remain.
     */
    public static final float[] LAPLACE8 = new float[] {
        1f,  1f, 1f,
        1f, -8f, 1f,
        1f,  1f, 1f
    };

    //endregion

    //region: CONSTANTS || SHARPEN KERNELS

    public static final float[] SHARPEN = new float[] {
        -1f, -1f, -1f,
        -1f,  9f, -1f,
        -1f, -1f, -1f
    };

    //endregion

    //region: CONSTANTS || EMBOSS KERNELS

    public static final float[] EMBOSS = new float[] {
          2f, 0f, 0f,
          0f, -1f, 0f,
          0f, 0f, -1f
    };

    //endregion

    //region: CONSTANTS || BOX KERNELS

    public static final float[] BOX_BLUR = new float[] {
        1f/9f, 1f/9f, 1f/9f,
        1f/9f, 1f/9f, 1f/9f,
        1f/9f, 1f/9f, 1f/9f
    };

    //endregion

    //region: CONSTRUCTORS

    /**
     * Creates a new convolution filter using the specified kernel.
     * @param kernel 9-length kernel weights (e.g. the rows) to use.
     */
    public GL3x3ConvolutionFilter(float[] kernel) {
        // Uses the 3x3 sampler vertex shader so that the nine v_texCoord_* varyings it writes
        // match the names read by FRAGMENT_SHADER_3x3_CONV.
        super(VERTEX_SHADER_3x3_SAMPLER, FRAGMENT_SHADER_3x3_CONV);

        // Validates the length and keeps the caller's array.
        setKernel(kernel);
    }

    //endregion

    //region: METHODS

    /**
     * Gets the kernel of the convolution matrix.
     * @return the 9-length kernel weights currently in use.
     */
    public float[] getKernel() {
        // Returns the stored array itself, so edits to it are uploaded at the next linkUniforms.
        return mKernel;
    }

    /**
     * Sets the kernel of the convolution matrix.
     * @param kernel 9-length kernel weights (e.g. the rows) to use.
     */
    public void setKernel(float[] kernel) {
        // Only a lower bound is checked: longer arrays are accepted but only the first 9 values
        // are uploaded. A null kernel throws NullPointerException here.
        if (kernel.length < 9)
            throw new IllegalArgumentException("kernel.length < 9");

        // Stored by reference with no copy, so later changes by the caller reach the shader.
        mKernel = kernel;
    }

    //endregion

    //region: GL LIFECYCLE IMPLEMENTATION

    /** @hide */ @Override
    protected void initUniformLocations() {
        super.initUniformLocations();

        // The weights are row-major in the order tl, tm, tr, ml, mm, mr, bl, bm, br, matching
        // u_weights[0..8] in the shader.
        mUniformWeights = GLES20.glGetUniformLocation(mProgram, "u_weights");
    }

    /** @hide */ @Override
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... argv) {
        super.linkUniforms(src, dst, argv);
        // Uploads exactly 9 floats from offset 0 on every draw, so a new kernel takes effect
        // without rebuilding the program.
        GLES20.glUniform1fv(mUniformWeights, 9, mKernel, 0);
    }

    //endregion
}
