/*
 * Draws a ViewPagerIndicator whose bullets are text labels, with a thin base line, a sliding
 * indicator bar, a press highlight and vertical separators. initUI builds the paints once, from
 * styled attributes when they can be read and otherwise from the density-scaled defaults below.
 * The overridden hooks share state inherited from ViewPagerIndicator: bulletPosition rectangles,
 * pagerScrollIndex with pagerScrollIndexOffset, and pressedItemIndex. Label widths come from
 * measureText on mBulletPaint, and each draw offsets x by originX(). Setters store the value and
 * most call postInvalidate so the next draw uses it.
 */
package br.com.quatelio.android.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import br.com.quatelio.android.R;

/**
 * {@link ViewPagerIndicator ViewPagerIndicator} that shows a
 * {@link ViewPagerIndicatorItem ViewPagerIndicatorItems}'s label in a bullet.
 */
public class ViewPagerIndicatorLabel extends ViewPagerIndicator {
    /**
     * Sentinel for "no selected color": when mSelectedColor equals it, bullets and indicator use
     * each item's label color instead. A fully transparent selected color therefore cannot be set.
     */
    private static final int TRANSPARENT = 0x00000000;
    /**
     * Sizes in density-independent units; initUI multiplies them by density, except
     * DEFAULT_SEPARATOR_WIDTH, which is used as raw pixels. With density 2 the default text size
     * becomes 22 px.
     */
    private static final float DEFAULT_TEXT_SIZE = 11f;
    private static final float DEFAULT_INDICATOR_HEIGHT = 5f;
    private static final float DEFAULT_BASE_HEIGHT = 1f;
    private static final float DEFAULT_SEPARATOR_WIDTH = 1f;

    private static final float DEFAULT_SEPARATOR_MARGIN = 10f;

    /**
     * Opaque ARGB colors (alpha byte 0xff).
     */
    private static final int DEFAULT_COLOR_PRESSED = 0xffdfdfdf;
    private static final int DEFAULT_COLOR_SEPARATOR = 0xffcfcfcf;

    private float mBulletTextSize;

    private Paint mBulletPaint;

    private Paint mPressedPaint;

    private Paint mIndicatorPaint;
    private Paint mSelectedPaint;
    private Paint mSeparatorPaint;

    private float mIndicatorHeight;
    private float mBaseHeight;
    private float mSeparatorWidth;

    private float mSeparatorMargin;

    private int mSelectedColor;

    /**
     * Shared scratch rectangle for every drawRect call, so drawing allocates no RectF.
     */
    private RectF mReusableRectF = new RectF();

    /**
     * Item array handed back to getItems on each indicator draw and replaced by what it returns;
     * null means there is nothing to draw.
     */
    private ViewPagerIndicatorItem[] mDrawingItens;

    public ViewPagerIndicatorLabel(Context context) {
        super(context);
    }

