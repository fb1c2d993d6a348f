/*
 * Works out the pixel size of a cheque output image from a physical size in millimetres and a
 * resolution in DPI. The result is limited by the GPU's maximum texture size. The static helpers
 * and constants give the standard cheque size at 200 and 300 DPI: 173.736 mm is 6.84 in, so
 * 1368×592 px at 200 DPI and 2052×888 px at 300 DPI. Every constructor chains to the
 * three-argument one. That constructor sets defaults for the mutable flags and derives
 * outputWidth, outputHeight and the matching outputRect.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Rect;
import android.util.Log;

import br.com.quatelio.cv.gl.GLHelper;

class ChequeBaseOptions {
    /* Constants */
    private static final String LOG_TAG = ChequeBaseOptions.class.getSimpleName();
    private static final float INCH_2_MM = 25.4f;
    private static final float CHEQUE_WIDTH_MM = 173.736f;
    private static final float CHEQUE_HEIGHT_MM = 75.184f;
    public static final float DEFAULT_DPI = 200.0f;
    public static final int CHEQUE_WIDTH_PX_200DPI = chequeWidthPx(ChequeBaseOptions.DEFAULT_DPI);
    public static final int CHEQUE_HEIGHT_PX_200DPI = chequeHeightPx(ChequeBaseOptions.DEFAULT_DPI);
    public static final int CHEQUE_WIDTH_PX_300DPI = chequeWidthPx(ChequeBaseOptions.DEFAULT_DPI * 1.5f);
    public static final int CHEQUE_HEIGHT_PX_300DPI = chequeHeightPx(ChequeBaseOptions.DEFAULT_DPI * 1.5f);

    /* Options */
    public OutputFormat outputFormat;
    public final float dpi;
    public final int outputWidth;
    public final int outputHeight;
    public final Rect outputRect;
    public boolean forceCrop;
    public boolean recycleInput;
    public boolean debug;

    /**
     * Converts millimetres to inches, then multiplies by DPI and rounds. At 200 DPI: 173.736 /
     * 25.4 × 200 = 1368.
     */
    public static final int chequeWidthPx(float dpi) {
        return Math.round(ChequeBaseOptions.CHEQUE_WIDTH_MM * dpi / ChequeBaseOptions.INCH_2_MM);
    }

    public static final int chequeHeightPx(float dpi) {
        return Math.round(ChequeBaseOptions.CHEQUE_HEIGHT_MM * dpi / ChequeBaseOptions.INCH_2_MM);
    }

    protected ChequeBaseOptions() {
        this(ChequeBaseOptions.DEFAULT_DPI, CHEQUE_WIDTH_MM, CHEQUE_HEIGHT_MM);
    }

    protected ChequeBaseOptions(float dpi) {
        this(dpi, CHEQUE_WIDTH_MM, CHEQUE_HEIGHT_MM);
    }

    /**
     * Width and height are in millimetres. The output size can end up smaller than the requested
     * DPI would give, so read it from outputWidth and outputHeight rather than recomputing it from
     * dpi.
     */
    protected ChequeBaseOptions(float dpi, float widthInMm, float heightInMm) {
        this.outputFormat = new OutputFormat();
        this.forceCrop = false;
        this.recycleInput = false;
        this.debug = false;

        this.dpi = dpi;
        float outputWidthAsFloat = widthInMm * dpi / INCH_2_MM;
        float outputHeightAsFloat = heightInMm * dpi / INCH_2_MM;

        // A non-positive reported size falls back to 2048, so the checks below always divide by a
        // positive number.
        float maxTexSize = GLHelper.maxTextureSize();
        if (maxTexSize <= 0.0f) {
            Log.w(LOG_TAG, "Failed to check max texture size. Fallback to 2048.");
            maxTexSize = 2048.0f;
        }

        float xusage = outputWidthAsFloat / maxTexSize;
        float yusage = outputHeightAsFloat / maxTexSize;

        // Slightly oversized outputs are scaled down to fit the texture; larger ones are rejected
        if (xusage > 1.0f || yusage > 1.0f) {
            // Both axes are divided by the larger usage, which keeps the aspect ratio. Example
            // with a 2048 limit at 300 DPI: 2052/2048 ≈ 1.002, so the size becomes 2048×886
            // (888/1.002 ≈ 886.3). Anything beyond 2150.4 px on either axis throws.
            if (xusage < 1.05f && yusage < 1.05f) {
                float usage = Math.max(xusage, yusage);
                outputWidthAsFloat /= usage;
                outputHeightAsFloat /= usage;
            } else {
                throw new IllegalArgumentException("Size in pixels is too large.");
            }
        }

        this.outputWidth = Math.round(outputWidthAsFloat);
        this.outputHeight = Math.round(outputHeightAsFloat);
        this.outputRect = new Rect(0, 0, this.outputWidth, this.outputHeight);
    }
}
