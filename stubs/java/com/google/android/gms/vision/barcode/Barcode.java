// Stand-in for Google Play services' vision Barcode (a host on the device): a decoded barcode.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int CODE_39 = 2;
    public static final int CODABAR = 8;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
