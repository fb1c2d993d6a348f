// Stand-in for tess-two's TessBaseAPI (the native Tesseract OCR engine, which can't load on the
// JVM): the rest of the fork whose NativeLib and CharChoice the project holds. isSupported() asks
// NativeLib whether the native libraries loaded; without them the engine recognises nothing: the
// text is empty, the confidences zero and the iterator has no items.
package com.googlecode.tesseract.android;

public class TessBaseAPI {

    public static final class PageSegMode {
        public static final int PSM_SINGLE_BLOCK = 6;

        private PageSegMode() {
        }
    }

    public static final class PageIteratorLevel {
        public static final int RIL_TEXTLINE = 2;

        private PageIteratorLevel() {
        }
    }

    public static boolean isSupported() {
        return NativeLib.isSupported();
    }

    public boolean init(String datapath, String language) {
        return isSupported();
    }

    public boolean setVariable(String var, String value) {
        return false;
    }

    public void setPageSegMode(int mode) {
    }

    public void setImage(byte[] imagedata, int width, int height, int bpp, int bpl) {
    }

    public String getUTF8Text() {
        return "";
    }

    public int meanConfidence() {
        return 0;
    }

    public int[] wordConfidences() {
        return new int[0];
    }

    public ResultIterator getResultIterator() {
        return new ResultIterator();
    }

    public void clear() {
    }

    public void end() {
    }
}
