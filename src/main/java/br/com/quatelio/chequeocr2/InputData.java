/*
 * A source frame with an id, size and points, plus upload into a GLImage, a size check against an
 * existing GLImage, and release.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.PointF;

import br.com.quatelio.cv.gl.GLImage;

interface InputData {
    String getId();

    int getWidth();

    int getHeight();

    PointF[] getPoints();

    void copyToGLImage(GLImage input);

    boolean isCompatibleWith(GLImage glImage);

    void release();
}
