/*
 * Runs Canny edge detection on a byte image through the native library only, with no Java path.
 */
package br.com.quatelio.cv.imgproc;

import br.com.quatelio.cv.NativeLib;

public class Canny {
	
	static {
		NativeLib.load();
	}
	
	private Canny() {}

	public static boolean execute(byte[] src, byte[] dst, int width, int height,
			double tlow, double thigh, int apertureSize) {
		// Returning false tells callers that no edges were computed.
		if (!NativeLib.isSupported()) {
			return false;
		} else {
			nExecute(src, dst, width, height, tlow, thigh, apertureSize);
			return true;
		}
	}
	private static native void nExecute(byte[] src, byte[] dst, int width, int height,
			double tlow, double thigh, int apertureSize);
}
