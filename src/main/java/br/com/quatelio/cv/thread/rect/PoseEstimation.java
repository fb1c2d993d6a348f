/*
 * The four-corner entry rejects null or NaN corners and returns -1 for them. It then shifts the
 * corners so the image centre becomes the origin and passes them to the numeric overload with a
 * zero principal point and unit scale. The numeric overload computes two projective factors, k2
 * and k3. When both are about 1 the quad is a parallelogram and the ratio is a plain side-length
 * ratio. Otherwise it estimates a focal length f and measures the two edge vectors with it.
 * inverse3 and det3 are row-major 3x3 helpers used only on the general-principal-point branch.
 */
package br.com.quatelio.cv.thread.rect;

import android.graphics.PointF;

// Estimates the width/height ratio of a rectangle seen in perspective as a quadrilateral
public class PoseEstimation {
	
	private final static double EPSILON = 1e-10;
	
	/**
	 * Only the first four entries are read, as a, b, c, d.
	 */
	public static double aspectRatio(PointF[] quad, int srcW, int srcH) {
		if(quad == null) {
			return -1;
		}
		
		return aspectRatio(quad[0], quad[1], quad[2], quad[3], srcW, srcH);
	}
	
	public static double aspectRatio(PointF a, PointF b, PointF c, PointF d, int srcW, int srcH) {
		if(a == null || b == null || c == null || d == null || Float.isNaN(a.x) || Float.isNaN(b.x) || Float.isNaN(c.x) || Float.isNaN(d.x) || Float.isNaN(a.y) || Float.isNaN(b.y) || Float.isNaN(c.y) || Float.isNaN(d.y)) {
			return -1;
		}
		
		double centerWidth = srcW / 2.0;
		double centerHeight = srcH / 2.0;
			
		// Zero u0/v0 and s = 1 make the numeric overload take its simplified f and f0 formulas.
		double u0 = 0.0;
		double v0 = 0.0;
		double s = 1.0;
		
		double u0Orig = srcW / 2.0;
		double v0Orig = srcH / 2.0;
		
		double m1x = a.x - u0Orig;
		double m1y = a.y - v0Orig;
		double m2x = b.x - u0Orig;
		double m2y = b.y - v0Orig;
		// c and d are passed swapped: m2 = b and m3 = d are both neighbours of a, and m4 = c is
		// the opposite corner, so the result is length ab over length ad.
		double m3x = d.x - u0Orig;
		double m3y = d.y - v0Orig;
		double m4x = c.x - u0Orig;
		double m4y = c.y - v0Orig;
		
		return aspectRatio(m1x, m1y, m2x, m2y, m3x, m3y, m4x, m4y, srcW, srcH, u0, v0, s);
	}
	
