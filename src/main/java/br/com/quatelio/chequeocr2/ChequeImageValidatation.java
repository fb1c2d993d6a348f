/*
 * Result of an image check: overall, border and skew validity plus the borders found, which can be
 * serialized or parcelled.
 */
package br.com.quatelio.chequeocr2;

import android.os.Parcelable;

import java.io.Serializable;

public interface ChequeImageValidatation extends Serializable, Parcelable {
    boolean isValid();

    boolean isBorderValid();

    boolean isSkewValid();

    int[] getBorders();
}
