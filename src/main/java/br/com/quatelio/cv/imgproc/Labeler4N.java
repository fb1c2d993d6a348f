/*
 * Labels the 4-connected regions of a one-byte-per-pixel image, where 0 is foreground and any
 * other value is background label 0. Each execute method runs the native code when it is supported
 * and otherwise a Java two-pass labeler, which returns pixel counts indexed by label. The
 * constructors run this once and keep the label map and counts for lookups by position. The paint
 * methods turn a label map into a four-byte-per-pixel picture with one colour per label.
 */
package br.com.quatelio.cv.imgproc;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.cv.util.ArrayAllocator;

public class Labeler4N {
	public static final int LABEL_BG = 0;
	
	/**
	 * Colours are cycled by label: label 1 takes the first entry, and label 13 wraps back to it.
	 */
	private static final int[] COLORS = {
		0x2DB1CB, 0xACDA22, 0xEBCF1E, 0xEB1E1E, 0x6265D6, 
		0xFF9900, 0x991399, 0x2A834E, 0xFA83C0, 0xF6B85A,
		0x814A19, 0x9F9F9F};
	
	static {
		NativeLib.load();
	}
	
	private int[] mLabels;
	/**
	 * In the Java path, entry 0 counts background pixels and entry k counts the pixels of label k.
	 */
	private int[] mAreas;
	private int mWidth;
	private int mHeight;
	
	public Labeler4N(byte[] src, int width, int height) {
		mWidth = width;
		mHeight = height;
		mLabels = new int[width * height];
		mAreas = execute(src, mLabels, width, height);
	}
	
	public Labeler4N(Bitmap bitmap) {
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mLabels = new int[bitmap.getWidth() * bitmap.getHeight()];
		mAreas = execute(bitmap, mLabels);
	}
	
	/**
	 * This includes background label 0, so in the Java path an image with one region gives 2.
	 */
	public int numLabels() {
		return mAreas.length;
	}
	/**
	 * There is no bounds check, so x and y must lie inside the stored width and height.
	 */
	public int labelAt(int x, int y) {
		return mLabels[y * mWidth + x];
	}
	public int areaOfLabel(int label) {
		return mAreas[label];
	}
	public int areaOfLabelAt(int x, int y) {
		return areaOfLabel((labelAt(x, y)));
	}
	
	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	
	private static native int[] nExecute(byte[] src, int[] labels, int width, int height);
	private static native int[] nExecuteBitmap(Bitmap src, int[] labels);
	private static native int nPaint(int[] labels, byte[] image, int width, int height);
	private static native int nPaintBitmap(int[] labels, Bitmap bitmap);
	
	public static int[] execute(byte[] src, int[] labelOfPixel, int width, int height) {		
		if (NativeLib.isSupported()) {
			return nExecute(src, labelOfPixel, width, height);
		} else {
			return jExecute(src, labelOfPixel, width, height);
		}
	}
	
	public static int[] execute(Bitmap src, int[] labelOfPixel) {		
		if (NativeLib.isSupported()) {
			return nExecuteBitmap(src, labelOfPixel);
		} else {
			// The Java labeler reads one byte per pixel, so a single channel is pulled out of the
			// bitmap's bytes first.
			byte[] imgbytes = ArrayAllocator.toByteArray(src);
			byte[] grayscale = ArrayAllocator.extractChannel(imgbytes, 1);
			return jExecute(grayscale, labelOfPixel, src.getWidth(), src.getHeight());
		}
	}
	
	public static int paint(int[] labelOfPixel, byte[] image, int width, int height) {
		if (NativeLib.isSupported()) {
			return nPaint(labelOfPixel, image, width, height);
		} else {
			jPaint(labelOfPixel, image, width, height);
			return 1;
		}
	}
	public static int paint(int[] labelOfPixel, Bitmap bitmap) {
		if (NativeLib.isSupported()) {
			return nPaintBitmap(labelOfPixel, bitmap);
		} else {
			byte[] image = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
			jPaint(labelOfPixel, image, bitmap.getWidth(), bitmap.getHeight());
			ArrayAllocator.toBitmap(image, bitmap);
			return 1;
		}
	}
	
	///////
	// JAVA AND SUPPORT
	//////

	private static int esquerda(int x, int y, int width, int height, int[] labelOfPixel) {
		// A position outside the image counts as label 0, so a pixel on the left border has no
		// left neighbour.
		return x - 1 < 0 ? 0 : labelOfPixel[y * width + (x - 1)];
		
	}
	private static int cima(int x, int y, int width, int height, int[] labelOfPixel) {
		return y - 1 < 0 ? 0 : labelOfPixel[(y - 1) * width + x];
	}
	/**
	 * Follows equivalence links until it reaches a label mapped to itself. Each new label is
	 * stored as its own root when it is created, and merges only point a root at a smaller one, so
	 * the walk ends.
	 */
	private static int raiz(SparseIntArray labelRealOfSet, int label) {
		while (labelRealOfSet.get(label) != label) {
			label = labelRealOfSet.get(label);
		}
		return label;
	}
	
