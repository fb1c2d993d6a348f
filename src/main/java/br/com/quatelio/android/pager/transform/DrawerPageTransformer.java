/*
 * Drawer-like page effect: each page is scaled, faded, rotated around Y and shifted horizontally
 * according to its offset from the center. It changes the page only when
 * Util.isHoneycombOrHigher() is true; otherwise the page is left as it is. Scale and alpha
 * interpolate between their min and max using f = 1 - |position| clamped at 0. Rotation uses the
 * angle times the position clamped to [-1, 1], and translation follows a curve inside one page and
 * a linear offset beyond it.
 */
package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Simulates the side drawer sliding behavior on compatible versions of Android in a ViewPager.
 */
public class DrawerPageTransformer implements ViewPager.PageTransformer {
    private float mAngle = -60.0f;
    private float mMinScale = 0.5f;
    private float mMaxScale = 0.8f;
    private float mMinAlpha = 1.0f;
    private float mMaxAlpha = 1.0f;
    private float mTranslationFactor1 = 0.7f;
    private float mTranslationFactor2 = 0.1f;
    
    public DrawerPageTransformer() {}
    
    public DrawerPageTransformer(
            float minScale,
            float maxScale,
            float minAlpha,
            float maxAlpha,
            float angle,
            float translationFactor1,
            float translationFactor2)
    {
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
        this.mMinAlpha = minAlpha;
        this.mMaxAlpha = maxAlpha;
        this.mAngle = angle;
        this.mTranslationFactor1 = translationFactor1;
        this.mTranslationFactor2 = translationFactor2;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);
            
            float f = Math.max(1.0f - Math.abs(position), 0.0f);
            float sign = Math.max(-1.0f, Math.min(1.0f, position));
            float scale = mMinScale + (mMaxScale - mMinScale) * f;
            page.setAlpha(mMinAlpha + (mMaxAlpha - mMinAlpha) * f);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setRotationY(mAngle * sign);

            int pageWidth = page.getWidth();
            if (Math.abs(position) <= 1.0f) {
                // |position|^1.35 keeps the sign of position: at 0.5 the curve is about 0.392, so
                // a 1000 px page with factor 0.7 shifts about -274.6 px.
                float curve = (float) Math.pow(Math.abs(position), 1.35) * Math.signum(position);
                page.setTranslationX(-curve * pageWidth * mTranslationFactor1);
            }
            else {
                // Distance past the neighbouring slot. At position 1 both branches give -width *
                // mTranslationFactor1, so the shift is continuous. Position 1.5 on 1000 px gives
                // -700 - 500 + 50 = -1150.
                float pos = position - Math.signum(position);
                page.setTranslationX(
                        -Math.signum(position) * pageWidth * mTranslationFactor1
                        - pageWidth * pos
                        + pageWidth * pos * mTranslationFactor2);
            }
            
        }
    }
}
