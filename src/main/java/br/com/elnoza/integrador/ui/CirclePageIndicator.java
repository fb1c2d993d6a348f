/*
 * Draws one circle per page of the attached ViewPager and fills the circle at currentPage. The
 * indicator registers itself as the pager's page-change listener. It updates currentPage in
 * onPageSelected and passes every page event on to the optional listener given to
 * setOnPageChangeListener. onMeasure and onDraw use the same layout: circles of diameter 2*radius,
 * separated by gaps of one radius and centred horizontally. setViewPager must be called before
 * setCurrentItem, because setCurrentItem dereferences the pager.
 */
package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicador de páginas de um ViewPager: um círculo por página, cheio na página atual.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels; it also sets the stroke width and the spacing between circles.
     */
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp scaled by screen density; for example, density 2 gives a radius of 8 px and a
        // stroke of about 2.67 px.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        paintPage.setStyle(Paint.Style.STROKE);
        paintPage.setStrokeWidth(radius / 3);
        paintPage.setColor(Color.GRAY);
        paintFill.setColor(Color.DKGRAY);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Removing the listener from the previous pager stops that pager from still moving this
        // indicator after a switch.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // The page count may have changed, so the view is measured and drawn again.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // currentPage is set here as well, so the fill follows the requested page right away.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Returns 0 when there is no pager or adapter, so the view then measures to padding plus
        // one pixel and draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Padding plus count diameters, plus count-1 gaps, plus 1 px; with radius 8 and 3 pages,
        // 48 + 16 + 1 = 65 px before padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize lets the parent's measure spec cap or replace the desired size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Distance between centres: one diameter plus one gap of a radius.
        float step = 3 * radius;
        // Centre x of the first circle is half the leftover width plus one radius; with width 100,
        // radius 8 and 3 pages, (100 - 64) / 2 + 8 = 26, so the centres fall at 26, 50 and 74.
        float left = (getWidth() - (count * 2 * radius + (count - 1) * radius)) / 2 + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? paintFill : paintPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection changes the filled circle; scroll events are just passed on.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
