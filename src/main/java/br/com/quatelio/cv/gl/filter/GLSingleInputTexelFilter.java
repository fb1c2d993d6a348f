/*
 * Shader filter base that stores the reciprocal of the output size as texel width and height, and
 * uploads both to the u_texelWidth and u_texelHeight uniforms whenever uniforms are linked. The
 * values stay 0 until onOutputSizeChanged has run.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLHelper;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Extends {@link GLSingleInputFilterInstance}, adding computation of texel size
 * inside {@link #onOutputSizeChanged(int, int)} and linking the "u_texelWidth"
 * and "u_texelHeight" uniforms inside {@link #linkUniforms(GLImageInput[], GLImageOutput, Object...)}.
 *
 * This is a base class, not to be instantiated directly.
 */
public abstract class GLSingleInputTexelFilter extends GLSingleInputFilterInstance {
    /**
     * Static, so the precision report is logged once across all subclasses, by whichever instance
     * initializes first.
     */
    private static boolean sIsPrecisionLoggedAlready = false;

    private int mUniformTexelWidth, mUniformTexelHeight;

    protected float mTexelWidth;
    protected float mTexelHeight;

    public GLSingleInputTexelFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public boolean init() {
        boolean result = super.init();
        if (!sIsPrecisionLoggedAlready) {
            GLHelper.logFragmentShaderPrecisionFormat();
            sIsPrecisionLoggedAlready = true;
        }
        return result;
    }

    @Override
    protected void initUniformLocations() {
        super.initUniformLocations();
        // glGetUniformLocation gives -1 when the shader does not declare the name, and glUniform1f
        // on location -1 is ignored, so subclass shaders may omit these uniforms.
        mUniformTexelWidth = GLES20.glGetUniformLocation(mProgram, "u_texelWidth");
        mUniformTexelHeight = GLES20.glGetUniformLocation(mProgram, "u_texelHeight");
    }

    @Override
    protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object...extras) {
        super.linkUniforms(src, dst, extras);
        GLES20.glUniform1f(mUniformTexelWidth, mTexelWidth);
        GLES20.glUniform1f(mUniformTexelHeight, mTexelHeight);
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
        super.onOutputSizeChanged(newWidth, newHeight);
        // The sizes come from the output, not the input: 640x480 gives 1/640 = 0.0015625 and 1/480
        // ≈ 0.0020833. A zero size gives Infinity, not an exception.
        mTexelWidth = 1.0f / newWidth;
        mTexelHeight = 1.0f / newHeight;
    }

}
