package br.com.quatelio.cv.math;

import android.graphics.PointF;

import java.util.List;

public class Geom {

    private Geom() {
    }

    public static double distance(PointF p, PointF q) {
        return Math.hypot(p.x - q.x, p.y - q.y);
    }

    /**
     * Area of a simple polygon by the shoelace formula. Signed, it is positive when the vertices
     * turn clockwise on screen (y down); otherwise its absolute value is returned.
     */
    public static float polyArea(List<PointF> points, boolean signed) {
        double sum = 0;
        for (int i = 0, n = points.size(); i < n; i++) {
            PointF p = points.get(i);
            PointF q = points.get((i + 1) % n);
            sum += p.x * q.y - q.x * p.y;
        }
        float area = (float) (sum / 2);
        return signed ? area : Math.abs(area);
    }
}
