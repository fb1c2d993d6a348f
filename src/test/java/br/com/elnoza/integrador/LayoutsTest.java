/*
 * A Robolectric test that inflates every layout resource into a set-up AppCompat activity. It
 * fails once at the end, listing every layout that threw, rather than stopping at the first.
 */
package br.com.elnoza.integrador;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout inflates in an AppCompat activity with the view classes it names.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup because AppCompat activities require one when
        // they are created.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        List<String> failed = new ArrayList<>();
        // Each public static field of R.layout is a layout id, read by reflection with
        // getInt(null).
        for (Field f : R.layout.class.getFields()) {
            try {
                // The FrameLayout parent gives layout params something to resolve against.
                // Throwable is caught so that errors such as missing view classes are collected
                // too.
                activity.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                failed.add(f.getName() + ": " + t);
            }
        }
        // The failure message lists each failed layout with its exception.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
