/*
 * Robolectric test that dragging across ColorPickerView's saturation/value field reports one
 * colour per touch event through its Listener.
 */
package br.com.quatelio.android.colorpicker;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {

    @Test
    public void dragOnTheSaturationValueFieldReportsEachColour() {
        ColorPickerView view = new ColorPickerView(RuntimeEnvironment.getApplication());
        // A fixed 300x300 layout gives the touch coordinates below a known place in the view.
        view.layout(0, 0, 300, 300);
        final List<Integer> colours = new ArrayList<Integer>();
        view.setListener(new ColorPickerView.Listener() {
            @Override
            public void onColorChanged(float[] hsv, int rgb) {
                colours.add(rgb);
            }
        });

        long t = SystemClock.uptimeMillis();
        // Top-left corner: no saturation, full value; then dragged right past the field (clamped
        // to full saturation, staying in the field though the hue bar lies there).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 299, 0, 0));

        // Two events and two colours: DOWN at the corner gives white, and MOVE at x=299 gives full
        // saturation, which is red.
        assertEquals(2, colours.size());
        assertEquals(Color.WHITE, (int) colours.get(0));
        assertEquals(Color.RED, (int) colours.get(1));
        assertEquals(Color.RED, view.getColorRGB());
    }
}
