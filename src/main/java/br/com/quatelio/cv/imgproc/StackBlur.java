package br.com.quatelio.cv.imgproc;

import android.graphics.Bitmap;

import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.cv.util.ArrayAllocator;

/**
 * StackBlur Implementation, a fast almost Gaussian blur.
 * This also supports simple native code acceleration, when available.
 */
public class StackBlur {

	static {
		// Loading here ensures the native library is in place before isSupported() or either
		// native method can be reached.
		NativeLib.load();
	}

	private StackBlur(){}

	/**
	 * Executes the blur algorithm
	 *
	 * @param src byte array. Each pixel is composed of numChannels bytes. The array needs to have a length of at least w*h*numchannels
	 * @param dst byte array. The result is stored here. It needs to have a length of at least w*h*numchannels
	 * @param w width
	 * @param h height
	 * @param numChannels How many channels the image has
	 * @param radius Blur radius in pixels >= 0
	 * @return 1 when completed, otherwise 0.
	 * @throws IllegalArgumentException if w, h or numChannels is not positive, src or dst is null or too small, and/or radius is invalid.
	 */
	public static int execute(byte[] src, byte[] dst, int w, int h, int numChannels, int radius) throws IllegalArgumentException {
		if(w<=0 || h<=0 || numChannels<=0) {
			throw new IllegalArgumentException("Invalid width/height/numChannels");
		}
		int w_mul_h_mul_numChannels = w*h*numChannels;
		if(src == null || src.length < w_mul_h_mul_numChannels) {
			throw new IllegalArgumentException("byte[] src is too small/null");
		}
		if(dst == null || dst.length < w_mul_h_mul_numChannels) {
			throw new IllegalArgumentException("byte[] dst is too small/null");
		}
		if(radius<0) {
			throw new IllegalArgumentException("Invalid radius");
		}
		// Both paths receive arguments already validated above.
		return NativeLib.isSupported() ? nExecute(src, dst, w, h, numChannels, radius) :jExecute(src, dst, w, h, numChannels, radius);
	}

	/**
	 * Executes the blur algorithm
	 *
	 * @param src Bitmap to be blurred.
	 * @param dst Resulting Bitmap.
	 * @param radius Blur radius in pixels >= 0
	 * @return 1 when completed, otherwise 0.
	 * @throws IllegalArgumentException  if src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight() and/or radius is invalid.
	 */
	public static int execute(Bitmap src, Bitmap dst, int radius) throws IllegalArgumentException {
		if(src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()){
			throw new IllegalArgumentException("src.size != dst.size");
		}
		int result;
		if(NativeLib.isSupported()){
			result = nExecuteBitmap(src, dst, radius);
		} else {
			int w = src.getWidth();
			int h = src.getHeight();
			byte[] srcBytes = ArrayAllocator.toByteArray(src);
			byte[] dstBytes = ArrayAllocator.toByteArray(dst);
			// The fallback treats every Bitmap pixel as 4 bytes, whatever the config.
			result = execute(srcBytes, dstBytes, w, h, 4, radius);
			// The blur wrote into the temporary array dstBytes, so the result must be copied back
			// into dst.
			ArrayAllocator.toBitmap(dstBytes, dst);
		}
		return result;
	}

	private static native int nExecute(byte[] src, byte[] dst, int w, int h, int numChannels, int radius);

