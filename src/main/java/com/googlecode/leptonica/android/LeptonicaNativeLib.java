package com.googlecode.leptonica.android;

import android.os.Build;
import android.util.Log;

/**
 * Native library wrapper that loads the <b>lept</b> shared library and
 * allows easy checking if it is supported on the current device.
 */
public class LeptonicaNativeLib {

	private static final String LOG_TAG = "LeptonicaNative";
	private static Boolean sInitialized = null;

	static {
		loadLib();
	}

	private LeptonicaNativeLib() {
	}

	/**
	 * Whether or not the the native library is supported on this device.
	 */
	public static boolean isSupported() {
		return loadLib();
	}
	
	public static boolean loadLib() {
		if (sInitialized == null) {
			sInitialized = true;
			sInitialized &= Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
			sInitialized &= loadLib("lept");
		}
		return sInitialized;
	}

	private static boolean loadLib(String lib) {
		boolean loaded = true;
		try {
			System.loadLibrary(lib);
		} catch (UnsatisfiedLinkError e) {
			Log.i(LOG_TAG, "Biblioteca não suportada: " + lib);
			Log.i(LOG_TAG, "Causa: " + e.getMessage());
			loaded = false;
		}
		return loaded;
	}
}
