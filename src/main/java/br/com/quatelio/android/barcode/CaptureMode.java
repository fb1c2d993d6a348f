/*
 * Two capture modes with stable int codes for parse to map back; isRealTime decides whether
 * CameraHolder uses the video or the picture focus list.
 */
package br.com.quatelio.android.barcode;

public enum CaptureMode {

	RealTime(1, true), Picture(2, false);

	public final int intValue;
	public final boolean isRealTime;

	/**
	 * Only 1 and 2 are accepted; any other value throws IllegalArgumentException.
	 */
	public static CaptureMode parse(int value) {
		CaptureMode result;

		switch (value) {
		case 1:
			result = RealTime;
			break;
		case 2:
			result = Picture;
			break;
		default:
			throw new IllegalArgumentException("Invalid int value: " + value);
		}

		return result;
	}

	private CaptureMode(int value, boolean isRealTime) {
		intValue = value;
		this.isRealTime = isRealTime;
	}
}
