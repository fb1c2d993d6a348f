/*
 * On the bitmap's middle row, each colour change sets a value that then decays geometrically, so a
 * dense run of bars keeps it high. The longest high stretch is returned as {x0, y, x1, y} if it
 * spans at least 30% of the row; otherwise the result is null, and it is also null when the row
 * can't be read.
 */
package br.com.quatelio.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public class BarcodeROI {
	
	private static class RoiPoint {
		int x;
		int y;
		
		public RoiPoint(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	public static int[] findROI1D(BinaryBitmap bitmap) {
		int yMittig = bitmap.getHeight() / 2;
		
		BitArray row;
		
		try {
			row = bitmap.getBlackRow(yMittig, null);
		} catch (NotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		
		int breite = row.getSize();
		
		int distanzRetCmp = breite / 100;
		int bias = 128;
		// The decay has a half-life of breite/100 pixels: a width of 640 gives distanzRetCmp 6 and
		// factor (int)(128*0.891)=114. Under 100 pixels the factor is 0, so values drop to 0 right
		// after a change.
		float multiplier = (float) (1.0 / Math.pow(2.0, 1.0f / distanzRetCmp));
		int factor = (int) (bias * multiplier);
		int maxDc = 1000000;
		int[] body = new int[breite];
		
		int dc_offset = 0;
		int dc;
		int last_pel;
		
		int pel = row.get(0) ? 0 : 1;
		body[0] = 0;
		
		// each color change resets the value, which then decays with a half-life of distanzRetCmp pixels
		for (int i = 1; i < breite; i++) {
			last_pel = pel;
			pel = row.get(i) ? 0 : 1;
			
			if (pel != last_pel) {
				dc = maxDc;
			} else {
				dc = ((dc_offset * factor) / bias);
			}
			
			body[i] = dc;
			dc_offset = dc;
		}
		
		RoiPoint[] last = null;
		RoiPoint[] max = null;
		last = new RoiPoint[2];
		
		int threshhold = maxDc >> 4;
		
		for (int i = 0; i < breite; i++) {
			// Anfang
			if (last[0] == null && body[i] > 64) {
				last[0] = new RoiPoint(i, yMittig);
				
			} else if (last[0] != null && last[1] == null && (body[i] < threshhold || i == breite - 1)) {
				if (i < breite - 1) {
					// The value falls below maxDc/16 about four half-lives after the last change,
					// so the end is moved back by that distance; at the row's last pixel the end
					// is kept as is.
					last[1] = new RoiPoint(i - distanzRetCmp * 4, yMittig);
				} else {
					last[1] = new RoiPoint(i, yMittig);
				}
				
				if (max == null || length1D(last) > length1D(max)) {
					max = last;
				}
				last = new RoiPoint[2];
			}
		}
		
		if (max == null) {
			return null;
		}
		
		if (length1D(max) < breite * 3 / 10) {
			return null;
		}
		
		int[] res = new int[4];
		res[0] = max[0].x;
		res[1] = max[0].y;
		res[2] = max[1].x;
		res[3] = max[1].y;
		
		return res;
	}
	
	private static final int length1D(RoiPoint[] roi) {
		return Math.abs(roi[1].x - roi[0].x);
	}
}
