/*
 * Turns per-side candidate lines into a quadrilateral that is smoothed from frame to frame. find
 * keeps only lines whose angle suits each side and picks the outermost candidate on each side. It
 * then blends that candidate with the line kept from earlier calls, or fades the kept line when no
 * candidate is found. Finally it intersects neighbouring sides into four corners and estimates an
 * aspect ratio from them. Results build up in one HoughRect kept across calls, together with the
 * time of the last call, so calls must come in frame order; find hands out a clone and clear
 * resets everything.
 */
package br.com.quatelio.cv.thread.rect;

import android.graphics.PointF;
import android.graphics.Rect;

import br.com.quatelio.cv.gl.filter.features.HoughLine;
import br.com.quatelio.cv.math.CohenSutherland;
import br.com.quatelio.cv.math.Geom;
import br.com.quatelio.cv.math.LinearFunction;
import br.com.quatelio.cv.math.Smoothing;

import java.util.List;

class HoughRectFinder {

    private static final double HALF_PI = 1.5707963267948966;
    
    /**
     * Angular windows in radians around each side's expected angle; left and right pass the inward
     * and outward values in swapped order, which gives them mirrored, unequal windows.
     */
    private static final double TOLERANCE_VERTICAL_INWARD = 0.1413716750291461, TOLERANCE_VERTICAL_OUTWARD = 0.04712388875054588;
    
    private static final double TOLERANCE_HORIZONTAL = 0.04712388875054588;
    
    /**
     * A line that stays missing for about this long in total loses all of its 0xff strength and is
     * dropped.
     */
    private static final long FADE_TIME = 1000; // milissegundos
    
    /**
     * The smoothed best lines survive between calls; the candidate lists and corners are rebuilt
     * on each find.
     */
    private HoughRect mData = new HoughRect();
    
    private long mLastTimestamp;
    
    /**
     * Scratch endpoints that smooth overwrites on every call.
     */
    private PointF mTmp1 = new PointF(), mTmp2 = new PointF(), mTmp3 = new PointF(), mTmp4 = new PointF();
    
    public HoughRectFinder() {}
    
    public void clear() {
        mLastTimestamp = 0;
        mData.mBestBottomLine = null;
        mData.mBestLeftLine = null;
        mData.mBestRightLine = null;
        mData.mBestTopLine = null;
        mData.mBottomLines.clear();
        mData.mLeftLines.clear();
        mData.mRightLines.clear();
        mData.mTopLines.clear();
        mData.mIsQuadValid = false;
        mData.mP1.set(Float.NaN, Float.NaN);
        mData.mP2.set(Float.NaN, Float.NaN);
        mData.mP3.set(Float.NaN, Float.NaN);
        mData.mP4.set(Float.NaN, Float.NaN);
    }
    
