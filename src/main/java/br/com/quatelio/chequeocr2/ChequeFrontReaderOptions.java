/*
 * Computes the band that holds the coded line as fixed fractions of the output cheque size, once,
 * in each constructor. The reader and its worker thread take their crop and buffer sizes from
 * these values.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Rect;

public class ChequeFrontReaderOptions extends ChequeBaseOptions {
	private static final float CMC7_X = 0.014619883f;
	private static final float CMC7_Y = 0.7939189f;
	private static final float CMC7_W = 0.80409354f;
	private static final float CMC7_H = 0.17736487f;
	private int mCmc7x = 0;
	private int mCmc7y = 0;
	private int mCmc7w = 0;
	private int mCmc7h = 0;
	public boolean ignoreCmc7 = false;
	
	public ChequeFrontReaderOptions() {
		super();
		calculateCmc7position();
	}
	
	public ChequeFrontReaderOptions(float dpi, float widthInMm, float heightInMm) {
		super(dpi, widthInMm, heightInMm);
		calculateCmc7position();
	}
	
	public ChequeFrontReaderOptions(float dpi) {
		super(dpi);
		calculateCmc7position();
	}
	
	/**
	 * Each value is rounded from a fraction of the output size: for an output of 1000 × 1000 this
	 * gives x 15, y 794, width 804 and height 177. Later changes to the output size do not update
	 * them.
	 */
	private void calculateCmc7position() {
		mCmc7x = Math.round(CMC7_X * outputWidth);
		mCmc7y = Math.round(CMC7_Y * outputHeight);
		mCmc7w = Math.round(CMC7_W * outputWidth);
		mCmc7h = Math.round(CMC7_H * outputHeight);
	}
	
	public Rect getCmc7Rect() {
		return new Rect(mCmc7x, mCmc7y, mCmc7x+mCmc7w, mCmc7y+mCmc7h);
	}
	
	public int getCmc7X() {
		return mCmc7x;
	}
	
	public int getCmc7Y() {
		return mCmc7y;
	}
	
	public int getCmc7Width() {
		return mCmc7w;
	}
	
	public int getCmc7Height() {
		return mCmc7h;
	}
}
