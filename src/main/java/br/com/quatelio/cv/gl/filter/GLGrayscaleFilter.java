/*
 * A single-pass shader filter: the vertex shader passes the quad position and the texture
 * coordinate through, and the fragment shader replaces each colour with the dot product of rgb and
 * the BT.601 weights.
 */
package br.com.quatelio.cv.gl.filter;

/**
 * Writes the luma (BT.601 weights) of each pixel to r, g and b, keeping alpha.
 */
public class GLGrayscaleFilter extends GLSingleInputFilterInstance {

    public GLGrayscaleFilter() {
        // The weights sum to 1, so white (1,1,1) stays 1 and pure red gives 0.299.
        super("attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    v_texCoord = inputTextureCoordinate;\n" +
                "}",
                "precision mediump float;\n" +
                "varying vec2 v_texCoord;\n" +
                "uniform sampler2D u_texture;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_texture, v_texCoord);\n" +
                "    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    gl_FragColor = vec4(vec3(luma), color.a);\n" +
                "}");
    }
}
