package br.com.quatelio.cv.math;

/**
 * Storage order of a matrix in a flat array.
 */
public enum Major {
    RowMajor,
    ColumnMajor
}
