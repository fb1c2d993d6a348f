package br.com.quatelio.cv.imgproc.poly;

import android.graphics.PointF;

import br.com.quatelio.cv.math.Geom;
import br.com.quatelio.cv.math.Smoothing;

import java.util.ArrayList;
import java.util.List;

/**
 * Steadies quadrilaterals detected frame after frame: a new quad whose corners all lie near those
 * of a quad kept from before moves it part of the way (exponential smoothing); one with no match is
 * kept as it is. Kept quads that no detection matches are dropped once older than MAX_AGE_MS.
 */
public class QuadSmoother {
    private static final float SMOOTHING = 0.5f;
    /**
     * Largest corner distance of a match, as a fraction of the image diagonal.
     */
    private static final float MAX_DISTANCE = 0.1f;
    private static final long MAX_AGE_MS = 500;

    private List<DetectedPoly> mQuads = new ArrayList<DetectedPoly>();

    public synchronized List<DetectedPoly> smoothen(int width, int height, List<DetectedPoly> quads) {
        final double maxDistance = MAX_DISTANCE * Math.hypot(width, height);
        final List<DetectedPoly> old = new ArrayList<DetectedPoly>(mQuads);
        final List<DetectedPoly> smoothed = new ArrayList<DetectedPoly>();
        for (DetectedPoly quad : quads) {
            if (quad.points == null || quad.points.size() != 4) continue;
            DetectedPoly match = null;
            double best = maxDistance;
            for (DetectedPoly kept : old) {
                double d = 0;
                for (int i = 0; i < 4; i++) {
                    d = Math.max(d, Geom.distance(kept.points.get(i), quad.points.get(i)));
                }
                if (d < best) {
                    best = d;
                    match = kept;
                }
            }
            final DetectedPoly result = quad.clone();
            if (match != null) {
                old.remove(match);
                for (int i = 0; i < 4; i++) {
                    final PointF from = match.points.get(i);
                    final PointF to = result.points.get(i);
                    to.set(Smoothing.exponential(from.x, to.x, SMOOTHING), Smoothing.exponential(from.y, to.y, SMOOTHING));
                }
            }
            smoothed.add(result);
        }
        final long now = System.currentTimeMillis();
        for (DetectedPoly kept : old) {
            if (now - kept.creationTime < MAX_AGE_MS) {
                smoothed.add(kept);
            }
        }
        mQuads = smoothed;
        return getSmoothedQuads();
    }

    public synchronized List<DetectedPoly> getSmoothedQuads() {
        return new ArrayList<DetectedPoly>(mQuads);
    }
}
