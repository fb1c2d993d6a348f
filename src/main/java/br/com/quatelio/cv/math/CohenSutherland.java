/*
 * Clips an infinite line to a rectangle. It first turns the line into a segment whose ends lie
 * well beyond the rectangle, then runs the Cohen-Sutherland loop. code marks which borders a point
 * lies beyond, and clip moves one outside end onto a border per pass until both ends are inside or
 * both lie beyond the same border.
 */
package br.com.quatelio.cv.math;

import android.graphics.PointF;

/**
 * Cohen-Sutherland clipping of a line to a rectangle.
 */
public class CohenSutherland {
    /**
     * Bit flags, so a point beyond two borders carries both; INSIDE is the empty set.
     */
    private static final int INSIDE = 0, LEFT = 1, RIGHT = 2, BOTTOM = 4, TOP = 8;

    private CohenSutherland() {
    }

    /**
     * Clips the (infinite) line to [minX, maxX] x [minY, maxY]. On success p1 and p2 receive the
     * ends of the visible segment and true is returned.
     */
    public static boolean clip(LinearFunction line, float minX, float minY, float maxX, float maxY,
                               PointF p1, PointF p2) {
        // Two points of the line beyond the rectangle along its main direction.
        float span = 2 * (Math.abs(maxX - minX) + Math.abs(maxY - minY)) + 1;
        float x0, y0, x1, y1;
        // Steps along x when the line is nearer horizontal, so getY divides by the larger
        // coefficient; otherwise steps along y with getX.
        if (Math.abs(line.b) >= Math.abs(line.a)) {
            // Example: for a 100x50 rectangle at the origin, span is 2·150+1 = 301, so x runs from
            // -301 to 401.
            x0 = minX - span;
            x1 = maxX + span;
            y0 = LinearFunction.getY(line, x0);
            y1 = LinearFunction.getY(line, x1);
        } else {
            y0 = minY - span;
            y1 = maxY + span;
            x0 = LinearFunction.getX(line, y0);
            x1 = LinearFunction.getX(line, y1);
        }
        if (Float.isNaN(x0) || Float.isNaN(y0) || Float.isNaN(x1) || Float.isNaN(y1)) {
            return false;
        }
        int c0 = code(x0, y0, minX, minY, maxX, maxY);
        int c1 = code(x1, y1, minX, minY, maxX, maxY);
        while (true) {
            if ((c0 | c1) == INSIDE) {
                p1.set(x0, y0);
                p2.set(x1, y1);
                return true;
            }
            // Both ends lie beyond the same border, so the line misses the rectangle.
            if ((c0 & c1) != 0) {
                return false;
            }
            // The end that is outside is moved; its code is recomputed, since it may still lie
            // beyond another border and need another pass.
            int out = c0 != INSIDE ? c0 : c1;
            float x, y;
            if ((out & TOP) != 0) {
                // This branch runs only when the other end is not beyond this border, so y1 - y0
                // is never zero here; the same holds for the other three cases.
                x = x0 + (x1 - x0) * (maxY - y0) / (y1 - y0);
                y = maxY;
            } else if ((out & BOTTOM) != 0) {
                x = x0 + (x1 - x0) * (minY - y0) / (y1 - y0);
                y = minY;
            } else if ((out & RIGHT) != 0) {
                y = y0 + (y1 - y0) * (maxX - x0) / (x1 - x0);
                x = maxX;
            } else {
                y = y0 + (y1 - y0) * (minX - x0) / (x1 - x0);
                x = minX;
            }
            if (out == c0) {
                x0 = x;
                y0 = y;
                c0 = code(x0, y0, minX, minY, maxX, maxY);
            } else {
                x1 = x;
                y1 = y;
                c1 = code(x1, y1, minX, minY, maxX, maxY);
            }
        }
    }

    private static int code(float x, float y, float minX, float minY, float maxX, float maxY) {
        int code = INSIDE;
        if (x < minX) code |= LEFT;
        else if (x > maxX) code |= RIGHT;
        if (y < minY) code |= BOTTOM;
        else if (y > maxY) code |= TOP;
        return code;
    }
}
