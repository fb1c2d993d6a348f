/*
 * post hands a bitmap and four corners to run, with mActive, mBitmap and mPoints guarded by this
 * object's monitor. run waits for a picture, refines it outside the lock, then clears mBitmap so
 * the next post is accepted. It posts the original and refined corners to the main looper. release
 * ends the loop at its next check. refine crops a band around each side, draws it into an RGBA GL
 * image and runs a new Hough detector on it. It then replaces the side with the detected line
 * closest to both of its corners, in picture coordinates.
 */
package br.com.quatelio.cv.gl.filter.features;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLPixelBuffer;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.math.Geom;
import br.com.quatelio.cv.math.LinearFunction;
import br.com.quatelio.cv.util.BitmapConverter;

import java.util.List;

/**
 * Refines the corners of a quadrilateral found in a low-resolution preview against the full
 * picture: each side is searched for the Hough line nearest to it within a band, and the corners
 * become the intersections of adjacent sides. A side without a line nearby keeps its original
 * position. One picture is processed at a time, on this thread's own GL context; the listener is
 * called on the main thread.
 */
public class GLQuadRefinerThread extends Thread {

    public interface Listener {
        void onBordersRefined(PointF[] original, PointF[] refined);
    }

    /**
     * Half width of the band searched around each side, as a fraction of the picture diagonal.
     */
    private static final float BAND = 0.03f;

    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mActive = true;
    private Bitmap mBitmap;
    private PointF[] mPoints;

    public GLQuadRefinerThread(Listener listener) {
        super("GLQuadRefinerThread");
        mListener = listener;
    }

    /**
     * Returns false when released or still busy with the previous picture.
     */
    public synchronized boolean post(Bitmap bitmap, PointF[] points) {
        // A non-null mBitmap means run has not finished the last picture. Refusing here keeps at
        // most one pending job, so mPoints cannot change while refine works.
        if (!mActive || mBitmap != null || points == null || points.length != 4) {
            return false;
        }
        // Copies the corners, so later changes to the caller's PointF objects reach neither refine
        // nor the listener's original argument.
        mPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            mPoints[i] = new PointF(points[i].x, points[i].y);
        }
        mBitmap = bitmap;
        notify();
        return true;
    }

    public synchronized void release() {
        mActive = false;
        // Wakes a waiting run so it sees mActive false. A picture already in refine is still
        // finished and its result posted before the loop ends.
        notify();
    }

    @Override
    public void run() {
        // The 1x1 pixel buffer is created before copy.init() and before any GL image in refine,
        // and it is released last in finally.
        GLPixelBuffer pbuffer = GLPixelBuffer.create(1, 1);
        GLSingleInputFilterInstance copy = new GLSingleInputFilterInstance();
        copy.init();
        try {
            while (true) {
                final Bitmap bitmap;
                final PointF[] points;
                synchronized (this) {
                    // Waiting in a loop covers spurious wake-ups; it leaves only on release or a
                    // new picture.
                    while (mActive && mBitmap == null) {
                        wait();
                    }
                    // A release that arrives with a picture pending drops that picture without a
                    // callback.
                    if (!mActive) break;
                    bitmap = mBitmap;
                    points = mPoints;
                }
                // Runs outside the lock, so post and release are not blocked during the GL work.
                final PointF[] refined = refine(bitmap, points, copy);
                synchronized (this) {
                    // mBitmap is cleared only after refine, so post keeps refusing new pictures
                    // until now.
                    mBitmap = null;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // points is the copy made by post, so the listener gets the corners as
                        // they were posted next to the refined ones.
                        mListener.onBordersRefined(points, refined);
                    }
                });
            }
        } catch (InterruptedException e) {
            // Ends the thread.
        } finally {
            copy.release();
            pbuffer.release();
        }
    }

    private static PointF[] refine(Bitmap bitmap, PointF[] points, GLSingleInputFilterInstance copy) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final byte[] gray = new byte[w * h];
        BitmapConverter.bitmapToGray(bitmap, gray);
        // Example: a 3000x4000 picture has a diagonal of 5000, so band is 150 pixels.
        final float band = BAND * (float) Math.hypot(w, h);

        final LinearFunction[] sides = new LinearFunction[4];
        for (int i = 0; i < 4; i++) {
            final PointF p = points[i];
            final PointF q = points[(i + 1) % 4];
            // Side i runs from corner i to corner i+1, wrapping from 3 back to 0. This line stays
            // the side when no detected line beats band.
            sides[i] = LinearFunction.fromPoints(new LinearFunction(0, 0, 0), p.x, p.y, q.x, q.y);

            final int left = clamp(Math.min(p.x, q.x) - band, w);
            final int top = clamp(Math.min(p.y, q.y) - band, h);
            final int cw = clamp(Math.max(p.x, q.x) + band, w) - left;
            final int ch = clamp(Math.max(p.y, q.y) + band, h) - top;
            // A crop under 8 pixels in either direction is skipped, and the side keeps the line
            // through the corners.
            if (cw < 8 || ch < 8) continue;

            final byte[] crop = new byte[cw * ch];
            for (int y = 0; y < ch; y++) {
                // Copies row by row: crop rows are cw bytes apart, picture rows w bytes apart.
                System.arraycopy(gray, (top + y) * w + left, crop, y * cw, cw);
            }
            final GLImage grayImage = new GLImage(cw, ch, GLES20.GL_LUMINANCE, 0);
            final GLImage rgbaImage = GLImage.allocate(cw, ch);
            grayImage.write(crop, AxisY.ANDROID);
            copy.execute(grayImage, rgbaImage);

            final float length = (float) Geom.distance(p, q);
            final GLHoughLineDetector detector = new GLHoughLineDetector(0.1f, 0.4f, 2f,
                    GLHoughLineDetector.thresholdForLength(length / 2));
            // Real-time mode skips reading back the Sobel gradients, which refine does not use.
            detector.setRealTime(true);
            detector.init();
            final List<HoughLine> lines = detector.extractFeatures(rgbaImage, null);
            detector.release();
            grayImage.release();
            rgbaImage.release();

            // To replace the side, a line must on average lie less than band from both corners. On
            // equal distances the earlier line is kept.
            double best = band;
            for (HoughLine line : lines) {
                // Lines come back in crop coordinates; shifting them by (left, top) puts them in
                // picture coordinates before they are measured and stored.
                LinearFunction.translate(line, left, top);
                final double d = (distance(line, p) + distance(line, q)) / 2;
                if (d < best) {
                    best = d;
                    sides[i] = line;
                }
            }
        }

        final PointF[] refined = new PointF[4];
        for (int i = 0; i < 4; i++) {
            // Corner i is where side i-1 (from corner i-1 to i) meets side i (from corner i to
            // i+1).
            final PointF c = LinearFunction.intersection(sides[(i + 3) % 4], sides[i], new PointF());
            // Parallel sides give NaN, which fails every comparison. So such a corner, or one
            // outside the picture, falls back to the posted point.
            final boolean inside = c.x >= 0 && c.y >= 0 && c.x < w && c.y < h;
            refined[i] = inside ? c : new PointF(points[i].x, points[i].y);
        }
        return refined;
    }

    private static double distance(LinearFunction line, PointF p) {
        // A line with a = b = 0 gives NaN here, and NaN never passes the d < best test.
        return Math.abs(line.a * p.x + line.b * p.y + line.c) / Math.hypot(line.a, line.b);
    }

    private static int clamp(float value, int size) {
        // Clamps to 0..size, then truncates, so the result can serve as an exclusive end of a
        // crop.
        return (int) Math.max(0, Math.min(size, value));
    }
}
