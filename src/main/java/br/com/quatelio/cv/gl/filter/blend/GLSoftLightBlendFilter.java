/*
 * Soft light blend of u_texture_1 (src) onto u_texture_0 (dst) with premultiplied colours.
 * softlight_color computes each RGB channel from the two texels and their alphas. The shader
 * prefers highp where the device supports it, like the overlay filter. The constructor hands both
 * shader sources to GLBlendFilter.
 */
package br.com.quatelio.cv.gl.filter.blend;

/**
 * When da is 0, m is set to 0 instead of dividing, so a transparent base never divides by zero and
 * pow gets 0. In a worked first-branch case with both opaque, sc 0.25 and dc 0.5 give 2*0.25 = 0.5
 * <= 1 and m = 0.5, so the result is 0.5 * (1 + (0.5 - 1) * 0.5) = 0.375, darker than the base.
 * The other two branches end in sc - sc*da + dc, which is dc*sa + sc*(1 - da) + dc*(1 - sa)
 * expanded.
 */
public class GLSoftLightBlendFilter extends GLBlendFilter {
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
     * Soft light applied to each colour channel. m = dc/da is the base colour with alpha divided
     * out. There are three branches: 2*sc <= sa on the top channel, then 4*dc <= da on the base,
     * else a square-root curve of m. Alpha is the union of both alphas, as in overlay.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture_0;\n" +
            "uniform sampler2D u_texture_1;\n" +
            "float softlight_color(float sc, float dc, float sa, float da) {\n" +
            "    float m = da > 0.0 ? dc / da : 0.0;\n" +
            "    float outColor = 0.0;\n" +
            "    if (2.0 * sc <= sa) {\n" +
            "       outColor = dc * (sa + (2.0 * sc - sa) * (1.0 - m)) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
            "    } else if (2.0 * sc > sa && 4.0 * dc <= da) {\n" +
            "       outColor = da * (2.0 * sc - sa) * (16.0 * m * m * m - 12.0 * m * m + 3.0 * m) + sc - sc * da + dc;\n" +
            "       //outColor = dc * sa + da * (2.0 * sc - sa) * (4.0 * m * (4.0 * m + 1.0) * (m - 1.0) + 7.0 * m) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
            "    } else {\n" +
            "       outColor = da * (2.0 * sc - sa) * (pow(m, 0.5) - m) + sc - sc * da + dc;\n" +
            "       //outColor = dc * sa + da * (2.0 * sc - sa) * (pow(m, 0.5) - m) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
            "    }" +
            "    return outColor;" +
            "}" +
            "void main() {\n" +
            "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
            "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
            "    gl_FragColor.r = softlight_color(src.r, dst.r, src.a, dst.a);\n" +
            "    gl_FragColor.g = softlight_color(src.g, dst.g, src.a, dst.a);\n" +
            "    gl_FragColor.b = softlight_color(src.b, dst.b, src.a, dst.a);\n" +
            "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n" +
            "}";

    public GLSoftLightBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
