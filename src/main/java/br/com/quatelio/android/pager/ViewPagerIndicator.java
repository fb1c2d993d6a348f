package br.com.quatelio.android.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Strip of bullets, one per {@link ViewPagerIndicatorItem}, that follows the pages of a
 * {@link ViewPager}: it keeps the pager's scroll position, scrolls its bullets so the current one
 * stays in view, and a tap on a bullet shows that page. Subclasses draw the bullets and the
 * indicator.
 */
public abstract class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final float DEFAULT_MARGIN = 4f;
    private static final float DEFAULT_BULLET_MARGIN = 10f;

    /** Display density, to turn dp into pixels. */
    float density;

    /** Horizontal space on each side of a bullet's content, in pixels. */
    float bulletMargin;

    /** Each bullet's bounds, without the {@link #originX()} shift. */
    RectF[] bulletPosition = new RectF[0];

    /** The page at the pager's left edge and how far (0..1) the pager has scrolled past it. */
    int pagerScrollIndex;
    float pagerScrollIndexOffset;

    /** The bullet being pressed, -1 if none. */
    int pressedItemIndex = -1;

    /** Bounds of all the bullets together. */
    protected final RectF mContentRect = new RectF();

    protected float mMarginTop;
    protected float mMarginBottom;

    private ViewPager mViewPager;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    private ViewPagerIndicatorItem[] mItems = new ViewPagerIndicatorItem[0];

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        mMarginTop = DEFAULT_MARGIN * density;
        mMarginBottom = DEFAULT_MARGIN * density;
        bulletMargin = DEFAULT_BULLET_MARGIN * density;
        initUI(context, attrs, defStyle);
    }

    abstract void initUI(Context context, AttributeSet attrs, int defStyle);

    /** @return the width of the item's content, without {@link #bulletMargin}. */
    abstract float bulletWidth(int index, ViewPagerIndicatorItem item);

    abstract void drawBackground(Canvas canvas);

    abstract void drawPress(Canvas canvas);

    abstract void drawBullet(Canvas canvas, int index);

    abstract void drawDivider(Canvas canvas, int index);

    abstract void drawIndicator(Canvas canvas);

    /**
     * Follows the given pager, showing one bullet per item (the items in page order).
     */
    public void setViewPager(ViewPager viewPager, ViewPagerIndicatorItem... items) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mItems = items;
        viewPager.addOnPageChangeListener(this);
        pagerScrollIndex = Math.min(viewPager.getCurrentItem(), Math.max(items.length - 1, 0));
        pagerScrollIndexOffset = 0;
        layoutBullets();
        requestLayout();
        invalidate();
    }

    protected ViewPagerIndicatorItem getItem(int index) {
        return mItems[index];
    }

    /**
     * @return the items, in {@code reuse} when it has the right length, or null when there is none.
     */
    protected ViewPagerIndicatorItem[] getItems(ViewPagerIndicatorItem[] reuse) {
        if (mItems.length == 0) {
            return null;
        }
        if (reuse == null || reuse.length != mItems.length) {
            reuse = new ViewPagerIndicatorItem[mItems.length];
        }
        System.arraycopy(mItems, 0, reuse, 0, mItems.length);
        return reuse;
    }

    /** @return {@code from} moved by {@code factor} (0..1) of the way to {@code to}. */
    protected float factorize(float from, float to, float factor) {
        return from + (to - from) * factor;
    }

    /** @return the colour {@code factor} (0..1) of the way from {@code from} to {@code to}, channel by channel. */
    protected int avarageColor(int from, int to, float factor) {
        return Color.argb(
                Math.round(factorize(Color.alpha(from), Color.alpha(to), factor)),
                Math.round(factorize(Color.red(from), Color.red(to), factor)),
                Math.round(factorize(Color.green(from), Color.green(to), factor)),
                Math.round(factorize(Color.blue(from), Color.blue(to), factor)));
    }

    /**
     * @return the horizontal shift of the bullets: 0 when they fit, else what keeps the scroll
     *         position in the middle of the view without leaving space at either end.
     */
    protected float originX() {
        float excess = mContentRect.width() - getWidth();
        if (excess <= 0 || bulletPosition.length == 0) {
            return 0;
        }
        int next = Math.min(pagerScrollIndex + 1, bulletPosition.length - 1);
        float center = factorize(bulletPosition[pagerScrollIndex].centerX(),
                bulletPosition[next].centerX(), pagerScrollIndexOffset);
        return -Math.max(0, Math.min(excess, center - getWidth() / 2f));
    }

    private void layoutBullets() {
        if (bulletPosition.length != mItems.length) {
            bulletPosition = new RectF[mItems.length];
        }
        float x = 0;
        for (int i = 0; i < mItems.length; i++) {
            float width = bulletWidth(i, mItems[i]) + 2 * bulletMargin;
            if (bulletPosition[i] == null) {
                bulletPosition[i] = new RectF();
            }
            bulletPosition[i].set(x, 0, x + width, getHeight());
            x += width;
        }
        mContentRect.set(0, 0, x, getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutBullets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bulletPosition.length == 0) {
            return;
        }
        drawBackground(canvas);
        drawPress(canvas);
        for (int i = 0; i < bulletPosition.length; i++) {
            drawDivider(canvas, i);
            drawBullet(canvas, i);
        }
        drawIndicator(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || bulletPosition.length == 0) {
            return super.onTouchEvent(event);
        }
        int index = bulletAt(event.getX() - originX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedItemIndex = index;
                break;
            case MotionEvent.ACTION_UP:
                if (index >= 0 && index == pressedItemIndex) {
                    mViewPager.setCurrentItem(index);
                }
                pressedItemIndex = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedItemIndex = -1;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private int bulletAt(float x) {
        for (int i = 0; i < bulletPosition.length; i++) {
            if (x >= bulletPosition[i].left && x < bulletPosition[i].right) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position < mItems.length) {
            pagerScrollIndex = position;
            pagerScrollIndexOffset = position < mItems.length - 1 ? positionOffset : 0;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without a scroll (a jump before the pager's first layout) this is the only notice.
        if (position < mItems.length && mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            pagerScrollIndex = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }
}
