/*
 * Wraps one frame for ZXing decoding. Raw camera bytes (NV21 only, with the framing rectangle) or
 * a Bitmap become a MatrixLuminanceSource, which is wrapped at once in a ThresholdBinarizer-backed
 * BinaryBitmap. When a Reparador is supplied, buildFixedBinaryBitmap runs it over the same source
 * and binarizes the result with a threshold the caller chooses. clear() drops the source, the
 * fixer and the bitmap but keeps the dimensions and the capture mode.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import br.com.quatelio.android.barcode.lumsource.LuminanceSourceUtils;
import br.com.quatelio.android.barcode.lumsource.MatrixLuminanceSource;

import com.google.zxing.BinaryBitmap;

public class BarcodeMessage {
	private Reparador fixer;
	private BinaryBitmap binaryBitmap;
	private MatrixLuminanceSource source;
	private int width;
	private int height;
	private CaptureMode captureMode;
	
	public BarcodeMessage(byte[] rawData,  int width, int height, int format, Reparador fixer, Rect framingRect, CaptureMode captureMode)
	{
		this.width = width;
		this.height = height;
		this.fixer = fixer;
		
		source = fromRaw(rawData, width, height, format, framingRect);
		binaryBitmap = new BinaryBitmap(new ThresholdBinarizer(source));
		this.captureMode = captureMode;
	}
	
	public BarcodeMessage(Bitmap passedBitmap, Reparador fixer, CaptureMode captureMode)
	{
		this.width = passedBitmap.getWidth();
		this.height = passedBitmap.getHeight();

		this.fixer = fixer;
		
		this.source = LuminanceSourceUtils.bitmapToMatrix(passedBitmap);
		
		binaryBitmap = new BinaryBitmap(new ThresholdBinarizer(source));
		this.captureMode = captureMode;
	}
	
	public void clear()
	{
		source = null;
		fixer = null;
		binaryBitmap = null;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public MatrixLuminanceSource getSource() {
		return source;
	}
	
	public BinaryBitmap getBinaryBitmap() {
		return binaryBitmap;
	}
	
	public CaptureMode getCaptureMode() {
		return captureMode;
	}
	
	public boolean canFix()
	{
		return fixer != null;
	}
	
	public BinaryBitmap buildFixedBinaryBitmap(int threshold)
	{
		if(!canFix())
			return null;
		
		// Repairs the stored source on every call, building a new BinaryBitmap each time. After
		// clear() the fixer is null, so the method returns null before it reaches repair.
		MatrixLuminanceSource fixedSource = fixer.repair(source);
		
		return new BinaryBitmap(new ThresholdBinarizer(fixedSource, threshold));
	}
	
	private static MatrixLuminanceSource fromRaw(byte[] rawData, int width,
			int height, int format, Rect framingRect) {
		// Only NV21 is accepted. Any other format throws IllegalArgumentException from inside the
		// constructor, so no message is built.
		switch(format)
		{
		case ImageFormat.NV21:
			return LuminanceSourceUtils.yuvToMatrix(rawData, width, height, framingRect);
		default:
			throw new IllegalArgumentException("Unsupported picture format: " + format);
		}
	}
}
