/*
 * Checks a cheque image against fixed limits: scan size in millimetres at a given dpi, fraction of
 * black pixels for the front or back, border widths, darkness in each corner, and skew angle. It
 * also checks the byte size of a TIFF file. validateImage runs each measurement, paired with its
 * validate method, and collects the results in a FebrabanImageValidation. Each measurement calls a
 * native routine when ChequeOCRNativeLib reports support and otherwise falls back to a Java loop
 * over Bitmap pixels. The factory methods fix the side and dpi, and the constructor turns the
 * millimetre limits into pixel counts for that dpi.
 */
package br.com.quatelio.chequeocr2.febraban;

import android.graphics.Bitmap;
import android.graphics.Point;

import br.com.quatelio.chequeocr2.ChequeImageValidator;
import br.com.quatelio.chequeocr2.ChequeOCRNativeLib;
import br.com.quatelio.chequeocr2.util.SlidingSum;

import java.io.FileInputStream;

/*
    Regras para validação das imagens conforme manual FEBRABAN
 */
public class FebrabanImageValidator implements ChequeImageValidator<FebrabanImageValidation> {


    static {
        // Loading the native library in the static initializer binds the native methods before any
        // instance can call them.
        ChequeOCRNativeLib.load();
    }

    /*
        Limites conforme o manual...
     */
    public static final float MIN_WIDTH_MM = 165.0F;
    public static final float MAX_WIDTH_MM = 185.0F;
    public static final float MIN_HEIGHT_MM = 65.0F;
    public static final float MAX_HEIGHT_MM = 85.0F;
    public static final long MIN_SIZE_BYTES = 250;
    /**
     * The upper limit is 102400 bytes.
     */
    public static final long MAX_SIZE_BYTES = 100 * 1024;
    public static final float MIN_DARKNESS_FRONT = 0.07f;
    public static final float MAX_DARKNESS_FRONT = 0.35f;
    public static final float MIN_DARKNESS_BACK = 0.01f;
    public static final float MAX_DARKNESS_BACK = 0.30f;
    public static final float MAX_BORDER_MM = 3.0f;
    private static final float MAX_BORDER_TOLERANCE = 0.006f;
    public static final float MAX_CORNER_FOLD_MM = 20.0f;
    /**
     * Used by the no-argument factories, and also as the reference resolution that scales the
     * border-scan window.
     */
    public static final float DEFAULT_DPI = 200f;
    private static final float INCH_2_MM = 25.4f;

    /**
     * A border edge needs a brightness rise of half the full 0 to 255 range per row or column,
     * summed over the whole strip.
     */
    private static final float BORDER_THRESHOLD = 0.5f;
    private static final String LOG_TAG = FebrabanImageValidator.class.getSimpleName();
    /**
     * Applied in validateRotation as a strict limit, so exactly 2 degrees fails.
     */
    private static final double MAX_SKEW_DEG = 2;

    /**
     * Selects the darkness range in validateDarkness; any value other than FRONT is treated as the
     * back.
     */
    public static final int FRONT = 0;
    public static final int BACK = 1;

    // Atributos da instancia
    private int mSide;
    private float mDpi;
    private int mMaxBorderPx;
    private int mMaxBorderRegion;
    private int mMaxCornerFoldPx;


    /**
     * At 200 dpi, mMaxBorderPx = floor(3 * 200 / 25.4) = floor(23.6) = 23, the border scan region
     * is 46 pixels, and mMaxCornerFoldPx = floor(20 * 200 / 25.4) = 157.
     */
    private FebrabanImageValidator(int side, float dpi) {
        mSide = side;
        mDpi = dpi;
        mMaxBorderPx = (int) Math.floor(MAX_BORDER_MM * mDpi / INCH_2_MM);
        mMaxBorderRegion = 2 * mMaxBorderPx;
        mMaxCornerFoldPx = (int) Math.floor(MAX_CORNER_FOLD_MM * mDpi / INCH_2_MM);
    }

