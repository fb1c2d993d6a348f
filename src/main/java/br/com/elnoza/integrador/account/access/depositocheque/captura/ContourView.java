/*
 * Overlay view that draws detected quadrilaterals over a camera image. setQuads stores the latest
 * polygons and image size; each onDraw passes them through QuadSmoother, picks one with
 * QuadSelector, scales corners from image to view coordinates and fills and strokes each, easing
 * its color toward green for the selected quad and red for the others, with opacity set by
 * strength and age. A PictureCountdown, when set and running, is drawn as a filling pie at the
 * centre of the selected quad. onDraw invalidates itself, so drawing repeats every frame until
 * black mode is on or no image size has been set.
 */
package br.com.elnoza.integrador.account.access.depositocheque.captura;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import br.com.elnoza.integrador.account.access.depositocheque.util.QuadSelector;
import br.com.quatelio.cv.imgproc.poly.DetectedPoly;
import br.com.quatelio.cv.imgproc.poly.QuadSmoother;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContourView extends View
{
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Refilled by copying on each setQuads, so the caller may change its own list afterwards.
     */
    private List<DetectedPoly> mPolys = new ArrayList<DetectedPoly>();
    private int mFrameCount = 0;
    /**
     * Weak, so the view does not keep the countdown alive; getCountdown then returns null.
     */
    private WeakReference<PictureCountdown> mCountdown;
    private QuadSmoother mQuadSmoother = new QuadSmoother();

    // Reusable objects during render loop to reduce number of allocations
    private PointF mCountdownPosition = new PointF();
    private RectF mRect = new RectF();
    private Path mPath = new Path();

    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCountdownStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCountdownFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mShowBlackView = false;

    public ContourView(Context context)
    {
        super(context);
        init();
    }

    public ContourView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ContourView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        float d = getResources().getDisplayMetrics().density;
        mStrokePaint.setStrokeWidth(3 * d);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(16 * d);
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setStyle(Paint.Style.FILL);

        mCirclePaint.setColor(Color.GREEN);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mCountdownStrokePaint.setStyle(Paint.Style.STROKE);
        mCountdownStrokePaint.setStrokeWidth(3*d);
        mCountdownStrokePaint.setColor(Color.WHITE);
        mCountdownStrokePaint.setAlpha(224);

        mCountdownFillPaint.setStyle(Paint.Style.FILL);
        mCountdownFillPaint.setColor(Color.WHITE);
        mCountdownFillPaint.setAlpha(224);
    }

    public void setQuads(int imageWidth, int imageHeight, List<DetectedPoly> polys)
    {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mPolys.clear();
        mPolys.addAll(polys);
        ++mFrameCount;
    }

    public void setShowBlackView(boolean active)
    {
        mShowBlackView = active;
    }

    public void setCountdown(PictureCountdown countdown)
    {
        mCountdown = new WeakReference<PictureCountdown>(countdown);
    }

    public PictureCountdown getCountdown()
    {
        return (mCountdown != null) ? mCountdown.get() : null;
    }

    /**
     * diffs and position are one-element out arrays filled by QuadSelector, as onDraw reads
     * selectedQuadPos[0] after the same call; this works on the smoother's latest output.
     */
    public DetectedPoly getBestSmoothedQuad(float[] diffs, int[] position)
    {
        List<DetectedPoly> smoothed = mQuadSmoother.getSmoothedQuads();
        return QuadSelector.selectQuad(smoothed, diffs, position);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mShowBlackView)
        {
            // Alpha 0xbf is 191 of 255, about 75% opaque black over the whole view.
            mFillPaint.setColor(0xbf000000);
            canvas.drawRect(0,0,getWidth(),getHeight(),mFillPaint);
        }
        else if (mImageWidth > 0 || mImageHeight > 0)
        {
            List<DetectedPoly> polys = mQuadSmoother.smoothen(mImageWidth, mImageHeight, mPolys);
            // Factors map image pixels to view pixels; e.g. a 1280-wide image on a 640-wide view
            // gives 0.5.
            final float widthFactor = (float)getWidth() / (float)mImageWidth;
            final float heightFactor = (float)getHeight() / (float)mImageHeight;

            PointF bestPoint = null;

            float[] diffs = new float[1];
            int[] selectedQuadPos = new int[1];

            QuadSelector.selectQuad(polys, diffs, selectedQuadPos);

            for (int i = 0; i < polys.size(); ++i)
            {
                DetectedPoly poly = polys.get(i);
                // Each polygon must have at least four points; only the first four are read below.
                PointF[] corners = poly.points.toArray(new PointF[4]);

                if (i == selectedQuadPos[0])
                {
                    // Centre is the mean of the four corners in image coordinates; drawCountdown
                    // scales it.
                    float x = (corners[0].x + corners[1].x + corners[2].x + corners[3].x) / 4.0f;
                    float y = (corners[0].y + corners[1].y + corners[2].y + corners[3].y) / 4.0f;
                    bestPoint = new PointF(x, y);
                }

                final int channel = (i == selectedQuadPos[0]) ? Color.GREEN : Color.RED;
                int currentChannel = poly.channel;
                // Zero alpha means no color yet, so the polygon starts at its target; otherwise
                // the stored color moves 10% toward it and is written back on the poly so the next
                // frame continues the blend.
                if (((currentChannel >> 24) & 0xff) == 0) currentChannel = channel;
                int smoothedChannel = smoothenColor(currentChannel, channel, 0.1f);

                poly.channel = smoothedChannel;

                mStrokePaint.setColor(smoothedChannel);
                mFillPaint.setColor(smoothedChannel);

                // Opacity multiplies the strength and age factors; e.g. strength 0.2 (0.6) at 100
                // ms old (0.5) gives 0.3, so stroke alpha 76 and fill alpha 14.
                float alpha1 = strengthToAlpha(poly.strength);
                float alpha2 = creationTimeToAlpha(poly.creationTime);
                float alpha = alpha1 * alpha2;
                mStrokePaint.setAlpha((int)(255 * alpha));
                mFillPaint.setAlpha((int)(47 * alpha));

                // rewind reuses the path's storage each frame instead of allocating.
                mPath.rewind();
                mPath.moveTo(corners[0].x * widthFactor, corners[0].y * heightFactor);
                for (int j = 1; j < corners.length; ++j)
                {
                    mPath.lineTo(corners[j].x * widthFactor, corners[j].y * heightFactor);
                }
                mPath.close();

                canvas.drawPath(mPath, mFillPaint);
                canvas.drawPath(mPath, mStrokePaint);
            }

            drawCountdown(canvas, bestPoint, widthFactor, heightFactor);
            drawDebugInfo(canvas, polys.size());

            // Requests the next frame at once so fades and countdown keep animating.
            invalidate();
        }
    }

    private void drawCountdown(Canvas canvas, PointF point, float widthFactor, float heightFactor)
    {
        float d = getResources().getDisplayMetrics().density;
        PictureCountdown countdown = getCountdown();
        if (countdown != null)
        {
            // check runs first so a finished countdown fires and resets before progress is read,
            // which then returns -1 and nothing is drawn.
            countdown.check();
            float progress = countdown.getProgress();
            if (progress > 0 && progress <= 1 && point != null)
            {
                mCountdownPosition.x = point.x * widthFactor;
                mCountdownPosition.y = point.y * heightFactor;
                float cx = mCountdownPosition.x;
                float cy = mCountdownPosition.y;

                // A 20 dp ring outline with a 16 dp pie inside.
                final float outerRadius = 20.0f * d;
                final float progressRadius = 16.0f * d;

                canvas.drawCircle(cx, cy, outerRadius, mCountdownStrokePaint);
                mRect.set(
                        cx - progressRadius, cy - progressRadius,
                        cx + progressRadius, cy + progressRadius);

                mPath.rewind();
                mPath.moveTo(cx, cy + progressRadius);
                // Sweep starts at -90 degrees, the top, and grows clockwise; progress 0.25 gives a
                // 90 degree wedge.
                mPath.addArc(mRect, -90.0f, 360.0f * progress);
                mPath.lineTo(cx,cy);
                mPath.close();
                canvas.drawPath(mPath, mCountdownFillPaint);
            }
        }
    }

    private void drawDebugInfo(Canvas canvas, int quadsCount)
    {
    }

    private static int smoothenColor(int oldColor, int newColor, float acceleration)
    {
        // Per-channel linear blend where acceleration is the weight of newColor; e.g. red
        // 0xFFFF0000 toward green with 0.1 gives R = 0.9 x 255 = 229, G = 0.1 x 255 = 25, A stays
        // 255.
        int oldA = (oldColor >> 24) & 0xff;
        int oldR = (oldColor >> 16) & 0xff;
        int oldG = (oldColor >>  8) & 0xff;
        int oldB = (oldColor >>  0) & 0xff;

        int newA = (newColor >> 24) & 0xff;
        int newR = (newColor >> 16) & 0xff;
        int newG = (newColor >>  8) & 0xff;
        int newB = (newColor >>  0) & 0xff;

        int blendedA = (int)(newA * acceleration + (1.0f - acceleration) * oldA);
        int blendedR = (int)(newR * acceleration + (1.0f - acceleration) * oldR);
        int blendedG = (int)(newG * acceleration + (1.0f - acceleration) * oldG);
        int blendedB = (int)(newB * acceleration + (1.0f - acceleration) * oldB);

        blendedA = Math.max(Math.min(blendedA, 255), 0);
        blendedR = Math.max(Math.min(blendedR, 255), 0);
        blendedG = Math.max(Math.min(blendedG, 255), 0);
        blendedB = Math.max(Math.min(blendedB, 255), 0);

        int result = 0;
        result |= (blendedA << 24) & 0xff000000;
        result |= (blendedR << 16) & 0x00ff0000;
        result |= (blendedG <<  8) & 0x0000ff00;
        result |= blendedB & 0x000000ff;
        return result;
    }

    private static float creationTimeToAlpha(long creationTime)
    {
        long diff = System.currentTimeMillis() - creationTime;
        // Ramps from 0 to 1 over the first 200 ms after creation; e.g. 50 ms gives 0.25.
        return (diff > 200) ? 1.0f : (float)(diff) / 200.0f;
    }

    private static float strengthToAlpha(double strength)
    {
        // Full opacity above one third; below it, strength times 3.
        return (strength > 0.33333f) ? 1.0f : (float)(3.0 * strength);
    }
}
