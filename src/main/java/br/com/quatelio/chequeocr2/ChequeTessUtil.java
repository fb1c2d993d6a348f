/*
 * Reads Tesseract results symbol by symbol into CharData lists and estimates text skew from them.
 * Both loops use iterator level 4, the symbol level. They read the current symbol before
 * advancing, so the iterator must already be on its first symbol. angle also fits a line through
 * the centres of confident digits.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.RectF;

import br.com.quatelio.cv.math.LinearFunction;
import br.com.quatelio.cv.math.LinearRegression;

import com.googlecode.tesseract.android.ResultIterator;

import java.util.List;

class ChequeTessUtil {

    private ChequeTessUtil() {
    }

    public static void listChars(ResultIterator ri, List<CharData> chars) {
        CharData cd;
        do {
            cd = nextCharData(ri);
            if (cd != null) {
                chars.add(cd);
            }
        } while (ri.next(4 /* symbol level */));
    }

    /**
     * Fits a line by least squares through the centres of digits with confidence above 0.7 and
     * returns its angle in degrees, folded into -90..90. Fewer than five such digits give NaN.
     * Example: a raw angle of 135 degrees becomes 135 - 180 = -45. Every non-null symbol goes into
     * chars, digit or not.
     */
    public static double angle(ResultIterator ri, int words, List<CharData> chars) {
        final double[] x = new double[words];
        final double[] y = new double[words];
        int counter = 0;
        do {
            CharData charData = nextCharData(ri);
            if (charData != null) {
                chars.add(charData);
            }
            if (charData != null && charData.confidence > 0.7f && isDigit(charData.character)) {
                x[counter] = charData.location.centerX();
                y[counter] = charData.location.centerY();
                counter++;
            }
        } while (ri.next(4 /* symbol level */));
        final double degrees;
        if (counter > 4) {
            final LinearFunction result = LinearRegression.leastSquare(x, y, counter);
            double angle = Math.atan2(result.a, -result.b);
            if (angle > Math.PI / 2) {
                angle -= Math.PI; // correct quadrant
            } else if (angle < -Math.PI / 2) {
                angle += Math.PI;
            }
            degrees = 180d * angle / Math.PI;
        } else {
            degrees = Double.NaN;
        }
        return degrees;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Returns null for an empty symbol. Otherwise it keeps only the first character, with the
     * symbol's confidence and its box copied into a RectF as left, top, right, bottom.
     */
    public static CharData nextCharData(ResultIterator ri) {
        final CharData result;
        String charString = ri.getUTF8Text(4 /* symbol level */);
        if (charString == null || charString.length() <= 0) {
            result = null;
        } else {
            float confidence = ri.confidence(4);
            int[] bbox = ri.getBoundingBox(4);
            RectF rectF = new RectF(bbox[0], bbox[1], bbox[2], bbox[3]);
            result = new CharData(charString.charAt(0), rectF, confidence);
        }
        return result;
    }
}