    public static FebrabanImageValidator newFrontValidator() {
        return new FebrabanImageValidator(FRONT, DEFAULT_DPI);
    }

    public static FebrabanImageValidator newFrontValidator(float dpi) {
        return new FebrabanImageValidator(FRONT, dpi);
    }

    public static FebrabanImageValidator newBackValidator() {
        return new FebrabanImageValidator(BACK, DEFAULT_DPI);
    }

    public static FebrabanImageValidator newBackValidator(float dpi) {
        return new FebrabanImageValidator(BACK, dpi);
    }

    @Override
    public void init(int w, int h) {
        // nop
    }

    @Override
    public void release() {
        // nop
    }

    /**
     * The reported size comes from scaledColor, but size, darkness and corners are judged on
     * binarizedBitmap. The caller's borders array is stored as-is, not re-measured, and angle is
     * taken in degrees.
     */
    @Override
    public FebrabanImageValidation validateImage(Bitmap scaledColor, Bitmap binarizedBitmap, double angle, int[] borders) {
        FebrabanImageValidation val = new FebrabanImageValidation();
        val.mSize = new Point(scaledColor.getWidth(), scaledColor.getHeight());
        val.mIsSizeValid = validateSize(binarizedBitmap);

        val.mDarkness = darkness(binarizedBitmap);
        val.mIsDarknessValid = validateDarkness(val.mDarkness, mSide);

        val.mBorders = borders;
        val.mIsBorderValid = validateBorders(val.mBorders);

        val.mCornerFolds = cornerFolds(binarizedBitmap);
        val.mIsCornerValid = validateCorners(val.mCornerFolds);

        val.mSkew = angle;
        val.mIsSkewValid = validateRotation(val.mSkew);

        return val;
    }

    @Override
    public boolean validateRotation(double angle) {
        return Math.abs(angle) < MAX_SKEW_DEG;
    }


    public boolean validateSize(Bitmap bitmap) {
        return validateSize(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * At 200 dpi the height must lie between 511.8 and 669.3 pixels and the width between 1299.2
     * and 1456.7, both bounds inclusive; for example, 1400 x 600 passes.
     */
    public boolean validateSize(int width, int height) {
        // validação com o tamanho em mm:
        float h0 = MIN_HEIGHT_MM * mDpi / INCH_2_MM;
        float h1 = MAX_HEIGHT_MM * mDpi / INCH_2_MM;
        if (height < h0 || height > h1) return false;

        float w0 = MIN_WIDTH_MM * mDpi / INCH_2_MM;
        float w1 = MAX_WIDTH_MM * mDpi / INCH_2_MM;
        if (width < w0 || width > w1) return false;

        return true;
    }

    /**
     * In the Java path a pixel counts as dark only if its byte is exactly 0; an empty array gives
     * 0f / 0 = NaN, which then fails validateDarkness.
     */
    public float darkness(byte pixels[]) {
        if (!ChequeOCRNativeLib.isSupported()) {
            int c = 0;
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == (byte) 0) c++;
            }
            return (float) c / pixels.length;
        }

        return nDarknessGray(pixels);
    }

