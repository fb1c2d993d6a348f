/*
 * Builds a color burn blend of two textures as a GLSL shader pair for GLTwoInputFilterInstance.
 * For each fragment, the fragment shader reads the destination from u_texture_0 and the source
 * from u_texture_1 at v_texCoord. It runs colorburn_color on red, green and blue, and sets alpha
 * separately. The vertex shader copies position to gl_Position with no transform, so the drawn
 * quad must already be in clip space.
 */
package br.com.quatelio.cv.gl.filter.blend;

/**
 * colorburn_color treats each channel as already multiplied by its alpha, which is why dc/da
 * appears in the general branch. Example with both alphas 1, sc 0.5 and dc 0.8: (1 - 0.8) * 1 /
 * 0.5 = 0.4, and min keeps 0.4. Then 1 * (1 - 0.4) = 0.6, and both trailing terms are 0, so the
 * channel is 0.6.
 */
public class GLColorBurnBlendFilter extends GLBlendFilter {
    /**
     * Uses mediump where the GPU lacks highp in fragment shaders. The dc == da branch keeps the
     * general formula from dividing by da, and the sc == 0.0 branch from dividing by sc. Output
     * alpha is src.a + dst.a - src.a * dst.a, so 0.5
     * and 0.5 give 0.75.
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
                    "float colorburn_color(float sc, float dc, float sa, float da) {\n" +

                    "   float outColor;" +
                    "   if (dc == da) {\n" +
                    "      outColor = sa * da + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "   } else if (sc == 0.0) {\n" +
                    "      outColor = dc * (1.0 - sa);\n" +
                    "   } else {\n" +
                    "      outColor = sa * da * (1.0 - min(1.0, (1.0 - dc/da) * sa/sc)) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "   }\n" +
                    "   return outColor;" +
                    "}\n" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    gl_FragColor.r = colorburn_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    gl_FragColor.g = colorburn_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    gl_FragColor.b = colorburn_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n"+
                    "}";

    public GLColorBurnBlendFilter(){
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
