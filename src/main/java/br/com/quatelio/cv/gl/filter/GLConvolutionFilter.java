package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLHelper;

import java.util.Locale;

/**
 * Create a new convolution filter on GL.
 * <p>
 * Convolution filters replace the value of pixel by doing a dot product between
 * its value and its neighborhood.
 */
public class GLConvolutionFilter extends GLSingleInputTexelFilter
{
    //region: CONSTANTS

    private static final String FRAGMENT_SHADER_CONVOLUTION =

            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n\n" +
                    "varying vec2 v_texCoord;\n" +

                    "uniform sampler2D u_texture;\n" +
                    "uniform float u_texelWidth;\n" +
                    "uniform float u_texelHeight;\n" +

                    "void main() {\n" +
                    "    ###\n" +
                    "}";

    /**
     * Only passes the coordinate through, because the generated fragment shader adds the texel
     * offsets itself.
     */
    protected static final String VERTEX_SHADER_CONVOLUTION =

            "attribute vec4 position;\n" +
                    "attribute vec2 inputTextureCoordinate;\n" +

                    "varying vec2 v_texCoord;\n" +

                    "void main() {\n" +
                    "    gl_Position = position;\n" +
                    "    v_texCoord = inputTextureCoordinate;\n" +
                    "}";

    /**
     * Bakes the kernel into GLSL as one texture2D call per weight, kernelWidth * kernelHeight
     * samples in all, substituted for the "###" placeholder. A null kernel throws
     * NullPointerException here.
     */
    private static final String fragmentShader(int kernelWidth, int kernelHeight, float[] kernel) {
        // Centres the kernel for odd sizes: width 5 gives radius 2 and offsets -2..2. An even
        // width of 4 gives radius 1 and offsets -1..2, so the kernel is off-centre.
        int radiusX = (kernelWidth - 1) / 2;
        int radiusY = (kernelHeight - 1) / 2;
        StringBuffer values = new StringBuffer();

        values.append("vec4 sum = vec4(0,0,0,0);\n");

        // Weights are multiplied by 4 before being printed with 5 decimals, and the sum is divided
        // by 4 afterwards, keeping more precision. For example, -1/256 prints as -0.01563, which
        // is -0.0039075 after division, against -0.00391 unscaled.
        int upscale = 4;
        for (int y = 0; y < kernelHeight; y++) {
            for (int x = 0; x < kernelWidth; x++) {
                // Row-major read. A kernel shorter than kernelWidth * kernelHeight throws
                // ArrayIndexOutOfBoundsException.
                float k = kernel[y * kernelWidth + x] * upscale;
                int offx = x - radiusX;
                int offy = y - radiusY;

                // The "%d.0" form makes a float literal, because GLSL ES 1.00 does not convert int
                // to float implicitly. Zero offsets are written as plain 0.0.
                String strX = offx != 0 ? String.format(Locale.US, "%d.0 * u_texelWidth", offx) : "0.0";
                String strY = offy != 0 ? String.format(Locale.US, "%d.0 * u_texelHeight", offy) : "0.0";

                // Locale.US forces '.' as the decimal separator, which GLSL requires whatever the
                // device locale is.
                values.append(String.format(Locale.US, "sum += texture2D(u_texture, v_texCoord + vec2(%s, %s)) * %.5f;\n", strX, strY, k));
            }
        }

        // Undoes the upscale factor applied to every weight.
        values.append(String.format(Locale.US, "gl_FragColor = sum / %d.0;\n", upscale));
        return FRAGMENT_SHADER_CONVOLUTION.replace("###", values.toString());
    }

    //endregion

    //region: FIELDS

    private float[] mKernel;

    //endregion

    //region: CONSTANTS || UNSHARP KERNELS

    /**
     * Un-sharp 5x5 kernel.
     */
    public static final float[] UNSHARP_5x5 = new float[] {
        -1/256f, -4/256f, -6/256f, -4/256f, -1/256f,
        -4/256f, -16/256f, -24/256f, -16/256f, -4/256f,
        -6/256f, -24/256f, 476/256f, -24/256f, -6/256f,
        -4/256f, -16/256f, -24/256f, -16/256f, -4/256f,
        -1/256f, -4/256f, -6/256f, -4/256f, -1/256f
    };

    //endregion

    //region: CONSTRUCTORS

    /**
     * Creates a new arbitrary convolution filter using the specified kernel.
     * @param kernelWidth width of the kernel.
     * @param kernelHeight height of the kernel.
     * @param kernel (kernelWidth * kernelHeight)-length kernel weights (e.g. the rows) to use.
     */
    public GLConvolutionFilter(int kernelWidth, int kernelHeight, float[] kernel) {
        // The kernel is compiled into the shader here, so later changes to the caller's array
        // never affect the output.
        super(VERTEX_SHADER_CONVOLUTION, fragmentShader(kernelWidth, kernelHeight, kernel));

        // Creates a copy of the kernel.
        mKernel = GLHelper.copyOf(kernel, kernelWidth * kernelHeight);
    }

    //endregion

    //region: PROPERTIES

    /**
     * Gets a copy of the kernel matrix used in the convolution.
     * @return the kernel weights.
     */
    public float[] getKernel() {
        // Returns a copy, so callers cannot alter the stored kernel. Editing the copy has no
        // effect on the compiled shader.
        return GLHelper.copyOf(mKernel, mKernel.length);
    }

    //endregion
}
