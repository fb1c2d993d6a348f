/*
 * Wraps a Bitmap as an input frame. copyToGLImage writes the bitmap into the given image.
 * copyToBitmap ignores its argument and returns the wrapped bitmap itself.
 */
package br.com.quatelio.cv.thread;

import android.graphics.Bitmap;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.util.BitmapConverter;

/**
 * Definição da classe {@link InputImage} para objeto {@link Bitmap}.
 *
 */
public class InputImageBitmap extends InputImage {
	
	private Bitmap mBitmap;
	private byte[] mTempGray;
		
	public InputImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	@Override
	public int getWidth() {
		return mBitmap.getWidth();
	}
	@Override
	public int getHeight() {
		return mBitmap.getHeight();
	}
	public Bitmap getBitmap() {
		return mBitmap;
	}
	@Override
	public byte[] getGrayscaleBytes() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();		
		
		// Converted only on the first call and cached at one byte per pixel, so a 640x480 bitmap
		// gives a 307,200-byte array; unlinkData drops the cache.
		if (mTempGray == null) {
			mTempGray = new byte[w*h];
			BitmapConverter.bitmapToGray(mBitmap, mTempGray);
		}
		return mTempGray;
	}
	@Override
	public GLImage copyToGLImage(GLImage output) {
		output.write(mBitmap);
		return output;
		
	}
	@Override
	public Bitmap copyToBitmap(Bitmap output) {
		return mBitmap;
	}
	@Override
	public void unlinkData() {
		setCustomData(null);
		mBitmap = null;
		mTempGray = null;
	}
}
