/*
 * Multiplies the top texture u_texture_1 into the base texture u_texture_0 per pixel, with colours
 * treated as premultiplied by alpha. The constructor hands both shader sources to GLBlendFilter.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLMultiplyBlendFilter extends GLBlendFilter {
    /**
     * Passes the position to gl_Position and the texture coordinate to the fragment stage
     * unchanged.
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
     * The two (1 - alpha) terms let uncovered parts pass through. Opaque src 0.5 over dst 0.4
     * gives 0.2, and a src of alpha 0 leaves dst unchanged. The alpha lane works out to sa + da -
     * sa*da.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture_0;\n" +
            "uniform sampler2D u_texture_1;\n" +
            "void main() {\n" +
            "    vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
            "    vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
            "    gl_FragColor = src * dst + src * (1.0 - dst.a) + dst * (1.0 - src.a);\n" +
            "}";

    public GLMultiplyBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
