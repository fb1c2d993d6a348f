/*
 * Sharpens an image: StackBlur writes a blurred copy into dst, then each original byte is pushed
 * away from its blurred value and stored back over dst, which is returned, or a new array when dst
 * is null or shorter than src.
 */
package br.com.quatelio.cv.imgproc;

public class UnsharpMask {
	private UnsharpMask(){}

	public static byte[] execute(byte[] src, byte[] dst, int w, int h, int numChannels, float amount, int blurRadius, int threshold) {
		if(dst == null || dst.length<src.length) {
			dst = new byte[src.length];
		}
		if(src.length < w*h) {
			throw new IllegalArgumentException("Number of pixels is less than width*height.");
		}
		// For a radius below 1 the Java blur returns without writing, so this copy leaves dst
		// equal to src and sharpening then returns the original bytes.
		if(blurRadius < 1) {
			System.arraycopy(src, 0, dst, 0, src.length);
		}
		StackBlur.execute(src,dst,w,h,numChannels,blurRadius);
		internalSharpen(src,dst,w,h,numChannels,amount,threshold);
		return dst;
	}

	// Writes the sharpened result into the blurred array
	static void internalSharpen(byte[] original, byte[] blurred, int w, int h, int numChannels, float amount, int threshold){
		final float mult = 1.6f;
		amount *= mult;
		final int size = w * h * numChannels;
		for(int i=0;i<size;i++) {
			int or = original[i] & 0xff;
			int bl = blurred[i] & 0xff;
			blurred[i] = (byte) sharpenPixel(or, bl, amount, threshold);
		}
	}

	static int sharpenPixel(int orig, int blur, float amount, int threshold){
		int diff = Math.abs(orig-blur);
		if (diff >= threshold)
		{
			// amount arrives already multiplied by 1.6: orig 100, blur 80 and amount 1.6 give 100
			// + 20 * 1.6 = 132, and the result is clamped to 0..255.
			int value = (int)(orig + (orig - blur) * amount);
			if (value > 255)
			{
				value = 255;
			}
			else if (value < 0)
			{
				value = 0;
			}
			return value;
		}
		return orig;
	}

}
