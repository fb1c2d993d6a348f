/*
 * Builds a darken blend as a GLSL shader pair. For each RGB channel, the fragment shader picks
 * whichever of the source (u_texture_1) and destination (u_texture_0) is darker and composites it
 * over the other. Output alpha is src.a + dst.a - src.a * dst.a. The vertex shader forwards
 * position and inputTextureCoordinate unchanged, so the quad is expected in clip space.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLDarkenBlendFilter extends GLBlendFilter {

    /**
     * darken_color compares sc * da with dc * sa. This ranks the two colors as if each were
     * divided by its alpha, but with no division, so a zero alpha needs no guard. The darker side
     * is drawn over the other: src_over when the source wins, and dst_over otherwise, including
     * ties. Example with both alphas 1, sc 0.2 and dc 0.6: 0.2 < 0.6, so src_over gives 0.2 + 0.6
     * * 0 = 0.2.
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
                    "float src_over(float sc, float dc, float sa, float da) {\n" +
                    "    return sc + dc * (1.0 - sa);\n" +
                    "}\n" +
                    "float dst_over(float sc, float dc, float sa, float da) {\n" +
                    "    return dc + sc * (1.0 - da);\n" +
                    "}\n" +
                    "float darken_color(float sc, float dc, float sa, float da) {\n" +
                    "    float outColor;\n" +
                    "    if (sc * da < dc * sa) {\n" +
                    "        outColor = src_over(sc, dc, sa, da);\n" +
                    "    } else {\n" +
                    "        outColor = dst_over(sc, dc, sa, da);\n" +
                    "    }\n" +
                    "    return outColor;\n" +
                    "}\n" +
                    "const mediump vec4 white = vec4(1.0);\n" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    vec4 color = vec4(0.0);\n" +
                    "    color.r = darken_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    color.g = darken_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    color.b = darken_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    color.a = src.a + dst.a - src.a * dst.a;\n" +
                    "    gl_FragColor = color;\n" +
                    "}";

    public GLDarkenBlendFilter(){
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
