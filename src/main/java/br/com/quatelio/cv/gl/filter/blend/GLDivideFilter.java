/*
 * Builds a divide blend in which the destination from u_texture_0 is divided by the source from
 * u_texture_1, channel by channel. main computes the combined alpha a once and passes it into
 * blend_divide, which uses it to scale the quotient. The same a is written as the output alpha.
 * The vertex shader forwards position and coordinate unchanged.
 */
package br.com.quatelio.cv.gl.filter.blend;

/**
 * blend_divide takes the destination first (b, ba) and the source second (f, fa), the reverse of
 * the argument order in the other filters, so the quotient is destination over source. Example: b
 * 0.2, ba 1, f 0.8, fa 1 gives bu 0.2 and fu 0.8. Then 0.2 / 0.8 = 0.25 stays under the cap of
 * 1.0, and with a 1.0 the channel is 0.25. The b == 0 branch returns 0 without scaling by a.
 */
public class GLDivideFilter extends GLBlendFilter {

    /**
     * The checks run in order. fa == 0 returns the destination color and guards f / fa. A zero
     * destination channel gives 0 and guards b / ba; a zero source channel otherwise gives the
     * full alpha a. Example:
     * b 0.25, ba 0.5, f 0.5, fa 1 gives bu 0.5 and fu 0.5, and a is 1.0, so the color is 1.0.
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
                    "float blend_divide(float b, float f, float ba, float fa, float a) {\n" +
                    "    float color;\n" +
                    "    if (fa == 0.0) {\n" +
                    "        color = b;\n" +
                    "    } else if (b == 0.0) {\n" +
                    "        color = 0.0;\n" +
                    "    } else if (f == 0.0) {\n" +
                    "        color = 1.0 * a;\n" +
                    "    } else {\n" +
                    "        float bu = b / ba;\n" +
                    "        float fu = f / fa;\n" +
                    "        color = min(bu / fu, 1.0) * a;\n" +
                    "    }\n" +
                    "    return color;" +
                    "}\n" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    float a = src.a + dst.a - src.a * dst.a;\n" +
                    "    gl_FragColor.r = blend_divide(dst.r, src.r, dst.a, src.a, a);\n" +
                    "    gl_FragColor.g = blend_divide(dst.g, src.g, dst.a, src.a, a);\n" +
                    "    gl_FragColor.b = blend_divide(dst.b, src.b, dst.a, src.a, a);\n" +
                    "    gl_FragColor.a = a;\n" +
                    "}";

    public GLDivideFilter(){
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
