/*
 * Robolectric test of DepthPageTransformer on a 100x100 view: its properties at position 0.5, and
 * their reset off screen.
 */
package br.com.quatelio.android.pager.transform;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepthPageTransformerTest {

    @Test
    public void setsThePagePropertiesForItsPositionAndResetsThemOffScreen() {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 100, 100);
        DepthPageTransformer transformer = new DepthPageTransformer();

        transformer.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 1e-4f);
        // With a width of 100, -50 is the width times -0.5.
        assertEquals(-50f, page.getTranslationX(), 1e-4f);
        assertEquals(0.875f, page.getScaleX(), 1e-4f);
        assertEquals(0.875f, page.getScaleY(), 1e-4f);

        // Position -2 lies outside [-1, 1], so alpha, translation and scale go back to 0, 0 and 1.
        transformer.transformPage(page, -2f);
        assertEquals(0f, page.getAlpha(), 0f);
        assertEquals(0f, page.getTranslationX(), 0f);
        assertEquals(1f, page.getScaleX(), 0f);
    }
}
