package br.com.quatelio.cv.math;

public class Smoothing {

    private Smoothing() {
    }

    /**
     * Exponential smoothing step: moves previous toward current by the fraction k (0 keeps
     * previous, 1 takes current).
     */
    public static float exponential(float previous, float current, float k) {
        return previous + k * (current - previous);
    }
}
