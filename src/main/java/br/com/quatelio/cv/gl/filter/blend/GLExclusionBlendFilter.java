/*
 * Builds an exclusion blend as a GLSL shader pair. The fragment shader reads the destination from
 * u_texture_0 and the source from u_texture_1 and feeds each RGB channel with both alphas to
 * exclusion_color. It writes the alpha union src.a + dst.a - src.a * dst.a. The vertex shader
 * passes position and texture coordinate straight through.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLExclusionBlendFilter extends GLBlendFilter {

    /**
     * In exclusion_color, the bracketed term covers the overlap, and the two trailing terms keep
     * each layer where the other is transparent. With both alphas 1 it reduces to sc + dc - 2 * sc
     * * dc. For sc 0.8 and dc 0.3 that is 1.1 - 0.48 = 0.62, and a black source (sc 0) leaves dc
     * unchanged.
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
                    "float exclusion_color(float sc, float dc, float sa, float da) {\n" +
                    "    return (sc * da + dc * sa - 2.0 * sc * dc) + sc * (1.0 - da) + dc * (1.0 - sa);\n" +
                    "}" +
                    "void main() {\n" +
                    "    mediump vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
                    "    mediump vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
                    "    gl_FragColor.r = exclusion_color(src.r, dst.r, src.a, dst.a);\n" +
                    "    gl_FragColor.g = exclusion_color(src.g, dst.g, src.a, dst.a);\n" +
                    "    gl_FragColor.b = exclusion_color(src.b, dst.b, src.a, dst.a);\n" +
                    "    gl_FragColor.a = src.a + dst.a - src.a * dst.a;\n" +
                    "}";

    public GLExclusionBlendFilter(){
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
