/*
 * Robolectric test, with native graphics, that ViewPagerIndicatorLabel draws its bar under the
 * label of the current pager page. A tap on another label must move the pager to that page. The
 * indicator and a three-page pager share a vertical layout, measured to a fixed 480x400.
 */
package br.com.quatelio.android.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPagerIndicatorLabelTest {

    @Test
    public void followsThePagerAndATapShowsThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Three plain views are enough pages for the indicator to have three labels.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        ViewPagerIndicatorLabel indicator = new ViewPagerIndicatorLabel(activity);
        // Red is what the pixel checks below look for, so the selected bar is the only red in the
        // sample row.
        indicator.setSelectedColor(Color.RED);
        // One item per page, in page order, so label 2 belongs to page 2.
        indicator.setViewPager(pager, new ViewPagerIndicatorItem("Um", android.R.color.black),
                new ViewPagerIndicatorItem("Dois", android.R.color.black),
                new ViewPagerIndicatorItem("Tres", android.R.color.black));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(pager, LinearLayout.LayoutParams.MATCH_PARENT, 200);
        activity.setContentView(root);
        // Measuring and laying out by hand gives the indicator a real width and height before it
        // is drawn into a bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 400);

        // Without smooth scroll the page changes at once, so the indicator follows before the
        // draw.
        pager.setCurrentItem(2, false);

        // The bar is drawn under the third label, not under the first.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // The sampled row is two density-scaled pixels above the bottom row, inside the bar.
        int y = indicator.getHeight() - 1 - (int) (2 * indicator.density);
        // bulletPosition holds each label's bounds; its centre x picks the column under label 2.
        assertEquals(Color.RED, bitmap.getPixel((int) indicator.bulletPosition[2].centerX(), y));
        assertNotEquals(Color.RED, bitmap.getPixel((int) indicator.bulletPosition[0].centerX(), y));

        float x = indicator.bulletPosition[0].centerX();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, form a tap on label 0 at y=5.
        indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(0, pager.getCurrentItem());
    }
}
