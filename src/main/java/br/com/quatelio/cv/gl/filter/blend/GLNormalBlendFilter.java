/*
 * Composites the top texture u_texture_1 over the base texture u_texture_0 with the source-over
 * rule on premultiplied colours. The constructor passes both shaders to GLBlendFilter.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLNormalBlendFilter extends GLBlendFilter {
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
     * The base shows through in proportion to 1 - top.a. A top texel with alpha 0.25 and channel
     * 0.25 over an opaque base channel of 1.0 gives 0.25 + 0.75 = 1.0, and the alpha also gives
     * 1.0.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture_0;\n" +
            "uniform sampler2D u_texture_1;\n" +
            "void main() {\n" +
            "    vec4 base = texture2D(u_texture_0, v_texCoord);\n" +
            "    vec4 top  = texture2D(u_texture_1, v_texCoord);\n" +
            "    vec4 outputColor;\n" +
            "    // Usando premultiplied alpha\n" +
            "    gl_FragColor = top + (1.0 - top.a) * base;\n" +
            "}";

    public GLNormalBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
