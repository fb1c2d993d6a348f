/*
 * Estimates and logs heap headroom for bitmap allocation on Android. isEnough turns a bitmap's
 * size and config into a byte count through bpp, adds a safety margin, and compares the total
 * against available(), which reads Runtime and native-heap figures. log prints the same kinds of
 * figures in megabytes. Every method is static and keeps no state between calls.
 */
package br.com.quatelio.android.debug;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

public class MemDebug {

    private static final String TAG = "MemDebug";
    /**
     * Bytes per megabyte as a float, so the divisions in log keep their fractions and the margin
     * in isEnough has a floor of one megabyte.
     */
    private static final float MB = 1024f * 1024f;

    /**
     * Returns bits, not bytes, per pixel; ARGB_8888 and any config not listed both count as 32
     * bits.
     */
    private static long bpp(final Bitmap.Config config) {

        final long bpp;

        switch (config) {
            case ALPHA_8:
                bpp = 8L;
                break;
            case ARGB_4444:
            case RGB_565:
                bpp = 16L;
                break;
            case ARGB_8888:
            default:
                bpp = 32L;
                break;

        }

        return bpp;
    }

    /**
     * available memory to allocate.
     */
    public static long available() {

        final long
                max_heap_size = Runtime.getRuntime().maxMemory(),
                total_heap_size = Runtime.getRuntime().totalMemory(),
                free_heap_size = Runtime.getRuntime().freeMemory(),
                native_heap_size = Debug.getNativeHeapAllocatedSize();

        long sum = 0;

        // From Honeycomb on, headroom is the heap limit minus the part in use (total minus free);
        // before that, allocated native heap is also subtracted from the limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sum = max_heap_size - total_heap_size + free_heap_size;
        else
            sum = max_heap_size - (total_heap_size + native_heap_size);

        return sum;
    }

    /**
     * tells whether there is enough memory to allocate {@code width} x
     * {@code height} pixels from bitmap memory.
     */
    public static boolean isEnough(final int width, final int height,
                                   final Bitmap.Config config) {

        // Widening to long before multiplying keeps large sizes from overflowing int, and dividing
        // by 8 turns bits into bytes: 1000x1000 ARGB_8888 gives 1,000,000*32/8 = 4,000,000 bytes.
        // The margin is the larger of 1 MB and 10% of the heap limit, so a 64 MB limit yields
        // 6,710,886 bytes after the cast truncates 6,710,886.4.
        final long
                bytes = (long) width * (long) height * bpp(config) / 8L,
                buffer = (long) Math.max(MB,
                        Runtime.getRuntime().maxMemory() * 0.1);

        final boolean enough;

        // The comparison is strict, so headroom exactly equal to bytes plus margin counts as not
        // enough.
        enough = available() > bytes + buffer;

        return enough;

    }

    /**
     * log memory information.
     */
    public static void log() {

        final long
                max_heap_size = Runtime.getRuntime().maxMemory(),
                total_heap_size = Runtime.getRuntime().totalMemory(),
                free_heap_size = Runtime.getRuntime().freeMemory();

        final long
                native_heap_size = Debug.getNativeHeapSize(),
                native_heap_allocated_size = Debug
                        .getNativeHeapAllocatedSize(),
                native_heap_free_size = Debug.getNativeHeapFreeSize();

        // Each value is divided by MB and printed with three decimals, right-aligned in a
        // six-character field.
        Log.d(TAG, String.format("Memory (Max)         : %6.3f Mb", (float) max_heap_size / MB));
        Log.d(TAG, String.format("Memory (Total)       : %6.3f Mb", (float) total_heap_size / MB));
        Log.d(TAG, String.format("Memory (Free)        : %6.3f Mb", (float) free_heap_size / MB));
        Log.d(TAG, String.format("Native Heap (Size)   : %6.3f Mb", (float) native_heap_size / MB));
        Log.d(TAG, String.format("Native Heap (Alloc.) : %6.3f Mb", (float) native_heap_allocated_size / MB));
        Log.d(TAG, String.format("Native Heap (Free)   : %6.3f Mb", (float) native_heap_free_size/ MB));


    }
}
