package br.com.quatelio.android.pager.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Transforms the pages in a ViewPager by not transforming them at all.
 */
public class NullPageTransform implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Resets the page on every frame so that transforms set earlier do not remain.
        Util.resetTransformations(view);
    }
}