	private static int[] jExecute(byte[] src, /*out*/ int[] labelOfPixel, int width, int height) {
		// pixel != 0 = background
		// pixel == 0 = foreground
		
		// Labels e Numero de pixels
		final SparseIntArray labelRealOfSet = new SparseIntArray();
		
		int numPixelsBG = 0;
		int labelIndex = 1;
		
		labelRealOfSet.put(0, 0);
		
		// Primeira passada
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				byte p = src[index];
				
				// Background
				if (p != 0) {
					numPixelsBG++;
					labelOfPixel[index] = 0;
					continue;
				}
				
				// Foreground
				int e = esquerda(x, y, width, height, labelOfPixel);
				int c = cima(x, y, width, height, labelOfPixel);
				
				// Colorar igual ao da esquerda
				if (e > 0) {
					// If the pixel above has the same label or is zero, none of the later branches
					// apply and this label stays.
					labelOfPixel[index] = e;
				}
				// Mesclar
				if (e > 0 && c > 0 && e != c) {
					// Left and up carry different labels, so both sets are joined under the
					// smaller root. For example, with X nonzero, rows 0 X 0 and 0 0 0 give labels
					// 1 and 2 in the first row. The last pixel of the second row then sees left 1
					// and up 2, and records 2 -> 1.
					int raizE = raiz(labelRealOfSet, e);
					int raizC = raiz(labelRealOfSet, c);
					int labelComum = Math.min(raizE, raizC);
					int labelRemovido = Math.max(raizE, raizC);
					
					labelOfPixel[index] = labelComum;
					
					// gravar igualdade
					labelRealOfSet.put(labelRemovido, labelComum);
					continue;
				}
				// Colorir igual ao de cima
				if (c > 0 && e == 0) {
					labelOfPixel[index] = c;
					continue;
				}
				
				// Definir novo
				if (e == 0 && c == 0) {
					// Neither neighbour is foreground, so a fresh provisional label starts here.
					labelOfPixel[index] = labelIndex;
					labelRealOfSet.put(labelIndex, labelIndex);
					labelIndex++;
					continue;
				}
			}
		}
		
		// In the second pass, each provisional label resolves to its root, and the roots are
		// renumbered 1, 2, ... in order of first appearance, in place. In the example, labels 1
		// and 2 both resolve to 1, so all five foreground pixels end as label 1.
		SparseIntArray labelMap = new SparseIntArray();
		int numLabels = 1;
		
		labelMap.put(0, 0);
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				
				int labelTmp = labelOfPixel[index];
				
				if (labelTmp == 0) {
					continue; // Background...
				}
				
				int labelResolvido = labelTmp;
				 
				// Algo é igual a algo? Utilizar o .get(x, default), para saber se é realmente igual ao valor, ou apenas o default..
				while (labelRealOfSet.get(labelResolvido, -1) >= 0) { // Existe uma relação
					if (labelRealOfSet.get(labelResolvido) == labelResolvido) {
						break;
					}
					
					labelResolvido = labelRealOfSet.get(labelResolvido);
				}
				
				// Utilizar novo labelIndex
				if (labelMap.get(labelResolvido, -1) >= 0) { // Possui relaçao!
					// This root was renumbered earlier in the scan, so its new id is reused.
					labelOfPixel[index] = labelMap.get(labelResolvido);
					continue;
				}
				
				labelMap.put(labelResolvido, numLabels);
				labelOfPixel[index] = numLabels;
				
				numLabels++;
			}
		}
		
		// Utilizar um Labels
		int[] labels = new int[numLabels];
		// Entry 0 holds the background count, and the loop below counts each final label, giving
		// [1, 5] for the example.
		labels[0] = numPixelsBG;
		for (int i = 1; i < numLabels; i++) {
			labels[i] = 0;
		}
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				
				int labelTmp = labelOfPixel[index];
				
				if (labelTmp == 0) {
					continue; // Background...
				}
				
				labels[labelTmp]++;
			}
		}
		
		return labels;
	}
	
	private static void jPaint(int[] src, /*out*/ byte[] dst, int width, int height) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int label = src[y * width + x];
				
				if (label > 0) {
					// Colour bits 16-23, 8-15 and 0-7 go to byte offsets 1, 2 and 3.
					final int color = COLORS[(label - 1) % COLORS.length];
					
					dst[(y * width + x) * 4 + 1] = (byte) (color >> 16);
					dst[(y * width + x) * 4 + 2] = (byte) (color >> 8);
					dst[(y * width + x) * 4 + 3] = (byte) (color);
				} else {
					// Background is painted white.
					dst[(y * width + x) * 4 + 1] = (byte) 0xFF;
					dst[(y * width + x) * 4 + 2] = (byte) 0xFF;
					dst[(y * width + x) * 4 + 3] = (byte) 0xFF;
				}
				
				// Offset 0 is always set to 0xFF, for labels and background alike.
				dst[(y * width + x) * 4 + 0] = (byte) 0xFF;
			}
		}
	}
}
