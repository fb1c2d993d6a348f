/*
 * Static conversions between packed 0xRRGGBB ints, HSV, CIE XYZ on a 0 to 100 scale, CIELAB and xy
 * chromaticity. The D65 constants tie them together. RGB-to-Lab goes through XYZ, and Lab-to-RGB
 * returns through XYZ. Output arrays can be passed in for reuse or left null to get a new array.
 */
package br.com.quatelio.cv.color;

public class ColorConverter {
	/**
	 * Prevents instantiation, since every member is static.
	 */
	private ColorConverter() {
	}

	/**
	 * The D65 constant defines the white reference point for the XYZ color
	 * space.
	 */
	public static final float D65_REF_X = 95.047f;
	public static final float D65_REF_Y = 100;
	public static final float D65_REF_Z = 108.883f;

	/**
	 * RGB to XYZ conversion matrix
	 */
	public static final float[] D65 = {
			0.4124f, 0.3576f, 0.1805f,
			0.2126f, 0.7152f, 0.0722f,
			0.0193f, 0.1192f, 0.9505f
	};

	/**
	 * XYZ to RGB conversion matrix
	 */
	public static final float[] D65_INV = {
			3.2406f, -1.5372f, -0.4986f,
			-0.9689f, 1.8758f, 0.0415f,
			0.0557f, -0.2040f, 1.0570f
	};

	private static float max(float first, float second, float third) {
		return Math.max(first, Math.max(second, third));
	}

	private static float min(float first, float second, float third) {
		return Math.min(first, Math.min(second, third));
	}

	/**
	 * A null receiver gets a fresh array. A longer one is accepted, and only its first elements
	 * are written. A shorter one throws IllegalArgumentException.
	 */
	private static float[] createFloatArray(float[] receiver, int elements, String fieldName) {
		if (receiver == null) {
			receiver = new float[elements];
		}
		if (receiver.length < elements) {
			throw new IllegalArgumentException("'" + fieldName + "' must have length = " + elements);
		}
		return receiver;
	}

	/**
	 * Convert an RGB value into an HSV value.
	 */
	public static float[] rgbToHsv(int r, int g, int b, float[] hsv) throws IllegalArgumentException {
		// Returns hue in degrees in [0, 360), with saturation and value in [0, 1]. Example: (255,
		// 128, 0) gives c = 1, s = 1, v = 1 and h = 0.502 * 60 = 30.1.
		hsv = createFloatArray(hsv, 3, "hsv");

		float rc = (float) r / 255.0f;
		float gc = (float) g / 255.0f;
		float bc = (float) b / 255.0f;

		// Compute RGB min/max
		float rgbMax = max(rc, gc, bc);
		float rgbMin = min(rc, gc, bc);

		// Compute HSV
		float h = 0;
		float s = 0;
		float v = rgbMax;
		float c = rgbMax - rgbMin;

		if (c == 0) {
			h = 0;
			s = 0;
		} else {
			s = c / v;

			if (rgbMax == rc) {
				// Java's float % keeps the dividend's sign. For (255, 0, 128) this gives -0.502 *
				// 60 = -30.1, which the h < 0 step turns into 329.9.
				h = ((gc - bc) / c) % 6;
			} else if (rgbMax == gc) {
				h = ((bc - rc) / c) + 2;
			} else {
				h = ((rc - gc) / c) + 4;
			}

			h *= 60;
		}

		// make sure hue is in range [0, 360)
		if (h < 0) {
			h += 360;
		}

		hsv[0] = h;
		hsv[1] = s;
		hsv[2] = v;
		return hsv;
	}