    public HoughRect find(int w, int h, Rect targetRect, List<HoughLine> left, List<HoughLine> top, List<HoughLine> right, List<HoughLine> bottom) {
        
        mData.mImageWidth = w;
        mData.mImageHeight = h;
        mData.mTargetRect = targetRect;
        
        mData.mLeftLines.clear();
        mData.mTopLines.clear();
        mData.mRightLines.clear();
        mData.mBottomLines.clear();
                
        float smoothFactor = 0.4f;
        
        // Only lines that pass the angle test are kept, so a side whose candidates all fail gets
        // an empty list and a null choice.
        trim(left, mData.mLeftLines, HALF_PI, TOLERANCE_VERTICAL_OUTWARD, TOLERANCE_VERTICAL_INWARD);
        trim(top, mData.mTopLines, 0, TOLERANCE_HORIZONTAL, TOLERANCE_HORIZONTAL);
        trim(right, mData.mRightLines, HALF_PI, TOLERANCE_VERTICAL_INWARD, TOLERANCE_VERTICAL_OUTWARD);
        trim(bottom, mData.mBottomLines, 0, TOLERANCE_HORIZONTAL, TOLERANCE_HORIZONTAL);
        
        HoughLine nextLeft = bestLeftLine(mData.mLeftLines, w, h);
        HoughLine nextTop = bestTopLine(mData.mTopLines, w, h);
        HoughLine nextRight = bestRightLine(mData.mRightLines, w, h);
        HoughLine nextBottom = bestBottomLine(mData.mBottomLines, w, h);
        
        // A null choice does not drop the previous line at once; smooth fades it instead.
        mData.mBestLeftLine = smooth(mData.mBestLeftLine, nextLeft, smoothFactor);
        mData.mBestTopLine = smooth(mData.mBestTopLine, nextTop, smoothFactor);
        mData.mBestRightLine = smooth(mData.mBestRightLine, nextRight, smoothFactor);
        mData.mBestBottomLine = smooth(mData.mBestBottomLine, nextBottom, smoothFactor);
        
        // Corners start as NaN, so a side without a line leaves both of its corners NaN.
        mData.mP1.x = mData.mP1.y = mData.mP2.x = mData.mP2.y
                = mData.mP3.x = mData.mP3.y = mData.mP4.x = mData.mP4.y = Float.NaN;
        
        HoughLine l = mData.mBestLeftLine, t = mData.mBestTopLine,
                r = mData.mBestRightLine, b = mData.mBestBottomLine;
        
        // Corners run left-top, top-right, right-bottom, bottom-left.
        if (l != null && t != null)
            LinearFunction.intersection(l, t, mData.mP1);
        if (t != null && r != null)
            LinearFunction.intersection(t, r, mData.mP2);
        if (r != null && b != null)
            LinearFunction.intersection(r, b, mData.mP3);
        if (b != null && l != null)
            LinearFunction.intersection(b, l, mData.mP4);
        
        // The quad is valid only when no corner x is NaN; otherwise the aspect ratio is reported
        // as -1.
        if (!Float.isNaN(mData.mP1.x) && !Float.isNaN(mData.mP2.x) && !Float.isNaN(mData.mP3.x) && !Float.isNaN(mData.mP4.x)) {
            mData.mIsQuadValid = true;
            mData.mMeasuredAspectRatio = PoseEstimation.aspectRatio(mData.mP1, mData.mP2, mData.mP3, mData.mP4, w, h);
        }
        else {
            mData.mIsQuadValid = false;
            mData.mMeasuredAspectRatio = -1.0;
        }
        
        // This is stored after smoothing, so the next call's decay measures the time between the
        // two calls.
        long now = System.currentTimeMillis();
        mLastTimestamp = now;

        return mData.clone();
        
    }
    
    /**
     * Samples each candidate's x at 10% and 90% of the frame height and keeps the smallest sum,
     * which is the leftmost line; on a tie the earlier candidate stays.
     */
    private HoughLine bestLeftLine(List<HoughLine> lines, int w, int h) {
        if (lines.size() == 0)
            return null;
        
        float t = 0.1f;
        
        float y1, y2;
        
        float minX1 = Float.POSITIVE_INFINITY, minX2 = Float.POSITIVE_INFINITY;
        HoughLine line = null;
        
        y1 = (int) (h * t);
        y2 = (int) (h * (1 - t));
        
        float x1b, x2b;
        
        for (HoughLine candidate : lines) {
            x1b = LinearFunction.getX(candidate, y1);
            x2b = LinearFunction.getX(candidate, y2);
            if (x1b + x2b < minX1 + minX2) {
                minX1 = x1b;
                minX2 = x2b;
                line = candidate;
            }
        }
        
        return line;
    }
    
