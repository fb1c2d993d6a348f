/*
 * Binds a shader program that samples two textures. initUniformLocations stores both sampler
 * locations in mUniformTextures, and the two-image execute packs its inputs in that same order for
 * the inherited array form of execute.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * A shader filter of two inputs, sampled from "u_texture_0" and "u_texture_1".
 */
public class GLTwoInputFilterInstance extends GLSingleInputFilterInstance {

    public GLTwoInputFilterInstance(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    protected void initUniformLocations() {
        // Index 0 here pairs with input0 and index 1 with input1 in execute below, so the order of
        // these lookups decides which image each sampler reads.
        mUniformTextures = new int[]{
                GLES20.glGetUniformLocation(mProgram, "u_texture_0"),
                GLES20.glGetUniformLocation(mProgram, "u_texture_1")};
    }

    public void execute(GLImageInput input0, GLImageInput input1, GLImageOutput output) {
        execute(new GLImageInput[]{input0, input1}, output);
    }
}
