/*
 * Implements an HSV colour picker view: a square where x is saturation and y is value, with a
 * vertical hue bar to its right. The current colour lives in mHSVcolor. Setters and touch handling
 * write to it, raise dirty flags and request a redraw. onSizeChanged lays out both rectangles and
 * allocates bitmap caches; onDraw repaints a cache only when the flags require it, then draws
 * borders and cursors and clears the flags. TouchListener picks the region that owns a gesture on
 * ACTION_DOWN, maps later pointer positions back to HSV and notifies the Listener, and SavedState
 * carries the colour across instance-state restores.
 */
package br.com.quatelio.android.colorpicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

public class ColorPickerView extends View {

	private static final String LOG_TAG = ColorPickerView.class.getSimpleName();

	/**
	 * Gradient stops run from the top of the hue bar to its bottom. Red sits at both ends, so the
	 * top is hue 360 and the bottom hue 0, matching hueToY; at position 1/6 the colour is magenta,
	 * hue 300.
	 */
	private static final int[] HUE_COLORS = {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};
    private static final float[] HUE_POSITIONS = {   0f,  0.16666667f,    0.33333334f,    0.5f,    0.66666667f,    0.83333334f,  1f};
	
	private final Paint mPaint = new Paint(); 
	private final Paint mHueCursorPaint = new Paint();
	private final Paint mHueArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	private final Paint mSatValCursorPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG); 
	private final Paint mSatValCursorPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG); 
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	
	private Shader mHueGradient;
	private Shader mSatGradient;
	private Shader mValGradient;
	private Shader mSatValGradient;

	private Bitmap mBitmapCacheSatVal;
	private Bitmap mBitmapCacheHue;
	private Canvas mCanvasCacheSatVal;
	private Canvas mCanvasCacheHue;

	/**
	 * Hue in degrees from 0 to 360, with saturation and value from 0 to 1, which is the range the
	 * coordinate mappings produce. The default is fully saturated, full-value red.
	 */
	private final float[] mHSVcolor = {0f, 1f, 1f};
	/**
	 * Only the hue slot is ever overwritten; saturation and value stay 1, so converting this array
	 * gives the pure hue used at the right edge of the saturation gradient.
	 */
	private final float[] mHSVcolorMaxSat = {0f, 1f, 1f};
	/**
	 * Dirty flags: setters and onSizeChanged raise them, and the end of onDraw clears all three.
	 */
	private boolean mSizeChanged = false;
	private boolean mColorChanged = false;
	private boolean mHueChanged = false;

	private Listener mListener;
	/**
	 * The region that owns the current gesture, or null between gestures; onDraw also uses it to
	 * enlarge the saturation/value cursor.
	 */
	private PointerLocation mTouchLocation = null;
	
	private float mDensity;

	private float mSpacing;
	private float mHueBarWidth;
	private float mInnerMargin;
	
	private final RectF mPaddedContentRect = new RectF();
	private final Rect mBitmapRect = new Rect();
	private final RectF mBorderRect = new RectF();
	private final RectF mSatValRect = new RectF();
	private final RectF mHueBarRect = new RectF();
	private final RectF mHitRect = new RectF();
    private final Path mHueArrowPath = new Path();

	public ColorPickerView(Context context) {
		super(context);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
	        setLayerType(LAYER_TYPE_SOFTWARE, null);
	    }
		
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		mDensity = metrics.density;
		// Sizes are given in dp and scaled to pixels; at density 2 the hue bar is 80 px wide, the
		// spacing 40 px and the inner margin 20 px.
		mHueBarWidth = 40 * mDensity;
		mSpacing = 20 * mDensity;
		mInnerMargin = 10 * mDensity; 

		mHueCursorPaint.setStyle(Style.STROKE);
		mHueCursorPaint.setColor(0xffffffff);
		mHueCursorPaint.setStrokeWidth(2 * mDensity);

		mSatValCursorPaint1.setStyle(Style.STROKE);
		mSatValCursorPaint1.setColor(0xffffffff);
		mSatValCursorPaint1.setStrokeWidth(1 * mDensity);

		mSatValCursorPaint2.setStyle(Style.STROKE);
		mSatValCursorPaint2.setColor(0xff000000);
		mSatValCursorPaint2.setStrokeWidth(1 * mDensity);
		
		mBorderPaint.setStyle(Style.STROKE);
		mBorderPaint.setColor(0xff000000);
		mBorderPaint.setStrokeWidth(1 * mDensity);
		
		mHueArrowPaint.setStyle(Style.FILL);
		mHueArrowPaint.setColor(0xff4f4f4f);

        // Touch input arrives through this listener; calling setOnTouchListener again from outside
        // would replace it.
        setOnTouchListener(new TouchListener());
	}

	@Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        // Stores a reference to the live array, so writeToParcel writes whatever values it holds
        // at that moment.
        ss.hsv = mHSVcolor;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	// States not created by this view are passed straight to the superclass.
    	if (!(state instanceof SavedState)) {
    		super.onRestoreInstanceState(state);
    		return;
    	}
    	
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        
        // Copies element by element because mHSVcolor is a final array.
        mHSVcolor[0] = ss.hsv[0];
        mHSVcolor[1] = ss.hsv[1];
        mHSVcolor[2] = ss.hsv[2];
    }
	
	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
    
	public int getColorRGB() {
		return Color.HSVToColor(mHSVcolor);
	}

	/**
	 * The alpha channel of rgb is dropped; getColorRGB always returns an opaque colour.
	 */
	public void setColorRGB(int rgb) {
		setColorRGB(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}
	
	public void setColorRGB(int r, int g, int b) {
		// RGBToHSV writes directly into mHSVcolor. Both flags are raised because the hue may
		// change as well.
		Color.RGBToHSV(r, g, b, mHSVcolor);
		
		mColorChanged = true;
		mHueChanged = true;
		invalidateSafe();
	}
	
	public float[] getColorHSV() {
		// Returns a copy, so callers cannot change the view's state through it.
		return new float[]{mHSVcolor[0], mHSVcolor[1], mHSVcolor[2]};
	}
	
	public void setColorHSV(float h, float s, float v) {
		mHSVcolor[0] = h;
		mHSVcolor[1] = s;
		mHSVcolor[2] = v;
		
		mColorChanged = true;
		mHueChanged = true;
		invalidateSafe();
	}
	
	public void setHue(float hue) {
		mHSVcolor[0] = hue;
		
		mColorChanged = true;
		mHueChanged = true;
		invalidateSafe();
	}
	
	public void setSaturation(float sat) {
		// mHueChanged is left unset: a saturation or value change only moves the cursor, and the
		// cached gradient square is not repainted.
		mHSVcolor[1] = sat;
		
		mColorChanged = true;
		invalidateSafe();
	}
	
	public void setValue(float val) {
		mHSVcolor[2] = val;
		
		mColorChanged = true;
		invalidateSafe();
	}
	
	public float getBorderWidth() {
		return mBorderPaint.getStrokeWidth();
	}

	public void setBorderWidth(float width) {
		// The width also enters the layout arithmetic in onSizeChanged, so it affects sizing only
		// at the next size change.
		mBorderPaint.setStrokeWidth(width);
	}

	public int getBorderColor() {
		return mBorderPaint.getColor();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mPaddedContentRect.left = getPaddingLeft();
		mPaddedContentRect.top = getPaddingTop();
		mPaddedContentRect.right = getWidth() - getPaddingRight();
		mPaddedContentRect.bottom = getHeight() - getPaddingBottom();

		float border = mBorderPaint.getStrokeWidth();
		// At density 2 with no padding, a 600x400 view gives 600-80-40-8-40=432 of width and
		// 400-2-4-40=354 of height, so the square's side is 354.
		float availableWidth = mPaddedContentRect.width() - mHueBarWidth - mSpacing - border * 4 - mInnerMargin * 2;	
		float availableHeight = mPaddedContentRect.height() - border - border * 2 - mInnerMargin * 2;
        float matrixSize = Math.min(availableWidth, availableHeight);

		mSatValRect.left = mPaddedContentRect.left + mInnerMargin;
		mSatValRect.top = mPaddedContentRect.top + mInnerMargin;
		mSatValRect.right = mSatValRect.left + matrixSize;
		mSatValRect.bottom = mSatValRect.top + matrixSize;

		// The hue bar sits one spacing to the right of the square and shares its top and bottom.
		mHueBarRect.left = mSatValRect.right + mSpacing;
		mHueBarRect.top = mSatValRect.top;
		mHueBarRect.right = mHueBarRect.left + mHueBarWidth;
		mHueBarRect.bottom = mSatValRect.bottom;
		
		mSizeChanged = true;
		invalidateSafe();
		
		// The old cache is recycled before its replacement is built; either replacement may come
		// back null.
		if (mBitmapCacheSatVal != null) {
			mBitmapCacheSatVal.recycle();
		}
		mBitmapCacheSatVal = buildBitmap(mSatValRect);
		mCanvasCacheSatVal = (mBitmapCacheSatVal != null) ? new Canvas(mBitmapCacheSatVal) : null;
		
		if (mBitmapCacheHue != null) {
			mBitmapCacheHue.recycle();
		}
        mBitmapCacheHue = buildBitmap(mHueBarRect);
        mCanvasCacheHue = (mBitmapCacheHue != null) ? new Canvas(mBitmapCacheHue) : null;
	}

	private Bitmap buildBitmap(RectF size) {
        // Returns null for a zero or negative size, as happens when padding exceeds the view, or
        // when allocation runs out of memory.
        int w = (int)size.width();
        int h = (int)size.height();
        if (w <= 0 || h <= 0) {
        	return null;
        }
		
        Bitmap bitmap = null;
        try {
        	bitmap = Bitmap.createBitmap((int)size.width(), (int)size.height(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
        	// no cache: onDraw then draws the gradients directly
        	bitmap = null;
        }
        
        return bitmap;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The padding is the desired size, so under EXACTLY or AT_MOST specs the parent's size
        // wins.
        int rw = resolveSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int rh = resolveSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		
		boolean isWidthWrap  = isWrapContent(getLayoutParams().width);
		boolean isHeightWrap = isWrapContent(getLayoutParams().height);
        if (isWidthWrap && isHeightWrap) {
            // Example at density 2: 400+80+40=520 wide and 400 tall.
            rw = (int)(mDensity * 200f + mHueBarWidth + mSpacing);
            rh = (int)(mDensity * 200f);
        } else if (isHeightWrap) {
            // With only the height wrapped, the square follows the width: a width of 520 at
            // density 2 gives 520-120=400.
            rh = rw - (int)(mHueBarWidth + mSpacing);
        } else if (isWidthWrap) {
            rw = rh + (int)(mHueBarWidth + mSpacing);
        }

        int w = Math.max(getSuggestedMinimumWidth(),  rw);
        int h = Math.max(getSuggestedMinimumHeight(), rh);

        setMeasuredDimension(w, h);
	}

	private static boolean isWrapContent(int size) {
		return (size == LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		// The minimum height is 0 and the minimum width is the hue bar plus spacing, so the square
		// is the only part allowed to collapse.
		return (int)(0f * mDensity);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return (int)(0f * mDensity + mHueBarWidth + mSpacing);
	}
	
	protected void invalidateSafe() {
		// invalidate is used on the main thread and postInvalidate otherwise, so redraw requests
		// also work from other threads.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.setShader(mSatValGradient);
		
		if (mCanvasCacheSatVal != null) {
			// The cache is drawn in its own coordinates from 0,0 and then stretched into
			// mSatValRect. It is repainted only after a size or hue change, because saturation and
			// value do not alter the square itself.
			if (mSizeChanged || mHueChanged) {
				setMatrixPaint(0, 0, mSatValRect.width(), mSatValRect.height(), mPaint);
				mCanvasCacheSatVal.drawRect(0, 0, mSatValRect.width(), mSatValRect.height(), mPaint);
			}
			mBitmapRect.set(0, 0, mCanvasCacheSatVal.getWidth(), mCanvasCacheSatVal.getHeight());
			canvas.drawBitmap(mBitmapCacheSatVal, mBitmapRect, mSatValRect, null);
		} else {
			// With no cache, the gradient is built in view coordinates and painted directly each
			// frame.
			setMatrixPaint(mSatValRect.left, mSatValRect.top, mSatValRect.right, mSatValRect.bottom, mPaint);
			canvas.drawRect(mSatValRect, mPaint);
		}

		if (mCanvasCacheHue != null) {
			// The hue bar's content depends only on its size, so one repaint after each layout is
			// enough.
			if (mSizeChanged) {
				setHuePaint(0, mHueBarRect.height(), mPaint);
				mCanvasCacheHue.drawRect(0, 0, mHueBarRect.width(), mHueBarRect.height(), mPaint);
			}
			mBitmapRect.set(0, 0, mCanvasCacheHue.getWidth(), mCanvasCacheHue.getHeight());
			canvas.drawBitmap(mBitmapCacheHue, mBitmapRect, mHueBarRect, null);
		} else {
			setHuePaint(mHueBarRect.top, mHueBarRect.bottom, mPaint);
			canvas.drawRect(mHueBarRect, mPaint);
		}
		
		float hueY = hueToY(mHSVcolor[0]);

		canvas.drawLine(mHueBarRect.left, hueY, mHueBarRect.right, hueY, mHueCursorPaint);
		
		// The border is grown by half its stroke width, so the stroke lies just outside the
		// gradient instead of covering its edge.
		expandRectBorder(mSatValRect, mBorderRect);
		canvas.drawRect(mBorderRect, mBorderPaint);
		
		expandRectBorder(mHueBarRect, mBorderRect);
		canvas.drawRect(mBorderRect, mBorderPaint);
		
        float x = saturationToX(mHSVcolor[1]);
        float y = valueToY(mHSVcolor[2]);

        // The clip keeps the cursor circles, including the large drag cursor, inside the square;
        // restoreToCount removes it before the arrow is drawn.
        int saveCount = canvas.save();
        canvas.clipRect(mSatValRect);
        
		float r1;
		float r2;
		// While the square is being dragged, the cursor grows from 5/6 dp to 40/41 dp radius.
		if (mTouchLocation == PointerLocation.SatVal) {
			r1 = 40 * mDensity;
			r2 = 41 * mDensity;
		} else {
			r1 = 5 * mDensity;
			r2 = 6 * mDensity;
		}
        
		// A white ring with a black ring one dp outside it, so the cursor shows against both light
		// and dark areas.
		canvas.drawCircle(x, y, r1, mSatValCursorPaint1);
		canvas.drawCircle(x, y, r2, mSatValCursorPaint2);
		canvas.restoreToCount(saveCount);
		
		// At density 2 the spacing is 40, giving offX1 24, offX2 12 and offY 10. The arrow's tip
		// touches the bar's left edge at hueY and its body reaches 24 px to the left and 20 px
		// tall.
		float offX1 = mSpacing * (3f / 5);
		float offX2 = mSpacing * (3f / 10);
		float offY  = mSpacing / 4;
		
        mHueArrowPath.rewind();
        mHueArrowPath.moveTo(mHueBarRect.left, hueY);
        mHueArrowPath.lineTo(mHueBarRect.left - offX2, hueY - offY);
        mHueArrowPath.lineTo(mHueBarRect.left - offX1, hueY - offY);
        mHueArrowPath.lineTo(mHueBarRect.left - offX1, hueY + offY);
        mHueArrowPath.lineTo(mHueBarRect.left - offX2, hueY + offY);
        mHueArrowPath.close();
        canvas.drawPath(mHueArrowPath, mHueArrowPaint);
		
        mSizeChanged = false;
        mColorChanged = false;
        mHueChanged = false;
	}
	
	private void setHuePaint(float y0, float y1, Paint outPaint) {
		// Reused across frames and rebuilt only when it does not yet exist or the layout changed.
		if ((mHueGradient == null) || mSizeChanged) {
			mHueGradient = new LinearGradient(0, y0, 0, y1, HUE_COLORS, HUE_POSITIONS, TileMode.CLAMP);
		}
		outPaint.setShader(mHueGradient);
	}
	
	private void setMatrixPaint(float x0, float y0, float x1, float y1, Paint outPaint) {
		// Multiplying a top-to-bottom white-to-black gradient by a left-to-right white-to-pure-hue
		// gradient gives white at top left, the pure hue at top right and black along the bottom.
		// That is the HSV square for the current hue.
		if ((mSatValGradient == null) || mSizeChanged || mColorChanged) {
			mHSVcolorMaxSat[0] = mHSVcolor[0];
	        int rgb = Color.HSVToColor(mHSVcolorMaxSat);
			
			mValGradient = new LinearGradient(x0, y0, x0, y1, 0xffffffff, 0xff000000, TileMode.CLAMP);
			mSatGradient = new LinearGradient(x0, y0, x1, y0, 0xffffffff, rgb, TileMode.CLAMP);
			mSatValGradient = new ComposeShader(mValGradient, mSatGradient, PorterDuff.Mode.MULTIPLY);
		}
		outPaint.setShader(mSatValGradient);
	}
	
	private void expandRect(RectF src, RectF dst, float value) {
		dst.set(src);
		dst.left   -= value;
		dst.top    -= value;
		dst.right  += value;
		dst.bottom += value;
	}
	
	private void expandRectBorder(RectF src, RectF dst) {
		float border = mBorderPaint.getStrokeWidth();
		expandRect(src, dst, border / 2);
	}
	
	private float hueToY(float hue) {
		// Hue 360 maps to the top and 0 to the bottom. With the bar's top at 20 and height 400,
		// hue 90 gives 20+400*270/360=320.
		return mHueBarRect.top + mHueBarRect.height() * (360 - hue) / 360;
	}

	private float yToHue(float y) {
		// y is clamped to the bar first, so drags beyond it give 0 or 360. Inverting the example,
		// y=320 gives 360-300*360/400=90.
		return 360 - (Math.max(mHueBarRect.top, Math.min(mHueBarRect.bottom, y)) - mHueBarRect.top) * 360 / mHueBarRect.height();
	}
	
	private float saturationToX(float sat) {
		return mSatValRect.left + mSatValRect.width() * sat;
	}

	private float xToSaturation(float x) {
		// x is clamped to the square, so the result stays in 0..1. With left 20 and width 400,
		// x=220 gives 0.5, and any x past the right edge gives 1.
		return (Math.max(mSatValRect.left, Math.min(mSatValRect.right, x)) - mSatValRect.left) / mSatValRect.width();
	}
	
	private float valueToY(float value) {
		return mSatValRect.top + mSatValRect.height() * (1f - value);
	}
	
	private float yToValue(float y) {
		// The top of the square is value 1 and the bottom value 0, with the same clamping as for
		// saturation.
		return 1f - ((Math.max(mSatValRect.top, Math.min(mSatValRect.bottom, y)) - mSatValRect.top) / mSatValRect.height());
	}
	
	protected void onColorChanged() {
		// The listener receives its own copy, and the rgb it gets is computed from that same copy.
		float[] hsv = new float[]{mHSVcolor[0], mHSVcolor[1], mHSVcolor[2]};

		if (mListener != null) {
			mListener.onColorChanged(hsv, Color.HSVToColor(hsv));
		}
	}
	
	private enum PointerLocation {
		Hue,
		SatVal,
	}
	
	/**
	 * Within the shown code, called only from touch handling, never from the public setters.
	 */
	public interface Listener {
		void onColorChanged(float[] hsv, int rgb);
	}
	
	private class TouchListener implements OnTouchListener {
		
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            float x = event.getX();
            float y = event.getY();
            int action = MotionEventCompat.getActionMasked(event);
            
            switch (action) {
	            case MotionEvent.ACTION_DOWN: {
	                // Each hit area is grown by the inner margin. The hue bar is tested second, so
	                // it wins if both match; if neither matches, mTouchLocation stays null and
	                // handleTouch does nothing for the rest of the gesture.
	                expandRect(mSatValRect, mHitRect, mInnerMargin);
	                if (mHitRect.contains(x, y)) {
	                    mTouchLocation = PointerLocation.SatVal;
	                }
	
	                expandRect(mHueBarRect, mHitRect, mInnerMargin);
	                if (mHitRect.contains(x, y)) {
	                    mTouchLocation = PointerLocation.Hue;
	                }
	                
	                handleTouch(event);
	                handled = true;
	                break;
	            }
	                
	            case MotionEvent.ACTION_MOVE: {
	                handleTouch(event);
	                handled = true;
	                break;
	            }
	            	
	            // The release position is applied first, then ownership is cleared so the next
	            // draw shows the small cursor.
	            case MotionEvent.ACTION_UP: { 
	                handleTouch(event);
	                mTouchLocation = null;
	                handled = true;
	                break;
	            }
	            
	            // A cancel applies no position; it only redraws to shrink the cursor.
	            case MotionEvent.ACTION_CANCEL: {
	                mTouchLocation = null;
	                invalidateSafe();
	                handled = true;
	                break;
	            }
	        }
	        
	        // Returning true for ACTION_DOWN is what keeps the later events of the gesture coming
	        // to this listener.
	        return handled;
        }
        
        private void handleTouch(MotionEvent event) {
            if (mTouchLocation == null) {
                return;
            }
            
            switch (mTouchLocation) {
                case SatVal: {
                    float sat = xToSaturation(event.getX());
                    float val = yToValue(event.getY());
                    
                    // Each setter requests its own redraw; the listener is told once, after both
                    // values are stored.
                    setSaturation(sat);
                    setValue(val);
                    onColorChanged();
                    break;
                }
                	
                case Hue: {
                    float hue = yToHue(event.getY());
                    
                    setHue(hue);
                    onColorChanged();
                    break;
                }
            }
        }
    }
	
	/**
	 * Carries the three HSV floats through the Parcel after the superclass state.
	 */
	private static class SavedState extends BaseSavedState {

        float[] hsv;

        private SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The receiving array is allocated with three slots, matching the length written by
            // writeToParcel.
            hsv = new float[3];
            in.readFloatArray(hsv);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloatArray(hsv);
        }

        /**
         * Android needs this static CREATOR field to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
