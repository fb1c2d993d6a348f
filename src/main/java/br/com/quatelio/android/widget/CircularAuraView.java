/*
 * Draws an animated "aura" of concentric circles that repeatedly grow outward from the view's
 * center, each filled and outlined with a fading alpha. `start()` and `stop()` only set a small
 * Running/Stopping/Stopped state and timestamps, while `onDraw` does the timing work. `onDraw`
 * keeps the animation going by invalidating itself on every frame until the state becomes Stopped.
 * A new circle is born every `mInterval` ms and lives `mDuration` ms, so several can be on screen
 * at once; `drawAura` renders one of them at a given age.
 */
package br.com.quatelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CircularAuraView extends View {

	public enum Overflow
	{
		Fit,
		Fill
	};
	
	private enum State
	{
		Running,
		Stopping,
		Stopped
	};
	
	/**
	 * Fraction of the smaller view side used as the radius at birth; with the default 0, circles
	 * start from the center point.
	 */
	private float mCenterRadius = 0.0f;
	private int mColor = 0xFF00519B;
	private float mStrokeWidth;
	private long mDuration  = 4000;
	private long mInterval = 2000;
	/**
	 * Fill alpha at age 0; mAlphaMax is the fill alpha at full age, so the defaults fade the fill
	 * from 96 to 0 as the circle grows.
	 */
	private int mAlphaMin = 96;
	private int mAlphaMax = 0;
	private int mStrokeAlphaMin = 192;
	private int mStrokeAlphaMax = 0;
	private Overflow mOverflow = Overflow.Fill;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 means "not yet set": onDraw captures the current time on the next frame, so the cycle
	 * starts at the first draw rather than at start().
	 */
	private long mStartTime = -1;
	public long mStopTime = -1;
	private State mState = State.Running;
	/**
	 * Length in ms of the fade applied by drawAura once a non-interrupting stop begins.
	 */
	private long mStopDuration = 600;
	
	public CircularAuraView(Context context) {
		super(context);
		init();
	}

	public CircularAuraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularAuraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mStrokeWidth = metrics.density*2;
		start();
	}
	
	
	public float getCenterRadius() {
		return mCenterRadius;
	}

	public void setCenterRadius(float centerRadius){
		mCenterRadius = centerRadius;
		postInvalidate();
	}
	
	public int getColor() {
		return mColor;
	}

	public void setColor(int color){
		mColor = color;
		postInvalidate();
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth){
		mStrokeWidth = strokeWidth;
		postInvalidate();
	}
	
	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration){
		mDuration = duration;
		postInvalidate();
	}

	public long getInterval() {
		return mInterval;
	}

	public void setInterval(long interval){
		mInterval = interval;
		postInvalidate();
	}

	public int getAlphaMin() {
		return mAlphaMin;
	}

	public void setAlphaMin(int alphaMin){
		mAlphaMin = alphaMin;
		postInvalidate();
	}

	public int getAlphaMax() {
		return mAlphaMax;
	}

	public void setAlphaMax(int alphaMax){
		mAlphaMax = alphaMax;
		postInvalidate();
	}

	public int getStrokeAlphaMin() {
		return mStrokeAlphaMin;
	}

	public void setStrokeAlphaMin(int alphaMin){
		mStrokeAlphaMin = alphaMin;
		postInvalidate();
	}

	public int getStrokeAlphaMax() {
		return mStrokeAlphaMax;
	}

	public void setStrokeAlphaMax(int alphaMax){
		mStrokeAlphaMax = alphaMax;
		postInvalidate();
	}
	
	public Overflow getOverflow() {
		return mOverflow;
	}

	public void setOverflow(Overflow overflow){
		mOverflow = overflow;
		postInvalidate();
	}
	
	/**
	 * Resetting both timestamps restarts the cycle from its first circle on the next frame; this
	 * is also the only way to leave the Stopped state.
	 */
	public void start(){
		mState = State.Running;
		mStartTime = -1;
		mStopTime = -1;
		postInvalidate();
	}
	
	/**
	 * True ends drawing on the next frame. False lets circles born before the stop moment fade
	 * out, and suppresses new ones.
	 */
	public void stop(boolean interruptAnimation){
		if(interruptAnimation)
			mState = State.Stopped;
		else
			mState = State.Stopping;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Returning without invalidate() ends the self-driven redraw loop.
		if(mState.equals(State.Stopped))
			return;
		
		float cx = getWidth()/2f;
		float cy = getHeight()/2f;
		mPaint.setColor(mColor);
		final float minRadius = Math.min(getWidth(), getHeight()) * mCenterRadius;
		float maxRadius;
		switch (mOverflow) {
		case Fit:
			// Fit keeps the largest circle inside the view; the default, Fill, grows it to half
			// the larger side, so it is clipped on the shorter axis.
			maxRadius = Math.min(getWidth(), getHeight()) / 2;
			break;
		default:
			maxRadius = Math.max(getWidth(), getHeight()) / 2;
			break;
		}
		
		long now = System.currentTimeMillis();
		if(mStartTime<0)
			mStartTime = System.currentTimeMillis();
		if(mStopTime<0 && mState == State.Stopping)
			mStopTime = System.currentTimeMillis();
		
		long time = now;
		long dt = time-mStartTime;
		// Age of the newest circle as a fraction of its lifetime. With duration 4000, interval
		// 2000 and dt 5000, this is 1000/4000 = 0.25. The next older circle is at 0.75 and the one
		// after at 1.25, which ends the loop, so 2 circles are drawn.
		float startT = (dt%mInterval)/(float)mDuration;
		float t = startT;
		float delta = mInterval/(float)mDuration;
		int count = 0;
		// Walk back through the auras created every interval, from newest to oldest
		while(t<=1){
			// Birth time of the circle being considered; circles that would have been born before
			// mStartTime never existed, so the walk stops there.
			long t0 =  roundDown(time-mStartTime,mInterval)+mStartTime;
			if(t0<mStartTime)
				break;
			boolean run = mState.equals(State.Running);
			boolean stop = mState.equals(State.Stopping) && t0 < mStopTime;
			if(run || stop){
				drawAura(canvas, t, cx, cy, minRadius, maxRadius);
				count++;
			}
			t+=delta;
			time-=mInterval;
		}
		
		int alpha = 255;
		if(mState.equals(State.Stopping))
		{
			long duration = Math.min(mDuration, mInterval);
			alpha = 255 - (int)(255*((now-mStopTime)/(float)duration));
			alpha = Math.max(0, Math.min(255, alpha));
		}
		
		mPaint.setStyle(Style.FILL);
		mPaint.setAlpha(alpha);
		// The view only becomes Stopped once a stopping frame draws no circle and the fade based
		// on min(duration, interval) has reached zero.
		if(count==0 && alpha == 0){
			mState = State.Stopped;
		}
		
		invalidate();
	}

	private void drawAura(Canvas canvas, float t, float cx, float cy, final float minRadius, float maxRadius) {
		float alphaF = 1;
		// Fade factor runs linearly from 1 to 0 over mStopDuration ms after the stop moment and is
		// then clamped to [0, 1].
		if(mState.equals(State.Stopping)){
			long time = System.currentTimeMillis();
			alphaF = (time-mStopTime)/(float)mStopDuration;
			alphaF = 1-Math.max(0,Math.min(1, alphaF));
		}
		float radius = minRadius+ (maxRadius-minRadius)*t;
		// Linear interpolation by age, e.g. t 0.5 with the defaults gives 96 + (0 - 96) * 0.5 =
		// 48.
		float alpha = mAlphaMin+ (mAlphaMax-mAlphaMin)*t;
		alpha *= alphaF;
		mPaint.setStyle(Style.FILL);
		mPaint.setAlpha((int)alpha);
		canvas.drawCircle(cx, cy, radius, mPaint);
		
		alpha = mStrokeAlphaMin+ (mStrokeAlphaMax-mStrokeAlphaMin)*t;
		alpha *= alphaF;
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setStyle(Style.STROKE);
		mPaint.setAlpha((int)alpha);
		// Offsetting by half the stroke width puts the whole ring just outside the filled disc
		// instead of straddling its edge.
		canvas.drawCircle(cx, cy, radius + mStrokeWidth/2, mPaint);
	}	
	
	/**
	 * Floors n to a multiple of m, negatives included; for example, n -1 and m 2000 give (-2000 /
	 * 2000) * 2000 = -2000.
	 */
	private static long roundDown(long n, long m){
        return n >= 0 ? (n / m) * m : ((n - m + 1) / m) * m;
    }
    /**
     * Ceils n to a multiple of m, e.g. 2001 and 2000 give 4000.
     */
    private static long roundUp(long n, long m){
    	return n >= 0 ? ((n + m - 1) / m) * m : (n / m) * m;
	}
}
