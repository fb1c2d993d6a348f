package br.com.quatelio.android.pager.transform;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Helpers shared by the page transformers.
 */
class Util {

    /**
     * @return true when the View property setters (alpha, scale, translation, rotation) exist.
     */
    static boolean isHoneycombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Puts back the neutral values of every property the transformers set, so a page shows none
     * of the transformation applied for its previous position.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void resetTransformations(View view) {
        if (isHoneycombOrHigher()) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setRotation(0f);
            view.setRotationX(0f);
            view.setRotationY(0f);
        }
    }
}
