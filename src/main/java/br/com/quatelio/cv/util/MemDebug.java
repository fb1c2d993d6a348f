/*
 * Estimates how much heap is left, checks whether a bitmap of a given size and config fits with a
 * safety margin, and logs Java and native heap figures.
 */
package br.com.quatelio.cv.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

public class MemDebug {

	private static final String TAG = "MemDebug";
	private static final float MB = 1024.0f * 1024.0f;
	
	/**
	 * Bits per pixel; configs not listed are treated as 32.
	 */
	private static long bpp(Bitmap.Config config) {
		long bpp;
		switch(config) {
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
		}
		
		return bpp;
	}
	
	public static long available() {
		long max = Runtime.getRuntime().maxMemory();
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long nativeAlloc = Debug.getNativeHeapAllocatedSize();

		long available;
		// Before Honeycomb, bitmap pixels lived in the native heap, so native allocations are also
		// subtracted from the Java limit.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			available = max - total + free;
		} else {
			available = max - (total + nativeAlloc);
		}

		return available;
	}
	
	/**
	 * The long cast avoids int overflow. Example: 1000x1000 ARGB_8888 needs 4,000,000 bytes, plus
	 * a reserve of max(1 MB, 10% of max heap), which is 6.4 MB for a 64 MB heap.
	 */
	public static boolean isEnough(int width, int height, Bitmap.Config config) {
		long required = (long)width * height * bpp(config) / 8;
		long minRemaining = (long) Math.max(1*MB, 0.10 * Runtime.getRuntime().maxMemory());
		return available() > required+minRemaining;
	}
	
	public static void log() {
		long max = Runtime.getRuntime().maxMemory();
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long nativeSize = Debug.getNativeHeapSize();
		long nativeAlloc = Debug.getNativeHeapAllocatedSize();
		long nativeFree = Debug.getNativeHeapFreeSize();

		Log.d(TAG, String.format("Memory (Max)         : %6.3f Mb", max / MB));
		Log.d(TAG, String.format("Memory (Total)       : %6.3f Mb", total / MB));
		Log.d(TAG, String.format("Memory (Free)        : %6.3f Mb", free / MB));
		Log.d(TAG, String.format("Native Heap (Size)   : %6.3f Mb", nativeSize / MB));
		Log.d(TAG, String.format("Native Heap (Alloc.) : %6.3f Mb", nativeAlloc / MB));
		Log.d(TAG, String.format("Native Heap (Free)   : %6.3f Mb", nativeFree / MB));
	}
}
