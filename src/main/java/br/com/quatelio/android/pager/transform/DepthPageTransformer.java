package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slides pages to the left normally and fades and scales pages coming from the right.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private float mMinScale = 0.75f;

    private float mMaxScale = 1.0f;

    public DepthPageTransformer() {
    }

    public DepthPageTransformer(float minScale, float maxScale) {
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        // View alpha, translation and scale setters only exist from Honeycomb on.
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);

            int pageWidth = page.getWidth();

            // Pages outside [-1,1] are only hidden. Their other properties stay at the reset
            // values.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                page.setAlpha(1 - position);

                // Counteract the default slide transition
                page.setTranslationX(pageWidth * -position);

                // Scale the page down (between mMinScale and mMaxScale)
                float scaleFactor = mMinScale
                        + (mMaxScale - mMinScale) * (1 - Math.abs(position));
                // For example, position 0.5 with the defaults gives scale 0.875 and alpha 0.5. The
                // negative translation holds the page in place while it shrinks.
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }
}
