/*
 * Frame handed to the worker's execute: subclasses expose its size, its grayscale bytes and copies
 * to a Bitmap or GL image, and carry a caller-supplied object until unlinkData drops the frame's
 * references.
 */
package br.com.quatelio.cv.thread;

import android.graphics.Bitmap;

import br.com.quatelio.cv.gl.GLImage;

/**
 * Imagem de entrada para processamento.
 *
 */
public abstract class InputImage {
	private Object mCustomData;
	
	public void setCustomData(Object customData) {
		mCustomData = customData;
	}
	public Object getCustomData() {
		return mCustomData;
	}

	public abstract Bitmap copyToBitmap(Bitmap output);
	
	public abstract GLImage copyToGLImage(GLImage output);
	
	public abstract int getWidth();
	
	public abstract int getHeight();
	
	public abstract byte[] getGrayscaleBytes();
	
	public abstract void unlinkData();
	
}
