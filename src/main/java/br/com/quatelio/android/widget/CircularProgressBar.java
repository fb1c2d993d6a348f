/*
 * Draws a circular progress indicator: a full background circle plus an arc for the current
 * progress. The paint style chooses between a pie wedge (FILL) and a ring (STROKE), or both.
 * Setters store their value and call postInvalidate. `onDraw` rebuilds both paths from the padded
 * view bounds on every pass, so no geometry is kept between frames other than a cached dash
 * effect. In STROKE mode, `onDraw` can optionally split the ring into dashed segments and add
 * round caps at both ends of the arc.
 */
package br.com.quatelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CircularProgressBar extends View {

	/**
	 * Default stroke width in dp; constructors multiply it by the display density.
	 */
	private static final float STROKE_WIDTH_STD = 6;
	
	private float mProgress = 0;
	private float mMax = 1;
	private int mBackgroundBarColor = 0x17000000;
	private int mBarColor = 0xFF3365A6;
	private float mStartAngle = 0;
	private Direction mDirection = Direction.CW;
	private float mStrokeWidth = 0;
	private boolean mRoundedCap = false;
	private Style mPaintStyle = Style.FILL;
	private int mSegments = 0;
	/**
	 * Dash and gap lengths as fractions of one segment's share of the circumference.
	 */
	private float[] mSegmentDash = new float[]{0.12f, 0.88f};
	
	private Path mBackgroundPath = new Path();
	private Path mPath = new Path();
	private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mContentRect = new RectF();
	private RectF mCircleRect = new RectF();
	
	/**
	 * Dash lengths behind mDashedPathEffect, compared each draw so the effect is rebuilt only when
	 * the geometry changes.
	 */
	private float mLastDash[];
	private DashPathEffect mDashedPathEffect;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStrokeWidth = density(context) * STROKE_WIDTH_STD;
	}

	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStrokeWidth = density(context) * STROKE_WIDTH_STD;
	}

	public CircularProgressBar(Context context) {
		super(context);
		mStrokeWidth = density(context) * STROKE_WIDTH_STD;
	}

	private static float density(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}
	
    @Override
    protected int getSuggestedMinimumWidth() {
        // 32 dp expressed in pixels, used when the layout gives no size.
        return (int) (density(getContext()) * 32f);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
    	return (int) (density(getContext()) * 32f);
    }    
	
	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress){
		// Clamped to [0, mMax], e.g. 1.5 with max 1 is stored as 1.
		mProgress = Math.max(0, Math.min(progress, mMax));
		postInvalidate();
	}

	public float getMax() {
		return mMax;
	}

	public void setMax(float max){
		// onDraw divides by mMax, so zero or negative values are refused.
		if(max<=0)
			throw new IllegalArgumentException("Max must be greater than zero");
		mMax = max;
		postInvalidate();
	}

	public float getStartAngle() {
		return mStartAngle;
	}

	public void setStartAngle(float startAngle){
		mStartAngle = startAngle;
		postInvalidate();
	}
	
	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction direction){
		mDirection = direction;
		postInvalidate();
	}

	public int getBackgroundBarColor() {
		return mBackgroundBarColor;
	}

	public void setBackgroundBarColor(int backgroundColor){
		mBackgroundBarColor = backgroundColor;
		postInvalidate();
	}	
	
	public int getBarColor() {
		return mBarColor;
	}

	public void setBarColor(int barColor){
		mBarColor = barColor;
		postInvalidate();
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth){
		mStrokeWidth = strokeWidth;
		postInvalidate();
	}

	public boolean isRoundedCap() {
		return mRoundedCap;
	}

	public void setRoundedCap(boolean roundedCap){
		mRoundedCap = roundedCap;
		postInvalidate();
	}

	public Style getPaintStyle() {
		return mPaintStyle;
	}

	public void setPaintStyle(Style paintStyle){
		mPaintStyle = paintStyle;
		postInvalidate();
	}

	public int getSegments() {
		return mSegments;
	}

	public void setSegments(int segments){
		mSegments = segments;
		postInvalidate();
	}
	
	public float[] getSegmentDash() {
		return mSegmentDash;
	}

	public void setSegmentDash(float[] segmentDash){
		mSegmentDash = segmentDash;
		postInvalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		boolean isFill = mPaintStyle == Style.FILL || mPaintStyle == Style.FILL_AND_STROKE;
		boolean isStroke = mPaintStyle == Style.STROKE || mPaintStyle == Style.FILL_AND_STROKE;
		final float progress = mProgress/mMax;
		final float strokeWidth = isStroke ? mStrokeWidth : 0;
		
		mContentRect.left = getPaddingLeft();
		mContentRect.top = getPaddingTop();
		mContentRect.right = getWidth() - getPaddingRight();
		mContentRect.bottom = getHeight() - getPaddingBottom();
		float angle = progress * 360;

		// Subtracting the stroke width keeps the outer half of the stroke inside the content area.
		// For example, a 100x80 content rect with a 6 px stroke gives radius (80 - 6) / 2 = 37.
		float radius = Math.min(mContentRect.width()-strokeWidth, mContentRect.height()-strokeWidth)/2;
		final float centerX = (mContentRect.left+mContentRect.right)/2;
		final float centerY = (mContentRect.top+mContentRect.bottom)/2;
		mCircleRect.set(centerX-radius,centerY-radius,centerX+radius,centerY+radius);
		mPath.rewind();
		// Angles are in degrees from the positive x axis, and positive sweeps run clockwise on
		// screen; CCW simply negates the sweep.
		float sweep = mDirection == Direction.CCW ? -angle : angle;
		// A full circle is drawn as two half arcs, since a single 360 degree arcTo draws nothing
		if(Math.abs(sweep)==360){
			float halfSweep = sweep/2;
			mPath.arcTo(mCircleRect, mStartAngle, halfSweep);
			mPath.arcTo(mCircleRect, mStartAngle+halfSweep, halfSweep);
		}else
			mPath.arcTo(mCircleRect, mStartAngle, sweep);
		if(isFill){
			// Joining the arc to the center and closing turns it into a pie wedge for filled
			// styles.
			mPath.lineTo(centerX, centerY);
			mPath.close();
		}
		mBackgroundPath.rewind();
		mBackgroundPath.addCircle(centerX, centerY, radius, Direction.CW);
		
		mBackgroundPaint.setColor(mBackgroundBarColor);
		mBackgroundPaint.setStrokeWidth(strokeWidth);
		mBackgroundPaint.setStyle(mPaintStyle);
		mPaint.setColor(mBarColor);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStyle(mPaintStyle);
		
		// Dashes apply only to pure STROKE. The perimeter is split into mSegments equal periods,
		// so radius 37 with 10 segments and the default {0.12, 0.88} gives dash ≈ 2.79 and gap ≈
		// 20.46.
		if(mPaintStyle==Style.STROKE && mSegments>0){
			if(mSegmentDash==null)
				mSegmentDash = new float[]{0.5f, 0.5f};
			float perimiter = (float)(2*Math.PI*radius);
			float dash = perimiter/mSegments*mSegmentDash[0];
			float gap = perimiter/mSegments*mSegmentDash[1];
			if(mLastDash==null || mLastDash[0]!=dash || mLastDash[1]!=gap)
			{
				mLastDash = new float[]{dash,gap};
				mDashedPathEffect = new DashPathEffect(mLastDash, 0);
			}
			mBackgroundPaint.setPathEffect(mDashedPathEffect);
			mPaint.setPathEffect(mDashedPathEffect);
		}else{
			// Paints are reused across draws, so a dash effect from an earlier pass must be
			// removed explicitly.
			mBackgroundPaint.setPathEffect(null);
			mPaint.setPathEffect(null);
		}
		canvas.drawPath(mBackgroundPath, mBackgroundPaint);
		canvas.drawPath(mPath, mPaint);

		// Round ends are drawn as filled circles whose diameter equals the stroke width, centered
		// on the arc's start and end points. The FILL style set here is overwritten at the start
		// of the next draw.
		if(mRoundedCap  && isStroke){
			mPaint.setStyle(Style.FILL);
			// Converts degrees to radians for cos/sin. Because screen y grows downward, these
			// points line up with the clockwise arc angles.
			double rad = mStartAngle * Math.PI /180;
			float x = centerX + (float)(radius*Math.cos(rad));
			float y = centerY + (float)(radius*Math.sin(rad));
			mPath.rewind();
			mPath.addCircle(x, y, strokeWidth/2, Direction.CW);
			canvas.drawPath(mPath, mPaint);
			
			rad = (mStartAngle+sweep) * Math.PI /180;
			x = centerX + (float)(radius*Math.cos(rad));
			y = centerY + (float)(radius*Math.sin(rad));
			mPath.rewind();
			mPath.addCircle(x, y, strokeWidth/2, Direction.CW);
			canvas.drawPath(mPath, mPaint);
		}
	}

}