    /**
     * The Java path masks off alpha and counts only pure black RGB pixels, then divides by the
     * total pixel count.
     */
    public float darkness(Bitmap bitmap) {
        if (!ChequeOCRNativeLib.isSupported()) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            int c = 0;
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFFFFFF) == 0) c++;
            }
            return (float) c / pixels.length;
        }

        return nDarknessBitmap(bitmap);
    }

    /**
     * Same count as the Bitmap fallback, on pixels already copied out; cornerFolds uses it for
     * each corner square.
     */
    public float darknessARGB(int pixels[]) {
        int c = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) c++;
        }
        return (float) c / pixels.length;
    }

    /**
     * Both bounds are inclusive; 0.35 passes on the front, but on the back it fails because it is
     * above 0.30.
     */
    public boolean validateDarkness(float darkness, int side) {
        float min = side == FRONT ? MIN_DARKNESS_FRONT : MIN_DARKNESS_BACK;
        float max = side == FRONT ? MAX_DARKNESS_FRONT : MAX_DARKNESS_BACK;

        return darkness >= min && darkness <= max;
    }

    /**
     * Each side is scanned from the outer edge inward. The brightness rise between neighbouring
     * columns or rows is summed across the strip and added to a SlidingSum, and the first step at
     * which its total exceeds the limit gives that side's border width. If no step exceeds it, the
     * entry stays 0.
     */
    @Override
    public int[] borders(Bitmap bitmap) {
        int[] borders = new int[4];

        if (!ChequeOCRNativeLib.isSupported()) {
            // One pixel beyond twice the border limit (47 at 200 dpi), so a width just over the
            // limit can still be found. The buffer holds either a vertical strip region x h or a
            // horizontal strip w x region.
            int region = mMaxBorderRegion + 1;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int pixels[] = new int[region * Math.max(w, h)];

            // Usa uma janela de 7 pixels / 200 dpi
            int samples = (int) (7.0f * mDpi / DEFAULT_DPI);
            SlidingSum slidingSum = new SlidingSum(samples);
            int limit;
            int ix, iy, sum;

            // Testa a esquerda:
            bitmap.getPixels(pixels, 0, region, 0, 0, region, h);
            // For h = 600 the limit is 255 * 0.5 * 600 = 76500.
            limit = (int) (255f * BORDER_THRESHOLD * h);
            slidingSum.reset();

            for (ix = 0; ix < region - 1; ix++) {
                sum = 0;
                // py walks down column ix with stride region; & 0xFF keeps the lowest 8 bits, the
                // blue channel of the ARGB pixel.
                for (int py = ix, y = 0; y < h; y++, py += region) {
                    sum += (pixels[py + 1] & 0xFF) - (pixels[py] & 0xFF);
                }

                slidingSum.add(sum);
                if (slidingSum.getTotal() > limit) {
                    // Records the number of columns from the edge up to the rise, not a coordinate
                    // in the image.
                    borders[0] = ix + 1;
                    break;
                }
            }

            // Testa superior:
            bitmap.getPixels(pixels, 0, w, 0, 0, w, region);
            limit = (int) (255f * BORDER_THRESHOLD * w);
            slidingSum.reset();

            for (iy = 0; iy < region - 1; iy++) {
                sum = 0;
                for (int px = iy * w, x = 0; x < w; x++, px++) {
                    sum += (pixels[px + w] & 0xFF) - (pixels[px] & 0xFF);
                }
                slidingSum.add(sum);

                if (slidingSum.getTotal() > limit) {
                    borders[1] = iy + 1;
                    break;
                }
            }

            // Testa a direita:
            bitmap.getPixels(pixels, 0, region, w - region, 0, region, h);
            limit = (int) (255f * BORDER_THRESHOLD * h);
            slidingSum.reset();

            for (ix = region - 1, iy = 0; ix > 0; ix--, iy++) {
                sum = 0;
                for (int py = ix, y = 0; y < h; y++, py += region) {
                    sum += (pixels[py - 1] & 0xFF) - (pixels[py] & 0xFF);
                }
                slidingSum.add(sum);

                if (slidingSum.getTotal() > limit) {
                    borders[2] = iy + 1;
                    break;
                }
            }

            // Testa inferior:
            bitmap.getPixels(pixels, 0, w, 0, h - region, w, region);
            limit = (int) (255f * BORDER_THRESHOLD * w);
            slidingSum.reset();

            for (iy = region - 1, ix = 0; iy > 0; iy--, ix++) {
                sum = 0;
                for (int px = iy * w, x = 0; x < w; x++, px++) {
                    sum += ((pixels[px - w] & 0xFF) - (pixels[px] & 0xFF));
                }
                slidingSum.add(sum);

                if (slidingSum.getTotal() > limit) {
                    borders[3] = ix + 1;
                    break;
                }
            }
        } else {
            // The native routine fills borders in place and receives the dpi to size its own
            // limits.
            nBordersBitmap(bitmap, borders, mDpi);
        }

        return borders;
    }

    /**
     * Strict comparison: at 200 dpi a width of 23 already fails.
     */
    public boolean validateBorders(int[] borders) {
        return borders[0] < mMaxBorderPx &&
                borders[1] < mMaxBorderPx &&
                borders[2] < mMaxBorderPx &&
                borders[3] < mMaxBorderPx;
    }

    /**
     * The Java path measures the black fraction of a square of mMaxCornerFoldPx on each side (157
     * at 200 dpi) in each corner, clockwise from top-left; the bitmap must be at least that large
     * in both directions.
     */
    public float[] cornerFolds(Bitmap bitmap) {
        float[] folds = new float[4];
        if (ChequeOCRNativeLib.isSupported()) {
            nCornerFoldsBitmap(bitmap, folds, mDpi);
        } else {
            // One buffer is reused for all four corners, since each getPixels call overwrites it
            // completely.
            int pixels[] = new int[mMaxCornerFoldPx * mMaxCornerFoldPx];
            int x, y;

            // Top left
            x = 0;
            y = 0;
            bitmap.getPixels(pixels, 0, mMaxCornerFoldPx, x, y, mMaxCornerFoldPx, mMaxCornerFoldPx);
            folds[0] = darknessARGB(pixels);

            // Top right
            x = bitmap.getWidth() - mMaxCornerFoldPx;
            y = 0;
            bitmap.getPixels(pixels, 0, mMaxCornerFoldPx, x, y, mMaxCornerFoldPx, mMaxCornerFoldPx);
            folds[1] = darknessARGB(pixels);

            // Bottom right
            x = bitmap.getWidth() - mMaxCornerFoldPx;
            y = bitmap.getHeight() - mMaxCornerFoldPx;
            bitmap.getPixels(pixels, 0, mMaxCornerFoldPx, x, y, mMaxCornerFoldPx, mMaxCornerFoldPx);
            folds[2] = darknessARGB(pixels);

            // Bottom Left
            x = 0;
            y = bitmap.getHeight() - mMaxCornerFoldPx;
            bitmap.getPixels(pixels, 0, mMaxCornerFoldPx, x, y, mMaxCornerFoldPx, mMaxCornerFoldPx);
            folds[3] = darknessARGB(pixels);
        }

        return folds;
    }

    /**
     * Each corner has its own strict upper bound, and all four must pass.
     */
    public boolean validateCorners(float[] folds) {
        return folds[0] < 0.21f && folds[1] < 0.25f && folds[2] < 0.19f && folds[3] < 0.2f;
    }


    /**
     * A single read of up to MAX_SIZE_BYTES + 5 bytes is compared with the limits, so a result
     * above 102400 fails. An empty file makes read return -1, which fails the minimum, and any
     * exception, such as a missing file, returns false.
     */
    public static boolean validateTiffFileSize(String fileName) {
        try {
            byte[] buffer = new byte[((int) MAX_SIZE_BYTES + 5)];
            long read = 0;
            FileInputStream is = new FileInputStream(fileName);
            try {
                read = is.read(buffer);
            } finally {
                is.close();
            }

            return read >= MIN_SIZE_BYTES && read <= MAX_SIZE_BYTES;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The native routines write their results into the array they are given instead of returning
     * them.
     */
    private native static void nBordersBitmap(Bitmap bitmap, int[] borders, float dpi);

    private native static void nCornerFoldsBitmap(Bitmap bitmap, float[] folds, float dpi);

    private native static float nDarknessBitmap(Bitmap bitmap);

    private native static float nDarknessGray(byte gray[]);

}
