package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * <p>Zooms out a view in a ViewPager.</p>
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private float mMinScale = 0.85f;
    private float mMaxScale = 1.0f;
    private float mMinAlpha = 0.5f;
    private float mMaxAlpha = 1.0f;
    
    public ZoomOutPageTransformer() {
    }
    
    public ZoomOutPageTransformer(float minScale, float maxScale, float minAlpha, float maxAlpha) {
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
        this.mMinAlpha = minAlpha;
        this.mMaxAlpha = maxAlpha;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // Off-screen pages keep the reset scale and translation and only take mMinAlpha.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(mMinAlpha);
    
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                
                float heightChange = Math.abs(position);

                // With the defaults the minimum takes over at |position| 0.15, so most of a swipe
                // runs at scale 0.85.
                float scaleFactor = Math.max(mMinScale, mMaxScale * (1 - heightChange));
                float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
                float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pulls the page toward the center by its horizontal shrink, less half its
                // vertical shrink.
                if (position < 0) {
                    page.setTranslationX(horizontalMargin - verticalMargin / 2);
                } else {
                    page.setTranslationX(-horizontalMargin + verticalMargin / 2);
                }
    
                // Scale the page and also update the transparency
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
                // Maps the scale range onto the alpha range, so mMaxScale must differ from
                // mMinScale or the division yields NaN. For example, position 0.05 gives scale
                // 0.95 and alpha about 0.83.
                page.setAlpha(mMinAlpha
                        + ((scaleFactor - mMinScale) / (mMaxScale - mMinScale))
                                * (mMaxAlpha - mMinAlpha));
    
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(mMinAlpha);
            }
        }
    }
}