	/**
	 * Convert an RGB value into an HSV value.
	 */
	public static float[] rgbToHsv(int rgb, float[] hsv) throws IllegalArgumentException {
		// Only the low 24 bits are read; any alpha byte is ignored.
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >>  8) & 0xFF;
		int b = (rgb >>  0) & 0xFF;
		return rgbToHsv(r, g, b, hsv);
	}

	/**
	 * Convert an HSV value into a RGB value.
	 */
	public static int hsvToRgb(float[] hsv) {
		// hsv must have at least three elements; length is not checked here.
		return hsvToRgb(hsv[0], hsv[1], hsv[2]);
	}

	/**
	 * Convert an HSV value into a RGB value.
	 */
	public static int hsvToRgb(float h, float s, float v) {
		float r = 0, g = 0, b = 0;
		// After scaling hue to [0, 1), i picks one of six 60-degree sectors and f is the position
		// within it. Example: h = 30, s = 1, v = 1 gives i = 0, f = 0.5, p = 0 and q = t = 0.5.
		h /= 360.0f;

		final int i = (int) Math.floor(h * 6);
		final float f = h * 6 - i;
		final float p = v * (1 - s);
		final float q = v * (1 - f * s);
		final float t = v * (1 - (1 - f) * s);

		// h = 360 gives i = 6, which wraps to case 0. A negative h makes i % 6 negative, so no
		// case matches and the result is black.
		switch (i % 6) {
			case 0:
				r = v;
				g = t;
				b = p;
				break;
			case 1:
				r = q;
				g = v;
				b = p;
				break;
			case 2:
				r = p;
				g = v;
				b = t;
				break;
			case 3:
				r = p;
				g = q;
				b = v;
				break;
			case 4:
				r = t;
				g = p;
				b = v;
				break;
			case 5:
				r = v;
				g = p;
				b = q;
				break;
		}

		// Floor rather than round, so g = 0.5 becomes 127.
		int rc = (int) Math.floor(r * 0xFF);
		int gc = (int) Math.floor(g * 0xFF);
		int bc = (int) Math.floor(b * 0xFF);
		return (rc << 16) | (gc << 8) | bc;
	}

	public static float[] rgbToXyz(int rgb, float[] xyz) throws IllegalArgumentException {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >>  8) & 0xFF;
		int b = (rgb >>  0) & 0xFF;
		return rgbToXyz(r, g, b, xyz);
	}

	public static float[] rgbToXyz(int r, int g, int b, float[] xyz) throws IllegalArgumentException {
		xyz = createFloatArray(xyz, 3, "xyz");

		// Normalization and gamma conversion
		float rNorm = ((float) r) / 255.0f;
		float gNorm = ((float) g) / 255.0f;
		float bNorm = ((float) b) / 255.0f;

		// sRGB linearization uses a power curve above 0.04045 and a linear segment below it.
		// Results are scaled to 0 to 100 next.
		if (rNorm > 0.04045f) {
			rNorm = (float) Math.pow((rNorm + 0.055) / 1.055, 2.4);
		} else {
			rNorm /= 12.92f;
		}

		if (gNorm > 0.04045f) {
			gNorm = (float) Math.pow((gNorm + 0.055) / 1.055, 2.4);
		} else {
			gNorm /= 12.92f;
		}

		if (bNorm > 0.04045f) {
			bNorm = (float) Math.pow((bNorm + 0.055) / 1.055, 2.4);
		} else {
			bNorm /= 12.92f;
		}

		rNorm *= 100.0f;
		gNorm *= 100.0f;
		bNorm *= 100.0f;

		// Example: white 255,255,255 linearizes to 100 per channel and gives X = 95.05, Y = 100, Z
		// = 108.9, which match the D65_REF constants.
		xyz[0] = rNorm * D65[0] + gNorm * D65[1] + bNorm * D65[2];
		xyz[1] = rNorm * D65[3] + gNorm * D65[4] + bNorm * D65[5];
		xyz[2] = rNorm * D65[6] + gNorm * D65[7] + bNorm * D65[8];
		return xyz;
	}

	public static int xyzToRgb(float[] xyz) {
		return xyzToRgb(xyz[0], xyz[1], xyz[2]);
	}

	public static int xyzToRgb(float x, float y, float z) {
		float xn = x / 100.0f;
		float yn = y / 100.0f;
		float zn = z / 100.0f;

		float rn = xn * D65_INV[0] + yn * D65_INV[1] + zn * D65_INV[2];
		float gn = xn * D65_INV[3] + yn * D65_INV[4] + zn * D65_INV[5];
		float bn = xn * D65_INV[6] + yn * D65_INV[7] + zn * D65_INV[8];

		// Reapplies sRGB gamma: a power curve above 0.0031308, linear below it.
		if (rn > 0.0031308) {
			rn = (float)(1.055f * Math.pow(rn, 1 / 2.4) - 0.055f);
		} else {
			rn *= 12.92f;
		}

		if (gn > 0.0031308) {
			gn = (float)(1.055f * Math.pow(gn, 1 / 2.4) - 0.055f);
		} else {
			gn *= 12.92f;
		}

		if (bn > 0.0031308) {
			bn = (float)(1.055f * Math.pow(bn, 1 / 2.4) - 0.055f);
		} else {
			bn *= 12.92f;
		}

		// Convert values to ints
		int r = Math.round(rn * 255.0f);
		int g = Math.round(gn * 255.0f);
		int b = Math.round(bn * 255.0f);
		// Out-of-gamut colors are not clamped. 0xFFFFFFFF sets the top byte, which in-range
		// results never do.
		if (r < 0 || r > 0xFF ||
				g < 0 || g > 0xFF ||
				b < 0 || b > 0xFF) {
			return 0xFFFFFFFF;
		}

		// The fields don't overlap, so + gives the same result as |.
		return (r << 16) + (g << 8) + b;
	}

	public static float[] xyzToCieLab(float[] xyz, float[] cieLab) throws IllegalArgumentException {
		return xyzToCieLab(xyz[0], xyz[1], xyz[2], cieLab);
	}

	public static float[] xyzToCieLab(float x, float y, float z, float[] cieLab) throws IllegalArgumentException {
		cieLab = createFloatArray(cieLab, 3, "lab");

		// Normalizing by the reference white makes D65 white give xr = yr = zr = 1, hence L = 100
		// and a = b = 0.
		float xr = x / D65_REF_X;
		float yr = y / D65_REF_Y;
		float zr = z / D65_REF_Z;

		float fx = 0.0f;
		float fy = 0.0f;
		float fz = 0.0f;
		float factor = 0.008856f;
		float alpha = 7.787f;

		// The cube root applies above 0.008856; below it a linear segment avoids the cube root's
		// steep slope near zero.
		if (xr > factor) {
			fx = (float) Math.pow(xr, 1.0f / 3.0f);
		} else {
			fx = alpha * xr + 16.0f / 116.0f;
		}

		if (yr > factor) {
			fy = (float) Math.pow(yr, 1.0f / 3.0f);
		} else {
			fy = alpha * yr + 16.0f / 116.0f;
		}

		if (zr > factor) {
			fz = (float) Math.pow(zr, 1.0f / 3.0f);
		} else {
			fz = alpha * zr + 16.0f / 116.0f;
		}

		cieLab[0] = 116.0f * fy - 16.0f;
		cieLab[1] = 500.0f * (fx - fy);
		cieLab[2] = 200.0f * (fy - fz);
		return cieLab;
	}

	public static float[] cieLabToXyz(float[] cieLab, float[] xyz) throws IllegalArgumentException {
		return cieLabToXyz(cieLab[0], cieLab[1], cieLab[2], xyz);
	}

	public static float[] cieLabToXyz(float l, float a, float b, float[] xyz) throws IllegalArgumentException {
		xyz = createFloatArray(xyz, 3, "xyz");

		// Inverts xyzToCieLab. The thresholds are tested on the cubed values. Example: L = 100, a
		// = b = 0 gives x = y = z = 1 and returns the reference white.
		float y = (l + 16.0f) / 116f;
		float x = a / 500.0f + y;
		float z = y - b / 200.0f;

		float x3 = x * x * x;
		float y3 = y * y * y;
		float z3 = z * z * z;

		float factor = 0.008856f;
		float offset = 16.0f / 116.0f;
		float alpha = 7.787f;

		if (y3 > factor) {
			y = y3;
		} else {
			y = (y - offset) / alpha;
		}

		if (x3 > factor) {
			x = x3;
		} else {
			x = (x - offset) / alpha;
		}

		if (z3 > factor) {
			z = z3;
		} else {
			z = (z - offset) / alpha;
		}

		xyz[0] = x * D65_REF_X;
		xyz[1] = y * D65_REF_Y;
		xyz[2] = z * D65_REF_Z;
		return xyz;
	}

	/**
	 * xyz is scratch space that receives the intermediate XYZ values; either array may be null.
	 */
	public static float[] rgbToCieLab(int rgb, float[] xyz, float[] cieLab) throws IllegalArgumentException {
		xyz = createFloatArray(xyz, 3, "xyz");
		cieLab = createFloatArray(cieLab, 3, "lab");
		xyz = rgbToXyz(rgb, xyz);
		return xyzToCieLab(xyz, cieLab);
	}

	public static float[] rgbToCieLab(int r, int g, int b, float[] xyz, float[] cieLab) throws IllegalArgumentException {
		xyz = createFloatArray(xyz, 3, "xyz");
		cieLab = createFloatArray(cieLab, 3, "lab");
		xyz = rgbToXyz(r, g, b, xyz);
		return xyzToCieLab(xyz, cieLab);
	}

	/**
	 * cieLab needs at least three elements. Out-of-gamut results come back as 0xFFFFFFFF from
	 * xyzToRgb.
	 */
	public static int cieLabToRgb(float[] cieLab, float[] xyz) throws IllegalArgumentException {
		xyz = createFloatArray(xyz, 3, "xyz");
		xyz = cieLabToXyz(cieLab, xyz);
		return xyzToRgb(xyz);
	}

	public static float[] xyzToChromacity(float[] xyz, float[] xy) throws IllegalArgumentException {
		return xyzToChromacity(xyz[0], xyz[1], xyz[2], xy);
	}

	/**
	 * xy needs at least two elements; returns x and y normalized by their sum.
	 */
	public static float[] xyzToChromacity(float x, float y, float z, float[] xy) throws IllegalArgumentException {
		xy = createFloatArray(xy, 2, "xy");

		float total = x + y + z;
		// A zero sum, as for black, would otherwise yield 0/0 = NaN.
		if (total == 0) {
			// This is white point D65
			xy[0] = 0.31271f;
			xy[1] = 0.32902f;
		} else {
			xy[0] = x / total;
			xy[1] = y / total;
		}

		return xy;
	}
}
