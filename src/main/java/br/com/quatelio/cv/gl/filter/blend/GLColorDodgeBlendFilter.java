/*
 * Builds a color dodge blend as a GLSL shader pair. The fragment shader reads the destination from
 * u_texture_0 and the source from u_texture_1 at the same coordinate. It applies colordodge_color
 * to each RGB channel and combines the alphas as src.a + dst.a - src.a * dst.a. The vertex shader
 * passes position and texture coordinate through untouched.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLColorDodgeBlendFilter extends GLBlendFilter {
    /**
     * In colordodge_color, dc == 0 yields only the source's uncovered part, sc * (1 - da). The sc
     * == sa branch, a source at full intensity, keeps sa - sc from being 0 in the divisor. Example
     * with both alphas 1, sc 0.5 and dc 0.25: 0.25 / 1 * 1 / (1 - 0.5) = 0.5, and min leaves 0.5.
     * The other terms are 0, so the channel is 0.5.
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
                    "float colordodge_color(float sc, float dc, float sa, float da) {\n" +

                    "   float outColor;" +
                    "   if (dc == 0.0) {\n" +
                    "      outColor = sc * (1.0 - da);\n" +
                    "   } else if (sc == sa) {\n" +
                    "      outColor = sa * da + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "   } else {\n" +
                    "      outColor = sa * da * min(1.0, dc/da * sa/(sa - sc)) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "   }\n" +
                    "   return outColor;" +
                    "}\n" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    gl_FragColor.r = colordodge_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    gl_FragColor.g = colordodge_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    gl_FragColor.b = colordodge_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n"+
                    "}";

    public GLColorDodgeBlendFilter(){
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
