/*
 * Draws a camera frame held in an external OES texture through the rotation filter's pipeline. It
 * uses a pass-through vertex shader and a fragment shader that needs the GL_OES_EGL_image_external
 * extension and flips the vertical coordinate. Callers check isSupported first, and linkUniforms
 * binds the input texture before each draw.
 */
package br.com.quatelio.cv.gl.camera;

import android.annotation.TargetApi;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class GLExternalOESFilter extends GLRotationFilter {

    /**
     * Texture target used when binding input textures. It comes from GLES11Ext where the API level
     * provides it, and from a literal otherwise so the class still loads on older releases.
     */
    public static int GL_TEXTURE_EXTERNAL_OES;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        } else {
            GL_TEXTURE_EXTERNAL_OES = 0x8D65;
        }
    }

    /**
     * Sampling at 1.0 - y flips the image vertically; for example, a varying y of 0.25 reads the
     * texel row at 0.75.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "varying vec2 v_texCoord;\n" +
            "uniform samplerExternalOES u_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(u_texture, vec2(v_texCoord.x, 1.0 - v_texCoord.y));\n" +
            "}";

    public GLExternalOESFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    v_texCoord = inputTextureCoordinate;\n" +
                "}",
                FRAGMENT_SHADER_OES);
    }


    @Override
    protected void linkUniforms(GLImageInput[] input, GLImageOutput output, Object... args) {
        // Handles "u_texture" uniform
        int textureUniform = GLES20.glGetUniformLocation(mProgram, "u_texture");
        // Binds input[0] on texture unit 0 under the external target and points the sampler at
        // unit 0, so input must hold at least one image.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, input[0].getTexture());
        GLES20.glUniform1i(textureUniform, 0);
    }

    /**
     * Returns true if the current context supports GL_OES_EGL_image_external
     */
    public static boolean isSupported() {
        // Needs a current GL context; a null extension string is reported as unsupported.
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && extensions != null && extensions.contains("GL_OES_EGL_image_external");
    }

}
