/*
 * Rotates each page around its Y axis by mAngle multiplied by its position, so the centered page
 * stays flat. The angle can be changed at any time through setAngle. The page is changed only when
 * Util.isHoneycombOrHigher() is true.
 */
package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * <p>Rotates a view in a ViewPager around the Y axis.</p>
 * 
 * @see ViewPager.PageTransformer
 */
public class RotatePageTransformer implements ViewPager.PageTransformer {
    private float mAngle = -30.0f;

    public RotatePageTransformer() {
    }

    public RotatePageTransformer(float angle) {
        this.mAngle = angle;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View page, float position) {
        if (Util.isHoneycombOrHigher()) {
            Util.resetTransformations(page);
            
            // No clamp: with -30 degrees, position 0.5 gives -15 and position 2 gives -60.
            page.setRotationY(mAngle * position);
        }
    }
}
