/*
 * Holds a line as the coefficients of a·x + b·y + c = 0 in public mutable fields. The static
 * helpers read or overwrite those fields in place, and the parcel form and clone carry the same
 * three floats. Coefficients are never normalized, so one line has many (a, b, c) triples.
 */
package br.com.quatelio.cv.math;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The line a·x + b·y + c = 0.
 */
public class LinearFunction implements Parcelable, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<LinearFunction> CREATOR = new Parcelable.Creator<LinearFunction>() {
        public LinearFunction createFromParcel(Parcel in) {
            return new LinearFunction(in);
        }

        public LinearFunction[] newArray(int size) {
            return new LinearFunction[size];
        }
    };

    public float a;
    public float b;
    public float c;

    public LinearFunction(float a, float b, float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public LinearFunction(Parcel parcel) {
        // Java evaluates arguments left to right, so a, b and c are read in the order
        // writeToParcel writes them.
        this(parcel.readFloat(), parcel.readFloat(), parcel.readFloat());
    }

    public void set(LinearFunction other) {
        a = other.a;
        b = other.b;
        c = other.c;
    }

    /**
     * Sets out to the line through (x1, y1) and (x2, y2) and returns it.
     */
    public static LinearFunction fromPoints(LinearFunction out, float x1, float y1, float x2, float y2) {
        // Example: (0,0) to (2,2) gives a = 2, b = -2, c = 0, that is, x - y = 0.
        out.a = y2 - y1;
        out.b = x1 - x2;
        out.c = x2 * y1 - x1 * y2;
        return out;
    }

    /**
     * Intersection point of two lines; NaN coordinates for parallel lines.
     */
    public static PointF intersection(LinearFunction l1, LinearFunction l2, PointF out) {
        // Cramer's rule on the two equations. Only an exact zero determinant is treated as
        // parallel.
        float det = l1.a * l2.b - l2.a * l1.b;
        if (det == 0) {
            out.set(Float.NaN, Float.NaN);
        } else {
            out.set((l1.b * l2.c - l2.b * l1.c) / det, (l2.a * l1.c - l1.a * l2.c) / det);
        }
        return out;
    }

    public static float getX(LinearFunction l, float y) {
        // Divides by a, so a horizontal line (a = 0) yields an infinite or NaN x.
        return -(l.b * y + l.c) / l.a;
    }

    public static float getY(LinearFunction l, float x) {
        // Divides by b, so a vertical line (b = 0) yields an infinite or NaN y.
        return -(l.a * x + l.c) / l.b;
    }

    public static boolean isVertical(LinearFunction l) {
        return l.b == 0;
    }

    /**
     * dy/dx; infinite for a vertical line.
     */
    public static float slope(LinearFunction l) {
        return l.b == 0 ? Float.POSITIVE_INFINITY : -l.a / l.b;
    }

    /**
     * Angle in radians (0..pi/2) between two lines given by their slopes.
     */
    public static float angleBetweenSlope(float m1, float m2) {
        // atan puts each slope in -pi/2..pi/2, and differences above pi/2 are folded back to the
        // acute angle. Example: slopes 1 and -1 give pi/2.
        double d = Math.abs(Math.atan(m1) - Math.atan(m2));
        return (float) (d > Math.PI / 2 ? Math.PI - d : d);
    }

    /**
     * Moves the line by (dx, dy).
     */
    public static void translate(LinearFunction l, float dx, float dy) {
        // Substituting x - dx and y - dy gives c' = c - a·dx - b·dy. Example: x = 0 (a = 1, c = 0)
        // moved by dx = 5 becomes x - 5 = 0.
        l.c -= l.a * dx + l.b * dy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(a);
        dest.writeFloat(b);
        dest.writeFloat(c);
    }

    @Override
    public LinearFunction clone() {
        // A new object with the same three floats, so changing the copy leaves this line
        // unchanged.
        return new LinearFunction(a, b, c);
    }
}
