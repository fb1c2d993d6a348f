/*
 * Screen blend that lightens u_texture_0 by u_texture_1. The constructor hands the shaders to
 * GLBlendFilter.
 */
package br.com.quatelio.cv.gl.filter.blend;

public class GLScreenBlendFilter extends GLBlendFilter {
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
     * src + dst - src*dst runs on all four lanes, so it also yields alpha sa + da - sa*da.
     * Channels 0.5 and 0.5 give 0.75, and a lane of 0 on either side returns the other unchanged.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "\n" +
            "varying highp vec2 v_texCoord;\n" +
            "uniform sampler2D u_texture_0;\n" +
            "uniform sampler2D u_texture_1;\n" +
            "const vec3 white = vec3(1.0);\n" +
            "void main() {\n" +
            "    vec4 dst = texture2D(u_texture_0, v_texCoord);\n" +
            "    vec4 src = texture2D(u_texture_1, v_texCoord);\n" +
            "    gl_FragColor = src + dst - (src * dst);\n" +
            "}";

    public GLScreenBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
