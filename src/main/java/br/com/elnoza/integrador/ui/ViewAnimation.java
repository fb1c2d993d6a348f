/*
 * Expand grows a view's layout height from 1 px to its wrapped height. Collapse shrinks it from
 * its current height and then sets it GONE. Both work by rewriting layoutParams.height on every
 * animation frame and requesting layout. The duration is proportional to the distance in dp, at
 * DP_POR_MS dp per millisecond.
 */
package br.com.elnoza.integrador.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animações de expandir e recolher a altura de uma view.
 */
public class ViewAnimation {

    /**
     * Animation speed in dp per millisecond; a larger value gives shorter animations.
     */
    private static final float DP_POR_MS = 1f;

    public static void expand(final View view) {
        // Measures at the parent's current width with unbounded height to learn the wrapped height
        // before the view is shown; the parent must already be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int alvo = view.getMeasuredHeight();
        // Shrinks the view to 1 px before making it visible, so it does not appear at full height
        // before the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                // On the last frame WRAP_CONTENT is restored, so the view can still follow later
                // changes in its content.
                view.getLayoutParams().height = t == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (alvo * t);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duracao(view, alvo));
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        // Starts from the last measured height, so the view should already have been laid out.
        final int inicial = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                if (t == 1) {
                    // The final frame only hides the view; its height stays at the last frame's
                    // value until expand sets it again.
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = inicial - (int) (inicial * t);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duracao(view, inicial));
        view.startAnimation(animation);
    }

    private static long duracao(View view, int altura) {
        // Converts pixels to dp and divides by the speed; 300 px at density 2 is 150 dp, so 150
        // ms.
        return (long) (altura / view.getContext().getResources().getDisplayMetrics().density / DP_POR_MS);
    }
}
