/*
 * Scales pages linearly from mMaxScale at the center to mMinScale one page away. The page is
 * changed only when Util.isHoneycombOrHigher() is true.
 */
package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * <p>Scales a view in a ViewPager.</p>
 * 
 * @see ViewPager.PageTransformer
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private float mMinScale = 0.75f;
    private float mMaxScale = 1.0f;

    public ScalePageTransformer() {
    }

    public ScalePageTransformer(float minScale, float maxScale) {
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);

            // Clamped at 0, so pages at |position| of 1 or more stay at mMinScale; position 0.4
            // gives 0.75 + 0.25 * 0.6 = 0.9 with the defaults.
            float scale = Math.max(1 - Math.abs(position), 0f);
            page.setScaleX(mMinScale + (mMaxScale - mMinScale) * scale);
            page.setScaleY(mMinScale + (mMaxScale - mMinScale) * scale);
        }
    }
}
