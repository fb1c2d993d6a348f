package br.com.quatelio.chequeocr2;

/**
 * Chooses which images are produced; by default only the rectified and binarized bitmaps are.
 */
public class OutputFormat {

    public boolean rectifiedBitmap = true; // Default Output
    public boolean grayscaleBitmap = false; // Default Output
    public boolean binarizedBitmap = true; // Default Output

    public boolean rectifiedBytes = false; // Default Output
    public boolean grayscaleBytes = false; // Default Output
    public boolean binarizedBytes = false; // Default Output
}
