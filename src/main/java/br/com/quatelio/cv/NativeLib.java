/*
 * Tries to load the ScopusCv JNI library and caches the outcome, so once INITIALIZED is set, calls
 * return the stored flag without trying again.
 */
package br.com.quatelio.cv;

import android.util.Log;

public class NativeLib {

	private static boolean INITIALIZED = false;
	private static boolean JNI_LOADED = false;
	private static Object LOCK = new Object();
	
	private NativeLib() {}
	
	public static boolean load() {
		if (INITIALIZED) {
			return JNI_LOADED;
		} else {
			synchronized(LOCK) {
				try {
					System.loadLibrary("ScopusCv");
					JNI_LOADED = true;
				} catch (UnsatisfiedLinkError e) {
					// A failed load is only logged; INITIALIZED is still set, so JNI_LOADED stays
					// false for the rest of the process.
					Log.w("ScopusCvLib", "Native lib not supported", e);
				}
				INITIALIZED = true;
			}
			return JNI_LOADED;
		}
	}
	
	/**
	 * Loads the shared library if needed and tells whether it is available.
	 */
	public static boolean isSupported() {
		return load();
	}
	
}
