/*
 * Prepares cheque images for validation and output. validate reads the binary image, asks the
 * validator for border widths and, when shouldCrop accepts them, crops that image and reads the
 * rectified one with the same borders, so both reach validateImage already trimmed. validate
 * writes the crop into the caller's borders array in the order left, top, right, bottom that crop
 * uses. readImages takes such an array and either reuses the two validated bitmaps or reads each
 * requested format with those borders.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;

import java.util.Arrays;

class ChequeImageUtil {

    /**
     * Border tolerance as a fraction of the image diagonal; see shouldCrop.
     */
    private static final float MAX_BORDER_TOLERANCE = 0.006f;

    private ChequeImageUtil() {
    }

    /**
     * Returns null and clears both outputs when validator is null. borders needs at least four
     * slots and outputBitmaps at least two; the caller takes over both bitmaps.
     */
    public static ChequeImageValidatation validate(ChequeBaseReader imageReader,
                                                   ChequeImageValidator<?> validator,
                                                   ChequeBaseOptions options,
                                                   double angle,
                                                   int[] borders,/*Out*/
                                                   Bitmap[] outputBitmaps /*0 - rectified, 1- numeric*/) {

        ChequeImageValidatation validation = null;
        if (validator != null) {

            Bitmap numericBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_BINARY, null);
            final int[] validatorBorders = validator.borders(numericBitmap);

            //crop if necessary
            final Bitmap rectifiedBitmap;
            if (shouldCrop(numericBitmap, validatorBorders, options)) {
                numericBitmap = crop(numericBitmap, validatorBorders);
                rectifiedBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_RECTIFIED, null, validatorBorders);
                System.arraycopy(validatorBorders, 0, borders, 0, 4);
                // The images are already cropped, so the validator gets zero borders; the crop
                // itself goes back to the caller through borders.
                Arrays.fill(validatorBorders, 0);
            } else {
                rectifiedBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_RECTIFIED, null);
                // No crop, so report zero borders and later reads use the full image.
                Arrays.fill(borders, 0);
            }

            //validate
            validator.init(rectifiedBitmap.getWidth(), rectifiedBitmap.getHeight());
            validation = validator.validateImage(rectifiedBitmap, numericBitmap, angle, validatorBorders);
            outputBitmaps[0] = rectifiedBitmap;
            outputBitmaps[1] = numericBitmap;
        } else {
            Arrays.fill(borders, 0);
            outputBitmaps[0] = null;
            outputBitmaps[1] = null;
        }
        return validation;
    }

    /**
     * Crops when any border reaches the limit. Example: a 1000 x 600 image has a diagonal of about
     * 1166 and a limit of (int)(0.006 x 1166) = 6, so {0, 0, 6, 0} crops and {5, 5, 5, 5} does
     * not; forceCrop lowers the limit to 1, so any nonzero border crops.
     */
    protected static boolean shouldCrop(Bitmap b, int[] borders, ChequeBaseOptions options) {
        final int w = b.getWidth();
        final int h = b.getHeight();

        final int borderSize;
        if (options.forceCrop) {
            borderSize = 1;
        } else {
            borderSize = (int) (MAX_BORDER_TOLERANCE * Math.sqrt(w * w + h * h));
        }
        return borders[0] >= borderSize
                || borders[1] >= borderSize
                || borders[2] >= borderSize
                || borders[3] >= borderSize;
    }

    /**
     * b0 and b1 are the rectified and binary bitmaps from validate, or null. Each is handed over
     * when its format is requested and recycled otherwise, so the caller must not use them
     * afterwards; every other requested format is read again with the same borders.
     */
    public static OutputImages readImages(ChequeBaseReader imageReader, ChequeBaseOptions options, int[] borders, Bitmap b0, Bitmap b1) {

        OutputImages outputImages = new OutputImages(options.dpi);
        if (options.outputFormat.rectifiedBitmap) {
            if (b0 != null) {
                outputImages.rectifiedBitmap = b0;
            } else {
                outputImages.rectifiedBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_RECTIFIED, null, borders);
            }
        } else {
            if (b0 != null) {
                b0.recycle();
            }
        }

        if (options.outputFormat.grayscaleBitmap) {
            outputImages.grayscaleBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_GRAYSCALE, null, borders);
        }

        if (options.outputFormat.binarizedBitmap) {
            if (b1 != null) {
                outputImages.binarizedBitmap = b1;
            } else {
                outputImages.binarizedBitmap = imageReader.readAsBitmap(ChequeBaseReader.IMG_BINARY, null, borders);
            }
        } else {
            if (b1 != null) {
                b1.recycle();
            }
        }

        if (options.outputFormat.rectifiedBytes) {
            outputImages.rectifiedBytes = imageReader.readAsBytes(ChequeBaseReader.IMG_RECTIFIED, null, borders);
        }

        if (options.outputFormat.grayscaleBytes) {
            outputImages.grayscaleBytes = imageReader.readAsBytes(ChequeBaseReader.IMG_GRAYSCALE, null, borders);
        }

        if (options.outputFormat.binarizedBytes) {
            outputImages.binarizedBytes = imageReader.readAsBytes(ChequeBaseReader.IMG_BINARY, null, borders);
        }

        // Example: outputWidth 1000 with borders[0] = 6 and borders[2] = 4 gives 990.
        outputImages.width = options.outputWidth - borders[0] - borders[2];
        outputImages.height = options.outputHeight - borders[1] - borders[3];

        System.gc(); // free some memory

        return outputImages;
    }

    /**
     * Returns the region inside the four borders and recycles b, so b must not be used afterwards.
     * Example: 1000 x 600 with {6, 2, 4, 3} gives x 6, y 2 and size 990 x 595.
     */
    protected static Bitmap crop(Bitmap b, int[] borders) {
        final int ow = b.getWidth();
        final int oh = b.getHeight();

        final int x = borders[0];
        final int y = borders[1];
        final int w = ow - borders[0] - borders[2];
        final int h = oh - borders[1] - borders[3];

        final Bitmap output = Bitmap.createBitmap(b, x, y, w, h);
        b.recycle(); // free memory
        System.gc(); // free some memory
        return output;
    }
}