	public static double aspectRatio(double m1x, double m1y, double m2x, double m2y, double m3x, double m3y, double m4x, double m4y, int srcW, int srcH, double u0, double v0, double s) {
		// Each factor is a ratio of 2x2 cross-product determinants. Example: in a 200x100 image
		// with corners a(0,0) b(200,0) c(200,100) d(0,100), centring gives m1(-100,-50),
		// m2(100,-50), m3(-100,50), m4(100,50), so k2 = 20000/20000 = 1 and k3 = -20000/-20000 =
		// 1.
		double k2 = ((m1y-m4y)*m3x + (m4x-m1x)*m3y + m1x*m4y - m1y*m4x)/((m2y-m4y)*m3x + (m4x-m2x)*m3y + m2x*m4y - m2y*m4x);
		double k3 = ((m1y-m4y)*m2x + (m4x-m1x)*m2y + m1x*m4y - m1y*m4x)/((m3y-m4y)*m2x + (m4x-m3x)*m2y + m3x*m4y - m3y*m4x);
		
		boolean k2is1 = Math.abs(k2 - 1) < EPSILON;
		boolean k3is1 = Math.abs(k3 - 1) < EPSILON;

		// Both factors are about 1, so there is no perspective and the ratio is |m2-m1|/|m3-m1|;
		// the example above gives sqrt(200²/100²) = 2.
		if(k2is1 && k3is1) {
			return Math.sqrt((Math.pow(m2y-m1y,2) + Math.pow(m2x-m1x,2)) / (Math.pow(m3y-m1y,2)+ Math.pow(m3x-m1x,2)));
		} else {
			// If exactly one k is about 1, n23 or n33 would be about 0, which makes the f
			// denominator 0. Pushing it EPSILON away keeps f finite.
			if(k2is1) {
				if(k2 > 1) {
					k2 = 1 + EPSILON;
				} else {
					k2 = 1 - EPSILON;
				}
			} else if(k3is1) {
				if(k3 > 1) {
					k3 = 1 + EPSILON;
				} else {
					k3 = 1 - EPSILON;
				}
			}
		
			// n2 and n3 are k·m − m1 taken on homogeneous points (x, y, 1), so their third
			// components are k − 1.
			double n21 = (k2 * m2x) - m1x;
			double n22 = (k2 * m2y) - m1y;
			double n23 = k2 - 1;
			double n31 = (k3 * m3x) - m1x;
			double n32 = (k3 * m3y) - m1y;
			double n33 = k3 - 1;

			double f, f0, ff;
			if(u0 == 0 && v0 == 0) {
				// This is f squared; it is taken as an absolute value before the square root so
				// that a negative estimate still yields a real f.
				f = -(s * s * n21 * n31 + n22 * n32)/(n23 * n33 * s * s);
			} else {
				f = -(s * s * (n21 - u0 * n23) * (n31 - u0 * n33) + (n22 - v0 * n23) * (n32 - v0 * n33))/(n23 * n33 * s * s);
			}

			f = Math.sqrt(Math.abs(f));
            if(u0 == 0 && v0 == 0) {
                // Dividing x by f and y by s·f rescales the edge vectors; f0 is their squared
                // length ratio, and the square root at the end turns it into the aspect ratio.
                f0 = (Math.pow(n21/f,2) + Math.pow(n22/(s*f),2) + Math.pow(n23,2)) / (Math.pow(n31/f,2) + Math.pow(n32/(s*f),2) + Math.pow(n33,2));
            } else {
                // A is the row-major camera matrix [[f,0,u0],[0,f·s,v0],[0,0,1]] and AT is its
                // transpose.
                double[] A = new double[] { f, 0, u0, 0, (f*s), v0, 0, 0, 1};
                double[] AT = new double[] { f, 0, 0, 0, (f*s), 0, u0, v0, 1};
                double[] invA = inverse3(A);
                double[] invAT = inverse3(AT);
                // A singular camera matrix (determinant f·f·s near 0) gives no estimate.
                if(invA == null || invAT == null) {
                	return -1;
                }
                
                double c1,c2,c3;
                double d1,d2,d3;

                // c = A⁻¹·n and d = A⁻ᵀ·c, so f0 and ff are the squared lengths of A⁻¹·n2 and
                // A⁻¹·n3.
                c1 = invAT[0]*n21 + invAT[3]*n22 + invAT[6]*n23;
                c2 = invAT[1]*n21 + invAT[4]*n22 + invAT[7]*n23;
                c3 = invAT[2]*n21 + invAT[5]*n22 + invAT[8]*n23;
                d1 = invA[0]*c1 + invA[3]*c2 + invA[6]*c3;
                d2 = invA[1]*c1 + invA[4]*c2 + invA[7]*c3;
                d3 = invA[2]*c1 + invA[5]*c2 + invA[8]*c3;
                f0 = (d1 * n21 + d2 * n22 + d3 * n23);
                c1 = invAT[0]*n31 + invAT[3]*n32 + invAT[6]*n33;
                c2 = invAT[1]*n31 + invAT[4]*n32 + invAT[7]*n33;
                c3 = invAT[2]*n31 + invAT[5]*n32 + invAT[8]*n33;
                d1 = invA[0]*c1 + invA[3]*c2 + invA[6]*c3;
                d2 = invA[1]*c1 + invA[4]*c2 + invA[7]*c3;
                d3 = invA[2]*c1 + invA[5]*c2 + invA[8]*c3;
                ff = (d1 * n31 + d2 * n32 + d3 * n33);
                
                f0 = (f0/ff);
          }

          return Math.sqrt(f0);
		}
	}
	
	/**
	 * Returns adjugate/det for a row-major 9-element matrix, or null when |det| < EPSILON.
	 */
	private static double[] inverse3(double[] in) {
	    double det = det3(in);
	    
	    if (Math.abs(det) < EPSILON) {
	    	return null;
	    }
	    
	    double res[] = new double[9];
	    res[0] = (in[4] * in[8] - in[5] * in[7])/det;
	    res[1] = (in[2] * in[7] - in[1] * in[8])/det;
	    res[2] = (in[1] * in[5] - in[2] * in[4])/det;
	    res[3] = (in[5] * in[6] - in[3] * in[8])/det;
	    res[4] = (in[0] * in[8] - in[2] * in[6])/det;
	    res[5] = (in[2] * in[3] - in[0] * in[5])/det;
	    res[6] = (in[3] * in[7] - in[4] * in[6])/det;
	    res[7] = (in[1] * in[6] - in[0] * in[7])/det;
	    res[8] = (in[0] * in[4] - in[1] * in[3])/det;
	    return res;
	}
	
	/**
	 * Rule of Sarrus on the row-major entries.
	 */
	private static double det3(double[] in) {
	    return in[0]*in[4]*in[8] + in[1]*in[5]*in[6] + in[2]*in[3]*in[7]
	    		- in[0]*in[5]*in[7] - in[1]*in[3]*in[8] - in[2]*in[4]*in[6];
	}
}
