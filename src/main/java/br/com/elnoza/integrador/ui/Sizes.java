/*
 * Converts dp values to pixels through one shared instance whose context each getInstance call
 * replaces.
 */
package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Sizes {

    private static Sizes sizes;
    Context context;

    public static Sizes getInstance(Context context) {
        if (sizes == null)
            sizes = new Sizes();
        sizes.context = context;
        return sizes;
    }

    public int getDip(int pixel) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a screen with density 2.0, getDip(90) returns 180; any fraction is truncated by the
        // cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, metrics);
    }
}
