/*
 * Converts between packed ARGB ints and groups of four bytes, extracts one byte channel, and
 * reuses buffers that are already large enough. toByteArray uses ByteBuffer's default big-endian
 * order, which matches the order toIntArray reads back, so a round trip keeps each pixel.
 */
package br.com.quatelio.cv.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ArrayAllocator {

	private ArrayAllocator() {}
	
	/**
	 * byteArray length must be a multiple of 4; a supplied output must hold length/4 ints.
	 */
	public static int[] toIntArray(byte[] byteArray, int[] output) {
		if(output == null) {
			output = new int[byteArray.length / 4];
		}
		
		for(int i = 0; i < byteArray.length; i+=4) {
	       	output[i/4] = ((byteArray[i]&0xff) << 24) | ((byteArray[i+1]&0xff) << 16) | ((byteArray[i+2]&0xff) << 8) | (byteArray[i+3]&0xff);
		}
		
		return output;
	}

	public static byte[] toByteArray(int[] intArray) {
		ByteBuffer bb = ByteBuffer.allocate(intArray.length * 4);
		IntBuffer ib = bb.asIntBuffer();
		ib.put(intArray);
		return bb.array();
	}
	
	public static byte[] toByteArray(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		int[] intArray = new int[w*h];
		bitmap.getPixels(intArray, 0, w, 0, 0, w, h);
		
		return toByteArray(intArray);
	}
	
	public static void toBitmap(byte[] byteArray, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		int[] pixels = toIntArray(byteArray, null);
		
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	/**
	 * c is the byte offset inside each pixel; in big-endian order 0 is alpha and 3 is blue.
	 * Example: pixel 0xFF102030 becomes bytes FF 10 20 30, and c = 1 yields 0x10.
	 */
	public static byte[] extractChannel(byte[] argb, int c) {
		if(argb.length % 4 != 0) {
			 throw new IllegalArgumentException("ARGB byte array of invalid size");
		}
		
		byte[] channel = new byte[argb.length / 4];
		for(int i = 0; i < channel.length; i++) {
			channel[i] = argb[i*4+c];
		}
		
		return channel;
	}
	
	/**
	 * A reused array keeps its old contents and may be longer than length.
	 */
	public static int[] realloc(int[] old, int length) {
		if(old == null || old.length < length) {
			return new int[length];
		} else {
			return old;
		}
	}
	
	public static byte[] realloc(byte[] old, int length) {
		if(old == null || old.length < length) {
			return new byte[length];
		} else {
			return old;
		}
	}
	
	public static byte[] realloc(byte[] old, int w, int h, int c) {
		return realloc(old, w*h*c);
	}
}
