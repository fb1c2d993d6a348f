package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Create a filter that changed the brightness of an image on GL.
 */
public class GLBrightnessFilter extends GLSingleInputFilterInstance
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
        "uniform lowp float u_brightness;\n" +

        "void main() {\n" +
        "    lowp vec4 textureColor = texture2D(u_texture, v_texCoord);\n" +
        "    gl_FragColor = vec4((textureColor.rgb + vec3(u_brightness)), textureColor.a);\n" +
        "}";

    //endregion

    //region: FIELDS

    private float mBrightness = 0f;
    /**
     * Location of u_brightness, found in initUniformLocations after the program is linked.
     */
    private int mUniformBrightness;

    //endregion

    //region: CONSTRUCTORS

    /**
     * Creates a new brightness filter with a brightness parameter of 0.
     */
    public GLBrightnessFilter() {
        // mBrightness stays 0f, and adding vec3(0) leaves the colors unchanged.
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
     * Creates a new brightness filter with a specified brightness parameter.
     * @param brightness intensity in the range of [-1, 1], where 0.0 is neutral.
     */
    public GLBrightnessFilter(float brightness) {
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
        setBrightness(brightness);
    }

    //endregion

    //region: METHODS

    /**
     * Gets the brightness intensity in range [-1, 1]. If zero is returned, the
     * image is not change.
     * @return the current brightness intensity.
     */
    public float getBrightness() {
        return mBrightness;
    }

    /**
     * Sets the brightness intensity in range [-1, 1]. If zero is specified, the
     * image is not change.
     * @param brightness new brightness intensity.
     */
    public void setBrightness(float brightness) {
        // There is no clamping. Each rgb channel becomes channel + brightness and alpha is
        // untouched, e.g. 0.7 + 0.5 = 1.2, which a normalized color target stores as 1.0.
        mBrightness = brightness;
    }

    //endregion

    //region: GL LIFECYCLE IMPLEMENTATION

    /** @hide */ @Override
    protected void initUniformLocations() {
        // The base locations are resolved first, then this filter's own uniform.
        super.initUniformLocations();

        // Find the brightness uniform location.
        mUniformBrightness = GLES20.glGetUniformLocation(mProgram, "u_brightness");
    }

    /** @hide */ @Override
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... argv) {
        super.linkUniforms(src, dst, argv);
        // Re-sent on every draw, so setBrightness needs no program rebuild.
        GLES20.glUniform1f(mUniformBrightness, mBrightness);
    }

    //endregion
}
