package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * <p>Changes the alpha of a view in a ViewPager according to its distance from the center.</p>
 */
public class AlphaPageTransformer implements ViewPager.PageTransformer {

    private float mMinAlpha = 0.0f;

    private float mMaxAlpha = 1.0f;

    private Interpolator mInterpolator = new LinearInterpolator();

    public AlphaPageTransformer() {
    }

    /**
     * This constructor keeps the linear interpolator.
     */
    public AlphaPageTransformer(float minAlpha, float maxAlpha) {
        this.mMinAlpha = minAlpha;
        this.mMaxAlpha = maxAlpha;
    }

    public AlphaPageTransformer(float minAlpha, float maxAlpha, Interpolator interpolator) {
        this.mMinAlpha = minAlpha;
        this.mMaxAlpha = maxAlpha;
        this.mInterpolator = interpolator;
        if (interpolator == null)
            throw new IllegalArgumentException("Interpolator must be non-null");
    }

    /**
     * Apply a property transformation to the given page.
     *
     * @param page     Apply the transformation to this page
     * @param position Position of page relative to the current front-and-center position of the pager. 0 is front and center. 1 is one full
     *                 page position to the right, and -1 is one page position to the left.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        // View alpha setters only exist from Honeycomb on, so older versions leave pages
        // untouched.
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);

            // Pages one page away or more feed 0 or less into the interpolator, and the clamp
            // holds them at mMinAlpha. For example, min 0.2, max 1, linear, position 0.5 gives
            // 0.6.
            float factor = Math.max(mInterpolator.getInterpolation(1.0f - Math.abs(position)), 0.0f);
            page.setAlpha(mMinAlpha + (mMaxAlpha - mMinAlpha) * factor);
        }
    }
}
