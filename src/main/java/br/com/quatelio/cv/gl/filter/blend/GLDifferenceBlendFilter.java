/*
 * Builds a difference blend as a GLSL shader pair. The fragment shader samples the destination
 * from u_texture_0 and the source from u_texture_1 and runs diff_color per RGB channel. Alpha is
 * the union src.a + dst.a - src.a * dst.a. The vertex shader copies position and texture
 * coordinate through without transform.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLDifferenceBlendFilter extends GLBlendFilter {

    /**
     * diff_color adds both channels and removes twice the smaller alpha-weighted one, min(sc * da,
     * dc * sa). Example with both alphas 1, sc 0.8 and dc 0.3: 0.8 + 0.3 - 2 * 0.3 = 0.5, the
     * absolute difference. Swapping the two inputs gives the same value.
     */
    private static final String FRAGMENT_SHADER=
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "varying highp vec2 v_texCoord;\n" +
                    "uniform sampler2D u_texture_0;\n" +
                    "uniform sampler2D u_texture_1;\n" +
                    "float diff_color(float sc, float dc, float sa, float da) {\n" +
                    "    return sc + dc - 2.0 * min(sc * da, dc * sa);\n" +
                    "}" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    gl_FragColor.r = diff_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    gl_FragColor.g = diff_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    gl_FragColor.b = diff_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n" +
                    "}";

    public GLDifferenceBlendFilter(){
        super(
                "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = position;\n" +
                        "    v_texCoord = inputTextureCoordinate;\n" +
                        "}",
                FRAGMENT_SHADER);
    }
}
