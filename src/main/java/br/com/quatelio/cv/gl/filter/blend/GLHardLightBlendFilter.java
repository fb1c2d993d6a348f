/*
 * Builds a hard light blend as a GLSL shader pair. The fragment shader samples the destination
 * from u_texture_0 and the source from u_texture_1, fills a local color channel by channel through
 * hardlight_color, then writes it to gl_FragColor. Alpha is src.a + dst.a - src.a * dst.a. The
 * vertex shader copies position and coordinate unchanged.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLHardLightBlendFilter extends GLBlendFilter {
    /**
     * hardlight_color chooses its branch from the source channel alone, testing sc as stored
     * against 0.5 rather than sc divided by sa. Example with both alphas 1 and dc 0.6: sc 0.25
     * takes the multiply branch, 2 * 0.25 * 0.6 = 0.3. Sc 0.75 takes the other branch, 1.5 + 1.2 -
     * 1 - 0.9 = 0.8. color is declared lowp, so the result is held at low precision before it is
     * written.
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
                    "float hardlight_color(float sc, float dc, float sa, float da) {\n" +
                    "    float outColor = 0.0;\n" +
                    "    if (sc <= 0.5) {\n" +
                    "       outColor = 2.0 * sc * dc + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "    } else {\n" +
                    "       outColor = sc * (1.0 + da) + dc * (1.0 + sa) - sa * da - 2.0 * sc * dc;\n" +
                    "    }\n" +
                    "    return outColor;" +
                    "}" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    lowp vec4 color = vec4(0.0);\n" +
                    "    color.r = hardlight_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    color.g = hardlight_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    color.b = hardlight_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    color.a = src.a + dst.a - src.a * dst.a;\n" +
                    "    gl_FragColor = color;\n" +
                    "}";

    public GLHardLightBlendFilter(){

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
