/*
 * Computes a Sobel gradient on the red channel only. It writes the gradient length and a direction
 * quantised to one of eight neighbour steps into red, green and blue. The vertex shader
 * precomputes the nine neighbour coordinates from the texel size uniforms supplied by the base
 * class. The fragment shader combines them with the standard 3x3 Sobel weights. The output layout
 * is what the directional non-maximum suppression filter reads as its input.
 */
package br.com.quatelio.cv.gl.filter;

/**
 * Treats the input as grayscale by reading only its red channel, unlike the colour variant, which
 * weighs all three.
 */
class GLDirectionalSobelFilter extends GL3x3SamplerFilter {


    /**
     * Worked example: with the left column at 0 and the right column at 1 in every row, x = 1+2+1
     * = 4 and y = 0. The magnitude written is 4.0. The direction normalises to (1, 0), which is
     * stored as green 1.0 and blue 0.5. The magnitude is not divided by any constant, so it can
     * exceed 1 when written to red.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "varying highp vec2 v_texCoord_mm;\n" +
                    "varying highp vec2 v_texCoord_ml;\n" +
                    "varying highp vec2 v_texCoord_mr;\n" +
                    "varying highp vec2 v_texCoord_tm;\n" +
                    "varying highp vec2 v_texCoord_tl;\n" +
                    "varying highp vec2 v_texCoord_tr;\n" +
                    "varying highp vec2 v_texCoord_bm;\n" +
                    "varying highp vec2 v_texCoord_bl;\n" +
                    "varying highp vec2 v_texCoord_br;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "void main() {\n" +
                    "    float mm = texture2D(u_texture, v_texCoord_mm).r;\n" +
                    "    float ml = texture2D(u_texture, v_texCoord_ml).r;\n" +
                    "    float mr = texture2D(u_texture, v_texCoord_mr).r;\n" +
                    "    float tm = texture2D(u_texture, v_texCoord_tm).r;\n" +
                    "    float tl = texture2D(u_texture, v_texCoord_tl).r;\n" +
                    "    float tr = texture2D(u_texture, v_texCoord_tr).r;\n" +
                    "    float bm = texture2D(u_texture, v_texCoord_bm).r;\n" +
                    "    float bl = texture2D(u_texture, v_texCoord_bl).r;\n" +
                    "    float br = texture2D(u_texture, v_texCoord_br).r;\n" +
                    "    vec2 gradientDirection;\n" +
                    "    gradientDirection.x = -tl - 2.0 * ml - bl + tr + 2.0 * mr + br;\n" +
                    "    gradientDirection.y = -tl - 2.0 * tm - tr + bl + 2.0 * bm + br;\n" +
                    "    float gradientMagnitude = length(gradientDirection);\n" +
                    "    vec2 normalizedDirection = normalize(gradientDirection);\n" +
                    "    normalizedDirection = sign(normalizedDirection) * floor(abs(normalizedDirection) + 0.617316); // Offset by 1-sin(pi/8) to set to 0 if near axis, 1 if away\n" +
                    "    normalizedDirection = (normalizedDirection + 1.0) * 0.5; // Place -1.0 - 1.0 within 0 - 1.0\n" +
                    "    gl_FragColor = vec4(gradientMagnitude, normalizedDirection.x, normalizedDirection.y, 1.0);\n" +
                    "}";

    /**
     * The neighbour coordinates are computed per vertex and interpolated, which saves the fragment
     * shader nine texture-coordinate additions. "t" is the row at y minus one texel, which is why
     * v is taken as bottom minus top in the fragment shader.
     */
    public GLDirectionalSobelFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "uniform highp float u_texelWidth;\n" +
                        "uniform highp float u_texelHeight;\n" +
                        "varying vec2 v_texCoord_mm;\n" +
                        "varying vec2 v_texCoord_ml;\n" +
                        "varying vec2 v_texCoord_mr;\n" +
                        "varying vec2 v_texCoord_tm;\n" +
                        "varying vec2 v_texCoord_tl;\n" +
                        "varying vec2 v_texCoord_tr;\n" +
                        "varying vec2 v_texCoord_bm;\n" +
                        "varying vec2 v_texCoord_bl;\n" +
                        "varying vec2 v_texCoord_br;\n" +
                        "void main() {\n" +
                        "    gl_Position = position;\n" +
                        "    vec2 widthStep = vec2(u_texelWidth, 0.0);\n" +
                        "    vec2 heightStep = vec2(0.0, u_texelHeight);\n" +
                        "    vec2 widthHeightStep = vec2(u_texelWidth, u_texelHeight);\n" +
                        "    vec2 widthNegativeHeightStep = vec2(u_texelWidth, -u_texelHeight);\n" +
                        "    v_texCoord_mm = inputTextureCoordinate;\n" +
                        "    v_texCoord_ml = inputTextureCoordinate - widthStep;\n" +
                        "    v_texCoord_mr = inputTextureCoordinate + widthStep;\n" +
                        "    v_texCoord_tm = inputTextureCoordinate - heightStep;\n" +
                        "    v_texCoord_tl = inputTextureCoordinate - widthHeightStep;\n" +
                        "    v_texCoord_tr = inputTextureCoordinate + widthNegativeHeightStep;\n" +
                        "    v_texCoord_bm = inputTextureCoordinate + heightStep;\n" +
                        "    v_texCoord_bl = inputTextureCoordinate - widthNegativeHeightStep;\n" +
                        "    v_texCoord_br = inputTextureCoordinate + widthHeightStep;\n" +
                        "}",
                FRAGMENT_SHADER);
    }
}
