package com.googlecode.tesseract.android;

import android.os.Build;
import android.util.Log;

/**
 * Native Library wrapper for handling library support and loading the
 * Tesseract shared library.
 */
class NativeLib {

	private static final String LOG_TAG = "TesseractNative";
	private static boolean LOAD_FINISHED = false;
	private static boolean LOADED = false;

	static {
		loadLib();
	}

	/**
	  * Whether or not the the native library is supported on this device.
	  */
	public static boolean isSupported(  ) {
		return LOADED;
	}

	public static boolean loadLib(  ){
		if( LOAD_FINISHED ){
			return LOADED;
		}else{
			boolean loaded = false;

		    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
			    try {
				    System.loadLibrary( "lept" );
				    System.loadLibrary( "tess" );
	
				    loaded = true;
				} catch( UnsatisfiedLinkError e ){
					Log.w( LOG_TAG,
						"CPU not supported" );
				}
			}else{
				Log.w( LOG_TAG,
					"Android version not supported" );
			}
			LOADED = loaded;
			LOAD_FINISHED = true;
	
			return LOADED;
		}
	}
}
