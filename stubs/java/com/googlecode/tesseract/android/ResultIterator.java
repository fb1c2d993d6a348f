// Stand-in for tess-two's ResultIterator (the native Tesseract OCR engine, which can't load on the
// JVM): iterates over the recognised items, of which there are none here.
package com.googlecode.tesseract.android;

public class ResultIterator {

    public void begin() {
    }

    public boolean next(int level) {
        return false;
    }

    public String getUTF8Text(int level) {
        return null;
    }

    public float confidence(int level) {
        return 0f;
    }

    public int[] getBoundingBox(int level) {
        return new int[4];
    }

    public void free() {
    }
}
