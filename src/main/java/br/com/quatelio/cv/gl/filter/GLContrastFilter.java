package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Create a filter that changed to contrast of an image on GL.
 */
public class GLContrastFilter extends GLSingleInputFilterInstance
{
    //region: CONSTANTS

    private static final String FRAGMENT_SHADER =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
        "precision highp float;\n" +
        "#else\n" +
        "precision mediump float;\n" +
        "#endif\n\n" +

        "varying highp vec2 v_texCoord;\n" +
        "uniform sampler2D u_texture;\n" +
        "uniform lowp float u_contrast;\n" +

        "void main() {\n" +
        "    lowp vec4 textureColor = texture2D(u_texture, v_texCoord);\n" +
        "    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * u_contrast + vec3(0.5)), textureColor.a);\n" +
        "}";

    //endregion

    //region: FIELDS

    private float mContrast = 1f;
    /**
     * Location of u_contrast, found in initUniformLocations after the program is linked.
     */
    private int mUniformContrast;

    //endregion

    //region: CONSTRUCTORS

    /**
     * Creates a new contrast filter with a contrast parameter of 1.
     */
    public GLContrastFilter() {
        // mContrast stays 1f, and (c - 0.5) * 1 + 0.5 = c leaves the image unchanged.
        super("attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    v_texCoord = inputTextureCoordinate;\n" +
                "}",
                FRAGMENT_SHADER);
    }

    /**
     * Creates a new contrastfilter with a specified contrast parameter.
     * @param contrast an intensity value in range of [0, ...], where 1.0 is neutral.
     */
    public GLContrastFilter(float contrast) {
        // A pass-through vertex shader. Its v_texCoord must keep the name read by FRAGMENT_SHADER,
        // and the same text is repeated in the default constructor.
        super("attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    v_texCoord = inputTextureCoordinate;\n" +
                "}",
                FRAGMENT_SHADER);
        // Goes through the setter, which does no range check.
        setContrast(contrast);
    }

    //endregion

    //region: METHODS

    /**
     * Gets the contrast intensity in range [0, ...]. If 1 is returned, the
     * image is not change.
     * @return the current contrast intensity in range [0, ...]. If 1 is returned, the
     * image is not change.
     */
    public float getContrast() {
        return mContrast;
    }

    /**
     * Sets the contrast intensity in range [0, ...]. If 1 is specified, the
     * image is not change.
     * @param contrast new contrast intensity.
     */
    public void setContrast(float contrast) {
        // There is no check. Each channel becomes (c - 0.5) * contrast + 0.5: 0 gives flat 0.5
        // gray, 2 maps 0.8 to 1.1, and a negative value inverts around 0.5.
        mContrast = contrast;
    }

    //endregion

    //region: GL LIFECYCLE IMPLEMENTATION

    /** @hide */ @Override
    protected void initUniformLocations() {
        super.initUniformLocations();

        // Find the contrast uniform location.
        mUniformContrast = GLES20.glGetUniformLocation(mProgram, "u_contrast");
    }

    /** @hide */ @Override
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... argv) {
        super.linkUniforms(src, dst, argv);
        // Re-sent on every draw, so setContrast needs no program rebuild.
        GLES20.glUniform1f(mUniformContrast, mContrast);
    }

    //endregion
}
