/*
 * Logs the Java heap, the native heap and the device's memory class and availability to logcat at
 * debug level. Small helpers get the ActivityManager from a Context and return -1 or null when it
 * cannot be obtained. log reads Runtime and Debug counters at the moment it is called. logSystem
 * combines the helper results into one block that starts with a separator line.
 */
package br.com.quatelio.chequeocr2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.util.Locale;

/**
 * Utility class to help debug memory usage
 */
/*package*/ class MemoryDebug {

    /**
     * Bytes per megabyte as a float, so dividing a byte count by it gives fractional megabytes;
     * e.g. 3,145,728 / MB = 3.000.
     */
    private static final float MB = 1024.0f * 1024.0f;

    /**
     * Returns null when context is null, so every caller tests the result before using it.
     */
    public static ActivityManager getActivityManager(Context context) {
        ActivityManager am = null;
        if (context != null) {
            am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return am;
    }

    /**
     * Fills the caller's MemoryInfo when one is given, so repeated calls can reuse one object, and
     * allocates one when result is null; with no ActivityManager it returns null even if an object
     * was passed in.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context, ActivityManager.MemoryInfo result) {
        ActivityManager am = getActivityManager(context);
        if (am != null) {
            if (result == null) {
                result = new ActivityManager.MemoryInfo();
            }
            am.getMemoryInfo(result);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Per-app heap limit in megabytes, or -1 when there is no ActivityManager.
     */
    public static int getMemoryClass(Context context) {
        ActivityManager am = getActivityManager(context);
        return (am != null ? am.getMemoryClass() : -1);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getLargeMemoryClass(Context context) {
        // getLargeMemoryClass exists only from Honeycomb on, so older devices get -1, the same as
        // a missing manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = getActivityManager(context);
            if (am != null) {
                return am.getLargeMemoryClass();
            }
        }
        return -1;
    }

    /**
     * The message, when not null, is logged after the separator and before the six figures, each
     * in megabytes to three decimals.
     */
    public static void log(String tag, String message) {
        // Get the memory usages
        long maxMemory  = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        // Get the native heap usages
        long nativeHeapSize = Debug.getNativeHeapSize();
        long allocNativeHeapSize = Debug.getNativeHeapAllocatedSize();
        long freeNativeHeapSize = Debug.getNativeHeapFreeSize();

        // Log to logcat
        Log.d(tag, "********************************************");

        if (message != null) {
            Log.d(tag, message);
        }

        // Locale.US keeps the decimal point as '.' whatever the device locale is.
        Log.d(tag, String.format(Locale.US, "Memory (Max)         : %6.3f Mb", maxMemory / MB));
        Log.d(tag, String.format(Locale.US, "Memory (Total)       : %6.3f Mb", totalMemory / MB));
        Log.d(tag, String.format(Locale.US, "Memory (Free)        : %6.3f Mb", freeMemory / MB));
        Log.d(tag, String.format(Locale.US, "Native Heap (Size)   : %6.3f Mb", nativeHeapSize / MB));
        Log.d(tag, String.format(Locale.US, "Native Heap (Alloc.) : %6.3f Mb", allocNativeHeapSize / MB));
        Log.d(tag, String.format(Locale.US, "Native Heap (Free)   : %6.3f Mb", freeNativeHeapSize / MB));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void logSystem(String tag, String message, Context context) {
        if (context != null) {
            int memoryClass = getMemoryClass(context);
            int largeMemoryClass = getLargeMemoryClass(context);
            ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context, null);

            Log.d(tag, "********************************************");

            if (message != null) {
                Log.d(tag, message);
            }

            Log.d(tag, "Memory class    : " + memoryClass + " MBytes");
            Log.d(tag, "Memory class (L): " + largeMemoryClass + " MBytes");
            // availMem is a long divided by the float MB, so this prints a float with default
            // formatting rather than fixed decimals.
            Log.d(tag, "Memory available: " + memoryInfo.availMem / MB + " MBytes");

            // totalMem is read only on Jelly Bean and later, which matches the TargetApi
            // annotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(tag, "Total available : " + memoryInfo.totalMem / MB + " MBytes");
            }

            Log.d(tag, "Is Low Memory   : " + memoryInfo.lowMemory);
        }
    }
}
