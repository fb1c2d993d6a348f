package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Popular transformer that fades out a view as it disappears, and fades in a view as it's slide up in place. The
 * animation is made suave by translating the views out when fading, in and in when fading out. You need to specify
 * when during the sliding the fading "view overlap" is defined, or else, the view will fade to/from transparent.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {
    private float mCutoffAlpha = 0.5f;
    private float mTranslation = 0.25f;

    public FadePageTransformer(float cutoffAlpha, float translationOffset) {
        // The cutoff is a divisor below, so zero is rejected.
        if (cutoffAlpha <= 0 || cutoffAlpha > 1) {
            throw new IllegalArgumentException("Custoff must be between 0 (exclusive) and 1 (inclusive).");
        } else {
            this.mCutoffAlpha = cutoffAlpha;
            this.mTranslation = translationOffset;
        }
    }

    public FadePageTransformer() {
        this(0.5f, 0.25f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            // Reset transformations in order to change them properly.
            Util.resetTransformations(page);

            // Calculate the alpha values to perform the crossfade correctly

            float alpha = Math.max(1 - (Math.abs(position) / mCutoffAlpha), 0f);
            // For example, cutoff 0.5 makes position 0.25 give alpha 0.5, and alpha reaches 0 at
            // half a page.
            page.setAlpha(alpha);

            // Change translation so that the crossfade is performed with a subtle slide animation
            if (alpha > 0) {
                float pageWidth = page.getWidth();
                // Cancels all but mTranslation of the pager's slide. For example, width 400,
                // position 0.25 and translation 0.25 give -75px, leaving the page 25px off center.
                float translation = -pageWidth * position * (1 - mTranslation);
                page.setTranslationX(translation);
            } else {
                // Invisible pages get no shift.
                page.setTranslationX(0);
            }
        }
    }
}