	/**
	 * Java implementation of the same algorithm as the native one
	 *
	 * @param src byte array with length >= w*h*numChannels
	 * @param dst byte array with length >= w*h*numChannels
	 * @param w width
	 * @param h height
	 * @param radius Blur radius
	 * @return 1 if the image was blurred, 0 if radius < 1
	 */
	private static int jExecute(byte[] src, byte[] dst, int w, int h, int numChannels, int radius)
	{
		int b;
		int cont;

		// A radius of 0 is accepted by execute but returns 0 here, leaving dst unwritten.
		if (radius < 1) { return 0; }

		// The effective half-window is 3/4 of the radius, rounded down. Radius 4 gives b=3 and a
		// 7-pixel window. Radius 1 gives b=0, so each pixel is copied unchanged.
		b = radius * 3 / 4;

		int wm = w - 1;
		int hm = h - 1;
		int wh = w * h;
		int div = b + b + 1;
		int[][] color = new int[numChannels][wh];
		int[] sum= new int[numChannels];
		int[] outsum= new int[numChannels];
		int[] insum= new int[numChannels];
		int p, yp;
		int[] stak;
		int x, y, i, yi, yw;
		int[] vmin = new int[Math.max(w,h)];
		// divsum is the total of the triangular weights 1..b+1..1. For b=3, div=7 and
		// divsum=4*4=16=1+2+3+4+3+2+1.
		int divsum = (div + 1) >> 1;
		divsum *= divsum;
		// dv maps a weighted sum to its average. Sums never exceed 255*divsum, so the table covers
		// every index.
		int dv[] = new int[256 * divsum];

		for (i = 0; i < 256 * divsum; i++)
		{
			dv[i] = (i / divsum);
		}
		yi = 0;
		yw = 0;

		// Ring buffer of the div pixels currently in the window. stackpointer marks its centre.
		int[][] stack = new int[div][numChannels];
		int stackpointer;
		int stackstart;
		int rbs;
		int r1 = b + 1;

		for (y = 0; y < h; y++)
		{
			for (cont=0;cont<numChannels;cont++){
				insum[cont]=0;
				outsum[cont]=0;
				sum[cont]=0;
			}

			for (i = -b; i <= b; i++)
			{
				// Window positions left of 0 or right of wm repeat the edge pixel.
				p = (yi + Math.min(wm, Math.max(i, 0))) * numChannels;

				stak = stack[ i + b];
				rbs = r1 - Math.abs(i);

				for (cont=0;cont<numChannels;cont++) {
					stak[cont] = src[p+cont] & 0xff;
					sum[cont] += stak[cont] * rbs;
					// insum holds the right half of the window and outsum the left half plus the
					// centre. Each step moves weight between them.
					if (i > 0) {
						insum[cont] += stak[cont];
					} else {
						outsum[cont] += stak[cont];
					}
				}
			}

			stackpointer = b;

			for (x = 0; x < w; x++) {

				for (cont=0;cont<numChannels;cont++){
					// The horizontal result is kept in planar form, one int plane per channel, for
					// the vertical pass.
					color[cont][yi] = dv[sum[cont]];
					sum[cont]-=outsum[cont];
				}

				stackstart = stackpointer - b + div;
				stak = stack[stackstart % div];

				for (cont=0;cont<numChannels;cont++){
					outsum[cont] -= stak[cont];
				}

				// vmin depends only on x, so it is filled on the first row and reused for the
				// rest.
				if (y == 0) {
					vmin[x] = Math.min(x + b + 1, wm);
				}

				p = (yw + vmin[x]) * numChannels;

				for (cont=0;cont<numChannels;cont++){
					stak[cont] = src[p+cont] & 0xff;
					insum[cont]+= stak[cont];
					sum[cont] += insum[cont];
				}

				stackpointer = (stackpointer + 1) % div;
				stak = stack[(stackpointer) % div];

				for (cont=0;cont<numChannels;cont++){
					outsum[cont]+=stak[cont];
					insum[cont]-=stak[cont];
				}
				yi++;
			}
			yw += w;
		}

		for (x = 0; x < w; x++) {
			for (cont=0;cont<numChannels;cont++){
				sum[cont] = 0;
				outsum[cont] = 0;
				insum[cont] = 0;
			}

			// Starts b rows above the top. Math.max(0, yp) below clamps those rows to row 0.
			yp = -b * w;

			for (i = -b; i <= b; i++) {
				yi = Math.max(0, yp) + x;

				stak = stack[i + b];
				for (cont=0;cont<numChannels;cont++){
					stak[cont] = color[cont][yi];
				}

				rbs = r1 - Math.abs(i);

				for (cont=0;cont<numChannels;cont++){
					sum[cont] += color[cont][yi] * rbs;
				}

				if (i > 0) {
					for (cont=0;cont<numChannels;cont++){
						insum[cont] += stak[cont];
					}
				} else {
					for (cont=0;cont<numChannels;cont++){
						outsum[cont] += stak[cont];
					}
				}

				if (i < hm) {
					yp += w;
				}
			}

			yi = x;
			stackpointer = b;

			for (y = 0; y < h; y++) {
				for (cont=0;cont<numChannels;cont++){
					// Output goes back to interleaved layout at pixel yi.
					dst[cont + yi * numChannels] = (byte) (dv[sum[cont]] & 0xff);
					sum[cont]-=outsum[cont];
				}

				stackstart = stackpointer - b + div;
				stak = stack[stackstart % div];

				for (cont=0;cont<numChannels;cont++){
					outsum[cont] -= stak[cont];
				}

				if (x == 0) {
					// In this pass vmin holds row offsets already multiplied by w, not column
					// indices.
					vmin[y] = Math.min(y + r1, hm) * w;
				}
				p = x + vmin[y];

				for (cont=0;cont<numChannels;cont++){
					stak[cont] = color[cont][p];
					insum[cont]+= stak[cont];
					sum[cont] += insum[cont];
				}

				stackpointer = (stackpointer + 1) % div;
				stak = stack[(stackpointer)];

				for (cont=0;cont<numChannels;cont++){
					outsum[cont]+=stak[cont];
					insum[cont]-=stak[cont];
				}
				yi += w;
			}
		}
		return 1;
	}

	private static native int nExecuteBitmap(Bitmap src, Bitmap dst, int radius);

}
