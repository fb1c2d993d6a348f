/*
 * Overlay blend of u_texture_1 (src) onto u_texture_0 (dst) on premultiplied colours.
 * overlay_color computes each RGB channel separately, and alpha is combined as sa + da - sa*da.
 * The constructor hands the shaders to GLBlendFilter.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLOverlayBlendFilter extends GLBlendFilter {
    /**
     * Passes the position and texture coordinate through unchanged.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    v_texCoord = inputTextureCoordinate;\n" +
            "}";
    /**
     * Uses highp where the device defines GL_FRAGMENT_PRECISION_HIGH, else mediump. overlay_color
     * picks its branch on dc alone against 0.5. With both layers opaque, sc 0.6 and dc 0.4 give
     * 2*0.6*0.4 = 0.48, while sc 0.6 and dc 0.8 give 1.2 + 1.6 - 1 - 0.96 = 0.84. The terms in (1
     * - da) and (1 - sa) carry each layer's uncovered part.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture_0;\n" +
            "uniform sampler2D u_texture_1;\n" +
            "float overlay_color(float sc, float dc, float sa, float da) {\n" +
            "    float outColor = 0.0;\n" +
            "    if (dc <= 0.5) {\n" +
            "       outColor = 2.0 * sc * dc + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
            "    } else {\n" +
            "       outColor = sc * (1.0 + da) + dc * (1.0 + sa) - sa * da - 2.0 * sc * dc;\n" +
            "    }\n" +
            "    return outColor;" +
            "}" +
            "void main() {\n" +
            "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
            "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
            "    gl_FragColor.r = overlay_color(src.r, dst.r, src.a, dst.a);\n" +
            "    gl_FragColor.g = overlay_color(src.g, dst.g, src.a, dst.a);\n" +
            "    gl_FragColor.b = overlay_color(src.b, dst.b, src.a, dst.a);\n" +
            "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n" +
            "}";

    public GLOverlayBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
