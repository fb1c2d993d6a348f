package br.com.quatelio.cv.math;

import android.graphics.PointF;

/**
 * Perspective transform between two quadrilaterals.
 */
public class Homography {

    private Homography() {
    }

    /**
     * Finds the 3x3 matrix H (with H[2][2] = 1) that maps each from[i] onto to[i] in homogeneous
     * coordinates, for the first four points. Returns null when the points are degenerate.
     */
    public static double[] find(PointF[] from, PointF[] to, Major major) {
        double[][] m = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[i].x, y = from[i].y, u = to[i].x, v = to[i].y;
            m[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            m[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        // Gauss-Jordan elimination with partial pivoting.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int r = col + 1; r < 8; r++) {
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            }
            if (Math.abs(m[pivot][col]) < 1e-12) return null;
            double[] t = m[col];
            m[col] = m[pivot];
            m[pivot] = t;
            for (int r = 0; r < 8; r++) {
                if (r != col) {
                    double f = m[r][col] / m[col][col];
                    for (int k = col; k < 9; k++) m[r][k] -= f * m[col][k];
                }
            }
        }
        double[] h = new double[9];
        for (int i = 0; i < 8; i++) {
            int row = i / 3, col = i % 3;
            h[major == Major.ColumnMajor ? col * 3 + row : i] = m[i][8] / m[i][i];
        }
        h[8] = 1;
        return h;
    }
}
