/*
 * Immutable integer rectangle: the constructor sets the four values once and the getters only read
 * them. Nothing checks that width or height is positive.
 */
package br.com.quatelio.cv.math;

/**
 * An integer rectangle given by its top-left corner and size.
 */
public class Rect {
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    public Rect(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