    public ViewPagerIndicatorLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerIndicatorLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void initUI(Context context, AttributeSet attrs, int defStyle) {
        mBulletPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeparatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPressedPaint.setStyle(Paint.Style.FILL);
        // assume own package resources is not available when not used as android project but .jar instead. Resources
        // are not used for library package but hardcoded constants
        boolean packageSpecificResourcesAvailable = true;
        // Probes for the resource class by name; if it cannot be loaded, the styled attributes are
        // skipped and the hardcoded fallbacks are used.
        try {
            Class.forName("br.com.quatelio.pager.R");
        } catch (ClassNotFoundException e) {
            Log.w("View", "Resource files not found. Resources are only available when used as Android project, not as .jar.");
            packageSpecificResourcesAvailable = false;
        }

        // Styled attributes are read only when resources are present and a nonzero defStyle is
        // supplied; any attribute missing from the style falls back to the same default as the
        // else branch.
        if (packageSpecificResourcesAvailable && defStyle != 0) {
            // use package specific resources if available
            // grab the attributes that have been set on the view in xml
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicatorLabel, defStyle, 0);
            mBulletTextSize = ta.getDimension(R.styleable.ViewPagerIndicatorLabel_pager_label_textSize, DEFAULT_TEXT_SIZE * density);
            mPressedPaint.setColor(ta.getColor(R.styleable.ViewPagerIndicatorLabel_pager_label_pressedBackgroundColor, DEFAULT_COLOR_PRESSED));
            mSeparatorPaint.setColor(ta.getColor(R.styleable.ViewPagerIndicatorLabel_pager_label_separatorColor, DEFAULT_COLOR_SEPARATOR));
            mSeparatorMargin = ta.getDimension(R.styleable.ViewPagerIndicatorLabel_pager_label_separatorMargin, DEFAULT_SEPARATOR_MARGIN * density);
            mSeparatorWidth = ta.getDimension(R.styleable.ViewPagerIndicatorLabel_pager_label_separatorWidth, DEFAULT_SEPARATOR_WIDTH);

            mBaseHeight = ta.getDimension(R.styleable.ViewPagerIndicatorLabel_pager_label_baseHeight, DEFAULT_BASE_HEIGHT * density);

            mIndicatorHeight = ta.getDimension(R.styleable.ViewPagerIndicatorLabel_pager_label_indicatorHeight, DEFAULT_INDICATOR_HEIGHT * density);
            mSelectedColor = ta.getColor(R.styleable.ViewPagerIndicatorLabel_pager_label_selectedColor, TRANSPARENT);

            // The TypedArray must be recycled once all values have been read and must not be used
            // afterwards.
            ta.recycle();
        } else {
            // use generic fallback values
            mBulletTextSize = DEFAULT_TEXT_SIZE * density;

            mPressedPaint.setColor(DEFAULT_COLOR_PRESSED);

            mSeparatorPaint.setColor(DEFAULT_COLOR_SEPARATOR);
            mSeparatorMargin = DEFAULT_SEPARATOR_MARGIN * density;
            mSeparatorWidth = DEFAULT_SEPARATOR_WIDTH;
            mBaseHeight = DEFAULT_BASE_HEIGHT * density;
            mIndicatorHeight = DEFAULT_INDICATOR_HEIGHT * density;
            mSelectedColor = TRANSPARENT;
        }

