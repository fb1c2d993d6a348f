/*
 * Sets page alpha along an exponential curve of the page's distance from the center, from
 * mMaxAlpha at 0 to mMinAlpha at a distance of 1. Each constructor calls init so the curve
 * constants match the alpha bounds. The page is changed only when Util.isHoneycombOrHigher() is
 * true.
 */
package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * <p>Changes the alpha of a view in a ViewPager following an exponential curve.</p>
 */
public class ExponentialAlphaPageTransformer implements ViewPager.PageTransformer {
    private float mMinAlpha = 0.0f;
    private float mMaxAlpha = 1.0f;

    private float mExpScale;
    private float mExpOffset;

    public ExponentialAlphaPageTransformer() {
        init();
    }
    
    public ExponentialAlphaPageTransformer(float minAlpha, float maxAlpha) {
    	this.mMinAlpha = minAlpha;
    	this.mMaxAlpha = maxAlpha;
        init();
    }

    // fits scale * e^(-x) + offset so it yields mMaxAlpha at 0 and mMinAlpha at 1
    private void init() {
        // With the default alphas 0 and 1, mExpScale is about 1.582 and mExpOffset about -0.582.
        mExpScale = (float) ((mMinAlpha - mMaxAlpha) / -0.6321205588285577);
        mExpOffset = mMaxAlpha - mExpScale;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);

            // The fade is symmetric for both sides, and beyond one page alpha stays at mMinAlpha.
            // Position 0.5 gives 1.582 * e^-0.5 - 0.582, about 0.378.
            position = Math.abs(position);
            if (position > 1) {
                page.setAlpha(mMinAlpha);
            }
            else {
                float alpha = (float) (mExpScale * Math.exp(-position) + mExpOffset);
                page.setAlpha(alpha);
            }
        }
    }
}
