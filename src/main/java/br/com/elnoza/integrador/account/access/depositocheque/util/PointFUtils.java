/*
 * Copies points into PointF arrays owned by the caller, reusing existing elements and allocating
 * only empty slots, and converts Parcelable arrays to PointF arrays.
 */
package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.graphics.PointF;
import android.os.Parcelable;

import br.com.quatelio.cv.imgproc.poly.DetectedPoly;

public class PointFUtils {

    private PointFUtils() {
    }

    public static void copyFromPoly(final DetectedPoly poly,
                                    final PointF[] quad) {
        // Exactly four points are copied, so quad must have at least length 4 and poly must hold
        // at least four points.
        for (int j = 0; j < 4; j++) {
            if (quad[j] == null) {
                quad[j] = new PointF();
            }
            quad[j].set(poly.points.get(j));
        }
    }

    public static void copy(final PointF[] src, final PointF[] dst) {
        // dst must be at least as long as src.
        for (int i = 0; i < src.length; i++) {
            if (dst[i] == null) {
                dst[i] = new PointF();
            }
            dst[i].set(src[i]);
        }
    }

    public static PointF[] fromParcelable(final Parcelable[] parcelables) {
        // A null input throws here on length instead of returning null.
        final PointF[] output = new PointF[parcelables.length];
        for (int j = 0; j < parcelables.length; j++) {
            output[j] = (PointF) parcelables[j];
        }
        return output;
    }

}