    /**
     * Like the left picker, but samples y at 10% and 90% of the width and keeps the smallest sum,
     * which is the highest line.
     */
    private HoughLine bestTopLine(List<HoughLine> lines, int w, int h) {
        if (lines.size() == 0)
            return null;
        
        float t = 0.1f;
        
        float x1, x2;
        
        float minY1 = Float.POSITIVE_INFINITY, minY2 = Float.POSITIVE_INFINITY;
        HoughLine line = null;
        
        x1 = (int) (w * t);
        x2 = (int) (w * (1 - t));
        
        float y1b, y2b;
        
        for (HoughLine candidate : lines) {
            y1b = LinearFunction.getY(candidate, x1);
            y2b = LinearFunction.getY(candidate, x2);
            if (y1b + y2b < minY1 + minY2) {
                minY1 = y1b;
                minY2 = y2b;
                line = candidate;
            }
        }
        
        return line;
    }
    
    /**
     * Keeps the largest x sum, which is the rightmost line.
     */
    private HoughLine bestRightLine(List<HoughLine> lines, int w, int h) {
        if (lines.size() == 0)
            return null;
        
        float t = 0.1f;
        
        float y1, y2;
        
        float minX1 = Float.NEGATIVE_INFINITY, minX2 = Float.NEGATIVE_INFINITY;
        HoughLine line = null;
        
        y1 = (int) (h * t);
        y2 = (int) (h * (1 - t));
        
        float x1b, x2b;
        
        for (HoughLine candidate : lines) {
            x1b = LinearFunction.getX(candidate, y1);
            x2b = LinearFunction.getX(candidate, y2);
            if (x1b + x2b > minX1 + minX2) {
                minX1 = x1b;
                minX2 = x2b;
                line = candidate;
            }
        }
        
        return line;
    }
    
    /**
     * Keeps the largest y sum, which is the lowest line.
     */
    private HoughLine bestBottomLine(List<HoughLine> lines, int w, int h) {
        if (lines.size() == 0)
            return null;
        
        float t = 0.1f;
        
        float x1, x2;
        
        float minY1 = Float.NEGATIVE_INFINITY, minY2 = Float.NEGATIVE_INFINITY;
        HoughLine line = null;
        
        x1 = (int) (w * t);
        x2 = (int) (w * (1 - t));
        
        float y1b, y2b;
        
        for (HoughLine candidate : lines) {
            y1b = LinearFunction.getY(candidate, x1);
            y2b = LinearFunction.getY(candidate, x2);
            if (y1b + y2b > minY1 + minY2) {
                minY1 = y1b;
                minY2 = y2b;
                line = candidate;
            }
        }
        
        return line;
    }
    
    /**
     * Appends to output without clearing it; find clears the lists first.
     */
    private static void trim(List<HoughLine> input, List<HoughLine> output, double norm, double toleranceLower, double toleranceUpper) {
        for (HoughLine line : input)
            if (isWithinAngle(line, norm, toleranceLower, toleranceUpper))
                output.add(line);
    }
    
    private static boolean isWithinAngle(HoughLine line, double norm, double toleranceLower, double toleranceUpper) {
        if (line == null)
            return false;
        
        // Takes the angle of the vector (a, -b) and folds it into [-pi/2, pi/2], so a line and its
        // reverse give the same angle.
        double theta = Math.atan2(line.a, -line.b);
        double t0 = norm - toleranceLower, t1 = norm + toleranceUpper;

        theta = norm(theta);
        t0 = norm(t0);
        t1 = norm(t1);

        // Vertical windows straddle pi/2 and fold apart. For left, t0 = pi/2 - 0.0471 = 1.5236 and
        // t1 = pi/2 + 0.1414 folds to -1.4294, so theta must lie in (1.5236, pi/2] or [-pi/2,
        // -1.4294). Horizontal sides use norm 0, a plain window of (-0.0471, 0.0471).
        if (t0 > t1)
            return theta > t0 && theta <= HALF_PI || theta < t1 && theta >= -HALF_PI;
        else
            return theta > t0 && theta < t1;
    }

    /**
     * Shifts by pi only once, so input must lie within [-3pi/2, 3pi/2]; atan2 results and these
     * window limits do.
     */
    private static double norm(double theta) {
        if (theta < -HALF_PI)
            theta += Math.PI;
        else if (theta > HALF_PI)
            theta -= Math.PI;
        return theta;
    }
    
