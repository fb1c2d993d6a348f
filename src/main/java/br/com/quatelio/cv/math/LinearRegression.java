package br.com.quatelio.cv.math;

public class LinearRegression {

    private LinearRegression() {
    }

    /**
     * Least-squares line y = m·x + q through the first n points, as m·x - y + q = 0. When all x
     * are equal the vertical line x = x0 is returned.
     */
    public static LinearFunction leastSquare(double[] x, double[] y, int n) {
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i];
            sy += y[i];
            sxx += x[i] * x[i];
            sxy += x[i] * y[i];
        }
        double d = n * sxx - sx * sx;
        if (d == 0) {
            return new LinearFunction(1, 0, (float) (-sx / n));
        }
        double m = (n * sxy - sx * sy) / d;
        double q = (sy - m * sx) / n;
        return new LinearFunction((float) m, -1, (float) q);
    }
}