        // Applied after both branches so that the text size, separator stroke style and
        // indicator/selected paint colors are set however the values were obtained.
        mBulletPaint.setTextSize(mBulletTextSize);
        mSeparatorPaint.setStyle(Paint.Style.STROKE);
        mIndicatorPaint.setColor(Color.BLACK);
        mSelectedPaint.setColor(TRANSPARENT);
    }

    /**
     * @return the bullets {@link Paint#setTextSize(float)}.
     */
    public float getBulletTextSize() {
        return mBulletTextSize;
    }

    /**
     * Sets the bullets {@link Paint#setTextSize(float)}.
     *
     * @param bulletTextSize
     */
    public void setBulletTextSize(float bulletTextSize) {
        this.mBulletTextSize = bulletTextSize;
        mBulletPaint.setTextSize(mBulletTextSize);
        postInvalidate();
    }

    /**
     * @return the bullets pressed background' color.
     */

    public int getPressedColor() {
        return mPressedPaint.getColor();
    }

    /**
     * Sets the bullets pressed background' color.
     *
     * @param pressedColor
     */
    public void setPressedColor(int pressedColor) {
        mPressedPaint.setColor(pressedColor);
        postInvalidate();
    }

    /**
     * @return the indicator background's color.
     */
    public int getIndicatorColor() {
        return mIndicatorPaint.getColor();
    }

    /**
     * Sets the indicator background's color.
     *
     * @param indicatorColor
     */
    public void setIndicatorColor(int indicatorColor) {
        mIndicatorPaint.setColor(indicatorColor);
        postInvalidate();
    }

    /**
     * @return the color used for the selected bullet and the indicator.
     */
    public int getSelectedColor() {
        return mSelectedColor;
    }

    /**
     * Sets the color used for the selected bullet and the indicator.
     *
     * @param selectedColor
     */
    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
        postInvalidate();
    }

    /**
     * @return the Separator's color.
     */
    public int getSeparatorColor() {
        return mSeparatorPaint.getColor();
    }

    /**
     * Sets the seperator's color.
     *
     * @param separatorColor
     */
    public void setSeparatorColor(int separatorColor) {
        mSeparatorPaint.setColor(separatorColor);
        postInvalidate();
    }

    /**
     * @return the height of the indicator in pixel.
     */
    public float getIndicatorHeight() {
        return mIndicatorHeight;
    }

    /**
     * Sets the height of the indicator in pixel.
     *
     * @param indicatorHeight
     */
    public void setIndicatorHeight(float indicatorHeight) {
        mIndicatorHeight = indicatorHeight;
        postInvalidate();
    }

    /**
     * @return The separator width in pixels
     */
    public float getSeparatorWidth() {
        return mSeparatorWidth;
    }

    /**
     * Sets the separator width in pixels.
     *
     * @param separatorWidth
     */
    public void setSeparatorWidth(float separatorWidth) {
        this.mSeparatorWidth = separatorWidth;
        postInvalidate();
    }

    /**
     * @return the separator's margin in pixels.
     */
    public float getSeparatorMargin() {
        return mSeparatorMargin;
    }

    /**
     * Sets the separator's margin in pixels.
     *
     * @param separatorMargin
     */
    public void setSeparatorMargin(float separatorMargin) {
        this.mSeparatorMargin = separatorMargin;
        postInvalidate();
    }

    /**
     * Sets the bullets text typeface.
     *
     * @param typeface
     */
    public void setTypeface(Typeface typeface) {
        mBulletPaint.setTypeface(typeface);
    }

    /**
     * Gets the bullets text typeface.
     *
     * @return the bullets text's Typeface.
     */
    public Typeface getTypeface() {
        return mBulletPaint.getTypeface();
    }

    /**
     * Sets the bullets text size
     *
     * @param textSize
     */
    public void setTextSize(float textSize) {
        this.mBulletTextSize = textSize;
        mBulletPaint.setTextSize(textSize);
    }

    /**
     * @return the bullets text size
     */
    public float getTextSize() {
        return mBulletTextSize;
    }

    /**
     * Bullet width is just the label's advance width in mBulletPaint, so the text size and
     * typeface decide the layout.
     */
    @Override
    float bulletWidth(int index, ViewPagerIndicatorItem item) {
        String label = item.getLabel();
        return mBulletPaint.measureText(label);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Margins plus one line of text, truncated to int: margins of 4 and 4 with 11 px text give
        // 19.
        return (int) (mMarginTop
                + mMarginBottom
                + mBulletTextSize);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    void drawBackground(Canvas canvas) {

    }

    @Override
    void drawPress(Canvas canvas) {

        // pressedItemIndex is negative or out of range when nothing is pressed, and then no
        // highlight is drawn.
        if (pressedItemIndex < 0 || pressedItemIndex >= bulletPosition.length) {
            return;
        }

        ViewPagerIndicatorItem item = getItem(pressedItemIndex);

        RectF pos = bulletPosition[pressedItemIndex];

        final float x1 = originX() + pos.left;
        final float x2 = x1 + pos.width();
        final float y1 = pos.top;
        final float y2 = pos.bottom;

        // translucent version of the item's label color as pressed background
        final int color = item.getLabelColor(getContext()) & 0x3FFFFFFF;
        // The configured pressed color is replaced by the item's label color with its alpha masked
        // by 0x3F, capping alpha at 63 of 255. Opaque red 0xFFFF0000 becomes 0x3FFF0000.
        mPressedPaint.setColor(color);
        mReusableRectF.set(x1, y1, x2, y2);
        canvas.drawRect(mReusableRectF, mPressedPaint);
    }

    @Override
    void drawIndicator(Canvas canvas) {
        // Returns early when no items are available, before bulletPosition is indexed.
        mDrawingItens = getItems(mDrawingItens);
        if (mDrawingItens == null) {
            return;
        }
        final int currIndex = pagerScrollIndex;
        // Clamps at the last bullet so the "next" item is the current one when no page follows.
        final int nextIndex = currIndex < bulletPosition.length - 1 ? currIndex + 1 : currIndex;
        final RectF currPos = bulletPosition[currIndex];
        final RectF nextPos = bulletPosition[nextIndex];
        final ViewPagerIndicatorItem currItem = mDrawingItens[currIndex];
        final ViewPagerIndicatorItem nextItem = mDrawingItens[nextIndex];
        final int currColor = currItem.getLabelColor(getContext());
        final int nextColor = nextItem.getLabelColor(getContext());


        // The bar slides across the current bullet in proportion to the scroll offset: offset 0.5
        // on a 100 px bullet shifts it 50 px. Its width comes from factorize over the two bullet
        // widths.
        final float offset = pagerScrollIndexOffset * currPos.width();

        final float width = factorize(currPos.width(), nextPos.width(), pagerScrollIndexOffset);

        // base line across the whole width
        float x1 = 0;
        float x2 = Math.max(mContentRect.width(), getWidth());
        float y1 = currPos.bottom - mBaseHeight;
        float y2 = currPos.bottom;
        // setColor also overwrites the alpha, so the previous alpha is saved here and restored
        // after the color is chosen.
        final int alpha = mIndicatorPaint.getAlpha();
        if (mSelectedColor != TRANSPARENT) {
            mIndicatorPaint.setColor(mSelectedColor);
        } else {
            mIndicatorPaint.setColor(avarageColor(currColor, nextColor, pagerScrollIndexOffset));
        }
        mIndicatorPaint.setAlpha(alpha);
        mReusableRectF.set(x1, y1, x2, y2);
        canvas.drawRect(mReusableRectF, mIndicatorPaint);
        // The base line spans from 0 to the larger of content and view width at mBaseHeight. The
        // bar then reuses the same paint, starting at the current bullet plus the scroll offset,
        // mIndicatorHeight tall.
        x1 = originX() + currPos.left + offset;
        x2 = x1 + width;
        y1 = currPos.bottom - mIndicatorHeight;
        y2 = currPos.bottom;

        mReusableRectF.set(x1, y1, x2, y2);
        canvas.drawRect(mReusableRectF, mIndicatorPaint);
        // Same horizontal span as the bar, but over the whole bullet height, painted with
        // mSelectedPaint.
        y1 = currPos.top;
        mReusableRectF.set(x1, y1, x2, y2);
        canvas.drawRect(mReusableRectF, mSelectedPaint);


    }



    @Override
    void drawBullet(Canvas canvas, int index) {
        // Text starts bulletMargin inside the bullet's left edge, shifted by originX() like every
        // other drawn element.
        float x = bulletPosition[index].left
                + bulletMargin
                + originX();

        // vertically center the text between the margins
        float y = ((bulletPosition[index].top + mMarginTop)
                + (bulletPosition[index].bottom - mMarginBottom)) / 2 + mBulletTextSize / 2;
        ViewPagerIndicatorItem item = getItem(index);
        // With a selected color set, the bullet nearest the scroll position gets it: index 2 with
        // offset 0.6 rounds to 3, so bullet 3 is highlighted.
        if (mSelectedColor != TRANSPARENT && index == Math.round(pagerScrollIndex + pagerScrollIndexOffset)) {
            mBulletPaint.setColor(mSelectedColor);
        } else {
            int color = item.getLabelColor(getContext());
            mBulletPaint.setColor(color);
        }
        String label = item.getLabel();
        canvas.drawText(label, x, y, mBulletPaint);
    }

    @Override
    void drawDivider(Canvas canvas, int index) {

        // No separator before the first bullet; every other bullet gets one at its left edge.
        if (index == 0) {
            return;
        }

        final float x1 = bulletPosition[index].left
                + originX();

        final float y1 = mSeparatorMargin;
        // The line is inset by mSeparatorMargin at top and bottom: height 40 with margin 10 draws
        // from 10 to 30, and any height of 20 or less draws nothing.
        final float y2 = getMeasuredHeight() - mSeparatorMargin;
        if (y2 > y1) {
            mSeparatorPaint.setStrokeWidth(mSeparatorWidth);
            canvas.drawLine(x1, y1, x1, y2, mSeparatorPaint);
        }
    }
}