    /**
     * Returns the line to keep for a side: a copy of the first sighting, a blend of old and new,
     * the old line faded while nothing is seen, or null once it has faded out. oldLine is changed
     * in place.
     */
    private HoughLine smooth(HoughLine oldLine, HoughLine newLine, float t) {

        if (newLine != null) {
            if (oldLine == null)
                oldLine = new HoughLine(newLine);
            // A fresh sighting restores full strength, so fading restarts from 0xff.
            oldLine.strength = 0xff;
        }
        else if (oldLine != null) {
            long delta;
            
            if (mLastTimestamp < 0)
                delta = 0;
            else
                delta = System.currentTimeMillis() - mLastTimestamp;
            
            // At 100 ms per frame the decay is 25, so the line reaches 5 after ten missed frames
            // and is dropped on the eleventh; gaps under 4 ms truncate to no decay.
            int decay = (int) (0xff * (float) delta / FADE_TIME);
            oldLine.strength -= decay;
            if (oldLine.strength <= 0)
                oldLine = null;
        }
        
        if (oldLine != null && newLine != null) {
            int index;
            
            boolean clipped = true;
            
            PointF p1 = mTmp1, p2 = mTmp2, q1 = mTmp3, q2 = mTmp4;
            
            // Recorta as linhas para ambas estarem dentro dos limites da imagem
            clipped &= CohenSutherland.clip(oldLine, 0, 0, mData.mImageWidth, mData.mImageHeight, p1, p2);
            // Both lines are clipped to the image so their endpoints are comparable.
            clipped &= CohenSutherland.clip(newLine, 0, 0, mData.mImageWidth, mData.mImageHeight, q1, q2);
            
            // If either line misses the image, the new line is taken without blending.
            if (!clipped) {
                // DEU PAU! Uma das linhas nem sequer passa pela imagem
                oldLine.set(newLine);
            }
            else {
                // Combinações das extremidades de ambas as linhas para verificar
                // qual é a combinação mais próxima, para evitar bugs de extremidades
                // invertidas
                double d11 = Geom.distance(p1, q1);
                double d12 = Geom.distance(p1, q2);
                double d21 = Geom.distance(p2, q1);
                double d22 = Geom.distance(p2, q2);
    
                // Index 0 (p1-q1) or 3 (p2-q2) means the endpoints already match; 1 or 2 means the
                // new endpoints come in reverse order, so they are paired crosswise.
                index = minIndex(d11, d12, d21, d22);
                
                float newp1x, newp1y, newp2x, newp2y;

                if (index == 0 || index == 3) {
                    newp1x = Smoothing.exponential(p1.x, q1.x, t);
                    newp1y = Smoothing.exponential(p1.y, q1.y, t);
                    newp2x = Smoothing.exponential(p2.x, q2.x, t);
                    newp2y = Smoothing.exponential(p2.y, q2.y, t);
                }
                else {
                    newp1x = Smoothing.exponential(p1.x, q2.x, t);
                    newp1y = Smoothing.exponential(p1.y, q2.y, t);
                    newp2x = Smoothing.exponential(p2.x, q1.x, t);
                    newp2y = Smoothing.exponential(p2.y, q1.y, t);
                }
                
                // The line is rebuilt through the two blended endpoints, with t = 0.4 from find.
                LinearFunction.fromPoints(oldLine, newp1x, newp1y, newp2x, newp2y);
                
            }
        }
        
        return oldLine;
        
    }
    
    /**
     * Returns the position of the first smallest value and needs at least one argument.
     */
    private static int minIndex(double...v) {
        double min = v[0];
        int index = 0;
        for (int i = 1; i < v.length; ++i)
            if (v[i] < min) {
                min = v[i];
                index = i;
            }
        return index;
    }
    
}
