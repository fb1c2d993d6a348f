/*
 * Moves pixels between Bitmaps and gray or RGBA byte buffers, and writes Bitmaps as PNG files.
 * Loading the native library in the static block must happen before the native converters are
 * used. The gray and RGBA writers use the native path when NativeLib.isSupported() is true and a
 * Java ARGB loop otherwise.
 */
package br.com.quatelio.cv.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import br.com.quatelio.cv.NativeLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapConverter {

	static {
		NativeLib.load();
	}
	
	private BitmapConverter() {}
	
	private static final String LOG_TAG = BitmapConverter.class.getSimpleName();
	
	private static final float[] GRAYSCALE_WEIGHTS_YUV = new float[] { 0.299f, 0.587f, 0.114f};
	private static final float[] GRAYSCALE_WEIGHTS_HDTV = new float[] { 0.2126f, 0.7152f, 0.0722f};
	
	public static void bitmapToGray(Bitmap bitmap, byte[] gray) {
		bitmapToGray(bitmap, gray, GRAYSCALE_WEIGHTS_HDTV);
	}
	
	public static void bitmapToGray(Bitmap bitmap, byte[] gray, float[] weights) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int[] argb = new int[width*height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		
		// i and j advance together, so gray must hold width*height bytes; alpha is ignored.
		for(int i=0, j=0; i < argb.length; j++) {
			int red = (argb[j] >> 16) & 0xFF;
			int green = (argb[j] >> 8) & 0xFF;
			int blue = argb[j] & 0xFF;
			// Truncates toward zero, so pure red 0xFFFF0000 gives 0.2126*255 = 54.2, stored as 54;
			// weights summing above 1 wrap through & 0xFF.
			gray[i++] = (byte) ((int) (weights[0]*red + weights[1]*green + weights[2]*blue) & 0xFF);
		}
	} 
	
	/**
	 * gray needs width*height bytes; each pixel becomes opaque with R = G = B.
	 */
	public static void grayToBitmap(byte[] gray, Bitmap bitmap) {
		if(!NativeLib.isSupported()) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			int[] argb = new int[width*height];
			
			for(int i=0; i < argb.length; i++) {
				int alpha = 255;
				int blue = gray[i] & 0xFF;
				int green = gray[i] & 0xFF;
				int red = gray[i] & 0xFF;
				argb[i] = ((alpha & 0xff) << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
			}
			
			bitmap.setPixels(argb, 0, width, 0, 0, width, height);
		} else {
			nGrayToBitmap(gray, bitmap);
		}
	}
	
	/**
	 * rgba must hold 4*width*height bytes, written in R, G, B, A order; the (byte) casts keep the
	 * low 8 bits.
	 */
	public static void bitmapToRgba(Bitmap bitmap, byte[] rgba) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int[] argb = new int[width*height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		
		for(int i=0, j=0; j < argb.length; j++) {
			int alpha = (byte) ((argb[j] >> 24) & 0xFF);
			int red = (byte) ((argb[j] >> 16) & 0xFF);
			int green = (byte) ((argb[j] >> 8) & 0xFF);
			int blue = (byte) (argb[j] & 0xFF);
			
			rgba[i++] = (byte)red;
			rgba[i++] = (byte)green;
			rgba[i++] = (byte)blue;
			rgba[i++] = (byte)alpha;
		}
	}
	
	/**
	 * Same R, G, B, A to ARGB packing as the Java fallback in rgbaToBitmap, without the native
	 * branch.
	 */
	private static void jRgbaToBitmap(Bitmap bitmap, byte[] rgba) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] argb = new int[width*height];
		
		for(int i = 0, j=0; i < argb.length; i++) {
			int r = rgba[j++] & 0xFF;
			int g = rgba[j++] & 0xFF;
			int b = rgba[j++] & 0xFF;
			int a = rgba[j++] & 0xFF;
			argb[i] = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
		}
		
		bitmap.setPixels(argb, 0, width, 0, 0, width, height);
	}
	
	public static void rgbaToBitmap(byte[] rgba, Bitmap bitmap) {
		if(!NativeLib.isSupported()) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			int[] argb = new int[width*height];
			
			for(int i = 0, j=0; i < argb.length; i++) {
				int r = rgba[j++] & 0xFF;
				int g = rgba[j++] & 0xFF;
				int b = rgba[j++] & 0xFF;
				int a = rgba[j++] & 0xFF;
				argb[i] = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
			}
			
			bitmap.setPixels(argb, 0, width, 0, 0, width, height);
		} else {
			nRgbaToBitmap(rgba, bitmap);
		}
	}
	
	/**
	 * Writes to the public Pictures directory as prefix.png, or as prefix_1.png, prefix_2.png and
	 * so on if that name is taken. IOExceptions are logged, not thrown.
	 */
	public static void saveOnPictureDirectory(Bitmap bitmap, String prefix) {
		File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dirPath.mkdirs();
		File file = new File(dirPath, prefix + ".png");
		
		int i = 1;
		while(file.exists()) {
			file = new File(dirPath, prefix + "_" + i++ + ".png");
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to create file", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to close stream", e);
			}
		}
	}
	
	/**
	 * Implemented in the library loaded by the static block.
	 */
	private native static void nGrayToBitmap(byte[] gray, Bitmap bitmap);
	private native static void nRgbaToBitmap(byte[] rgba, Bitmap bitmap);
}
