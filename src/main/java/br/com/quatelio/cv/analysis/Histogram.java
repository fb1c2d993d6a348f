/*
 * Builds 256-bin histograms from byte or packed int pixel data, over a whole buffer or over a
 * rectangle of one channel. The public methods first check the output arrays. They then use the
 * native routines when NativeLib reports support and the Java loops otherwise; the rectangle
 * versions always use Java. The Java loops zero the first 256 bins before counting, so earlier
 * contents are overwritten rather than added to.
 */
package br.com.quatelio.cv.analysis;

import br.com.quatelio.cv.NativeLib;

public class Histogram {

	static {
		// Tries the library load when the class initializes, before any native method can be
		// reached.
		NativeLib.load();
	}
	
	private Histogram() {
		// Não pode instanciar classe
	}
	
	public static void calculate(byte[] gray, int[] histogram) {
		
		// O tamanho precisa ser maior ou igual a 256
		checkHistogramLength(histogram, false);
		
		if (NativeLib.isSupported()) {
			nCalculate(gray, histogram);
		} else {
			// Rodar java opt
			jCalculate(gray, histogram, 1, 0);
		}
	}
	
	public static void calculate(byte[] gray, int[] histogram, int width, int height, int left,
			int top, int rectWidth, int rectHeight) {
		
		// O tamanho precisa ser maior ou igual a 256
		checkHistogramLength(histogram, false);
		
		// Rodar java opt
		jCalculate(gray, histogram, 1, 0, width, height, left, top, rectWidth,
				rectHeight);
	}
	
	/**
	 * @param bytesPerPixel número de bytes por pixel
	 * @param channel pode ser de 0 até bytesPerPixel-1
	 */
	public static void calculate(byte[] data, int[] histogram,
			int bytesPerPixel, int channel, int width, int height, int left,
			int top, int rectWidth, int rectHeight) {
		
		// O tamanho precisa ser maior ou igual a 256
		checkHistogramLength(histogram, false);
		
		// A bytesPerPixel of 0 also fails here, because channel would then be >= it.
		if (channel >= bytesPerPixel || channel < 0 || bytesPerPixel < 0) {
			throw new IllegalArgumentException("Invalid channels");
		}
		
		// Rodar java opt
		jCalculate(data, histogram, bytesPerPixel, channel, width, height, left, top, rectWidth,
				rectHeight);
	}
	
	/**
	 * Treats data as interleaved 4-byte pixels whose bytes 0 to 3 go to r, g, b and a; any output
	 * may be null to skip that channel.
	 */
	public static void calculate4(byte[] data, int[] r, int[] g, int[] b, int[] a) {
		
		// O tamanho precisa ser maior ou igual a 256
		checkHistogramLength(r, true);
		checkHistogramLength(g, true);
		checkHistogramLength(b, true);
		checkHistogramLength(a, true);
		
		// Rodar nativo
		if (NativeLib.isSupported()) {
			nCalculate4(data, r, g, b, a);
		} else {
			jCalculate4(data, r, g, b, a);
		}
	}

	public static void calculate4(int[] rgba, int[] r, int[] g, int[] b, int[] a) {
		
		// O tamanho precisa ser maior ou igual a 256
		checkHistogramLength(r, true);
		checkHistogramLength(g, true);
		checkHistogramLength(b, true);
		checkHistogramLength(a, true);
		
		// Rodar nativo
		if (NativeLib.isSupported()) {
			nCalculateInt(rgba, r, g, b, a);
		} else {
			jCalculateInt(rgba, r, g, b, a);
		}
	}
	
	private static void jSetZero(int[] out) {

		for (int i=0; i<256; i++) {
			out[i] = 0;
		}
		
	}
	
	
	private static void jCalculate(byte[] data, int[] out, int pixelWidth, int offset) {
		
		// Zera histograma
		jSetZero(out);
		
		for (int i=0; i<data.length; i+=pixelWidth) {
			// The mask turns the signed byte into 0..255, e.g. byte -1 is counted in bin 255.
			out[0xFF & data[i+offset]]++;
		}
		
	}
	
	private static void jCalculate(byte[] data, int[] out, int pixelWidth, int offset,
			int width, int height, int left, int top, int rectWidth, int rectHeight) {
		
		// Zera histograma
		jSetZero(out);

		int right = left + rectWidth;
		int bottom = top + rectHeight;
		
		for (int y=top; y<bottom; y++) {
			
			// Start of row y inside the rectangle; e.g. width 100, left 10, y 2, pixelWidth 4 and
			// offset 1 give (200+10)*4+1 = 841.
			int i = (y*width + left)*pixelWidth + offset;
			
			for (int x=left; x<right; x++) {
				out[0xFF & data[i]]++;
				i += pixelWidth;
			}
			
		}
		
	}
	
	private static void jCalculate4(byte[] data, int[] r, int[] g, int[] b, int[] a) {

		if (r != null) {
			jCalculate(data, r, 4, 0);
		}
		if (g != null) {
			jCalculate(data, g, 4, 1);
		}
		if (b != null) {
			jCalculate(data, b, 4, 2);
		}
		if (a != null) {
			jCalculate(data, a, 4, 3);
		}
		
	}

	
	private static void jCalculateInt(int[] data, int[] r, int[] g, int[] b, int[] a) {

		// Clears only the outputs that were requested.
		for (int i=0; i<256; i++) {
			if (r != null) {
				r[i] = 0;
			}
			if (g != null) {
				g[i] = 0;
			}
			if (b != null) {
				b[i] = 0;
			}
			if (a != null) {
				a[i] = 0;
			}
		}
		
		for (int i=0; i<data.length; i++) {
			if (r != null) {
				// Channels come from the int's bytes, high to low: 0xFF8040C0 counts r 255, g 128,
				// b 64 and a 192, and the mask removes the sign bits left by the arithmetic shift.
				r[0xFF & (data[i]>>24)]++;
			}
			if (g != null) {
				g[0xFF & (data[i]>>16)]++;
			}
			if (b != null) {
				b[0xFF & (data[i]>>8)]++;
			}
			if (a != null) {
				a[0xFF & data[i]]++;
			}
		}
		
	}
	
	
	/**
	 * Null is allowed only for optional outputs; longer arrays are accepted, but the Java paths
	 * use only their first 256 entries.
	 */
	private static void checkHistogramLength(int[] h, boolean isOptional) {
		if (h == null && !isOptional) {
			throw new NullPointerException("null output");
		}
		if (h != null && h.length < 256) {
			throw new IllegalArgumentException("length < 256");
		}
	}
	
	
	/**
	 * JNI entry points bound from the library that NativeLib loads; they are called only after
	 * isSupported returns true.
	 */
	private native static void nCalculate(byte[] gray, int[] histogram);
	private native static void nCalculate4(byte[] data, int[] r, int[] g, int[] b, int[] a);
	private native static void nCalculateInt(int[] rgba, int[] r, int[] g, int[] b, int[] a);

}
