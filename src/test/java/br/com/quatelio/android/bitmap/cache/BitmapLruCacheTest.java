/*
 * Robolectric test that BitmapLruCache, sized in bytes, evicts the least recently used drawable
 * and recycles its bitmap.
 */
package br.com.quatelio.android.bitmap.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapLruCacheTest {

    private static CacheableBitmapDrawable drawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each drawable wraps a 10x10 ARGB bitmap under RecyclePolicy.ALWAYS, so all three have
        // the same memory size.
        return new CacheableBitmapDrawable(res, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                RecyclePolicy.ALWAYS);
    }

    @Test
    public void evictsTheLeastRecentlyUsedWhenOverItsSizeInBytes() {
        CacheableBitmapDrawable a = drawable(), b = drawable(), c = drawable();
        // The budget fits exactly two drawables.
        BitmapLruCache<String> cache = new BitmapLruCache<String>(2 * a.getMemorySize());
        cache.putCached("a", a);
        cache.putCached("b", b);
        // Reading "a" makes it the most recently used, so adding "c" must evict "b".
        cache.get("a");
        cache.putCached("c", c);

        assertNull(cache.get("b"));
        assertTrue(b.getBitmap().isRecycled());
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertFalse(a.getBitmap().isRecycled());
    }
}
