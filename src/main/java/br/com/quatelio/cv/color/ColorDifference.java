package br.com.quatelio.cv.color;

/**
 * <p>Classe auxiliar para calcular a diferença entre cores.</p>
 *
 */
public class ColorDifference {
	
	/**
	 * Unidade de distância perceptível (just noticeable difference).
	 */
	public static final double JND = 2.3f;
	
	/**
	 * K1 de OE/Têxtil.
	 */
	public static final float CIE94_K1_TEXTILE = 0.048f;
	
	/**
	 * K2 de OE/Têxtil.
	 */
	public static final float CIE94_K2_TEXTILE = 0.014f;
	
	/**
	 * kL de OE/Têxtil.
	 */
	public static final float CIE94_KL_TEXTILE = 2;
	
	/**
	 * K1 para arte gráfica.
	 */
	public static final float CIE94_K1_GRAPHICS_ART = 0.045f;
	
	/**
	 * K2 para arte gráfica.
	 */
	public static final float CIE94_K2_GRAPHICS_ART = 0.015f;
	
	/**
	 * kL para arte gráfica.
	 */
	public static final float CIE94_KL_GRAPHICS_ART = 1;
	
	/**
	 * Only static methods are offered, so the constructor is private to stop instances being
	 * created.
	 */
	private ColorDifference() {}
	
	/**
	 * Retorna a distância Euclidiana entre duas cores.
	 * @param lab1 'array' no formato (L*, a*, b*).
	 * @param lab2 'array' no formato (L*, a*, b*).
	 * @return diferença total.
	 */
	public static double cie76(float[] lab1, float[] lab2) {
		// The arrays must hold at least three values in the order L*, a*, b*; anything beyond
		// index 2 is ignored.
		return cie76(lab1[0], lab1[1], lab1[2],	lab2[0], lab2[1], lab2[2]);
	}

	/**
	 * Retorna a distância Euclidiana entre duas cores.
	 * @param L1 da cor 1.
	 * @param a1 da cor 1.
	 * @param b1 da cor 1.
	 * @param L2 da cor 2.
	 * @param a2 da cor 2.
	 * @param b2 da cor 2.
	 * @return diferença total.
	 */
	public static double cie76(float L1, float a1, float b1, float L2, float a2, float b2) {
		// For (50, 0, 0) against (53, 4, 0) this gives sqrt(9 + 16) = 5.
		return Math.sqrt(Math.pow(L2-L1, 2) + Math.pow(a2-a1, 2) + Math.pow(b2-b1, 2));
	}
	
	private static final double DEG_TO_RAD = Math.PI / 180;

	/**
	 * Retorna a diferença para arte gráfica.
	 * @param lab1 'array' no formato (L*, a*, b*).
	 * @param lab2 'array' no formato (L*, a*, b*).
	 * @return diferença total.
	 * @see ColorDifference#CIE94_KL_GRAPHICS_ART
	 * @see ColorDifference#CIE94_K1_GRAPHICS_ART
	 * @see ColorDifference#CIE94_K2_GRAPHICS_ART
	 */
	public static double cie94ga(float[] lab1, float[] lab2) {
		return cie94(lab1, lab2, CIE94_KL_GRAPHICS_ART, CIE94_K1_GRAPHICS_ART, CIE94_K2_GRAPHICS_ART);
	}
	
	/**
	 * Retorna a diferença para arte gráfica.
	 * @param L1 da cor 1.
	 * @param a1 da cor 1.
	 * @param b1 da cor 1.
	 * @param L2 da cor 2.
	 * @param a2 da cor 2.
	 * @param b2 da cor 2.
	 * @return diferença total.
	 * @see ColorDifference#CIE94_KL_GRAPHICS_ART
	 * @see ColorDifference#CIE94_K1_GRAPHICS_ART
	 * @see ColorDifference#CIE94_K2_GRAPHICS_ART
	 */
	public static double cie94ga(float L1, float a1, float b1, float L2, float a2, float b2) {
		return cie94(L1, a1, b1, L2, a2, b2, CIE94_KL_GRAPHICS_ART, CIE94_K1_GRAPHICS_ART, CIE94_K2_GRAPHICS_ART);
	}
	
	/**
	 * Retorna a diferença para indústria têxtil.
	 * @param lab1 'array' no formato (L*, a*, b*).
	 * @param lab2 'array' no formato (L*, a*, b*).
	 * @return diferença total.
	 * @see ColorDifference#CIE94_KL_TEXTILE
	 * @see ColorDifference#CIE94_K1_TEXTILE
	 * @see ColorDifference#CIE94_K2_TEXTILE
	 */
	public static double cie94textile(float[] lab1, float[] lab2) {
		return cie94(lab1, lab2, CIE94_KL_TEXTILE, CIE94_K1_TEXTILE, CIE94_K2_TEXTILE);
	}
	
	/**
	 * Retorna a diferença para indústria têxtil.
	 * @param L1 da cor 1.
	 * @param a1 da cor 1.
	 * @param b1 da cor 1.
	 * @param L2 da cor 2.
	 * @param a2 da cor 2.
	 * @param b2 da cor 2.
	 * @return diferença total.
	 * @see ColorDifference#CIE94_KL_TEXTILE
	 * @see ColorDifference#CIE94_K1_TEXTILE
	 * @see ColorDifference#CIE94_K2_TEXTILE
	 */
	public static double cie94textile(float L1, float a1, float b1, float L2, float a2, float b2) {
		return cie94(L1, a1, b1, L2, a2, b2, CIE94_KL_TEXTILE, CIE94_K1_TEXTILE, CIE94_K2_TEXTILE);
	}
	
	/**
	 * Retorna a diferença entre duas cores segundo CIE94.
	 * @param lab1 'array' no formato (L*, a*, b*).
	 * @param lab2 'array' no formato (L*, a*, b*).
	 * @return diferença total.
	 */
	public static double cie94(float[] lab1, float[] lab2, float kL, float k1, float k2) {
		return cie94(lab1[0], lab1[1], lab1[2],	lab2[0], lab2[1], lab2[2], kL, k1, k2);
	}
	
	/**
	 * Retorna a diferença entre duas cores segundo CIE94.
	 * @param L1 da cor 1.
	 * @param a1 da cor 1.
	 * @param b1 da cor 1.
	 * @param L2 da cor 2.
	 * @param a2 da cor 2.
	 * @param b2 da cor 2.
	 * @return diferença total.
	 */
	public static double cie94(float L1, float a1, float b1, float L2, float a2, float b2, float kL, float k1, float k2) {

		double deltaL = L1-L2;
		double deltaa = a1-a2;
		double deltab = b1-b2;
		// Only the chroma of the first colour feeds the sC and sH weights, so swapping the
		// arguments can change the result.
		double c1 = Math.sqrt(Math.pow(a1, 2)+Math.pow(b1, 2));
		double c2 = Math.sqrt(Math.pow(a2, 2)+Math.pow(b2, 2));
		double deltaC = c1-c2;
		// With equal hues, rounding can push the squared hue difference slightly below zero, and
		// its square root is then NaN.
		double deltaH = Math.sqrt(Math.pow(deltaa, 2)+Math.pow(deltab, 2)-Math.pow(deltaC, 2));
		
		// Clamping NaN to 0 keeps a rounding artefact from turning the whole distance into NaN.
		if(Double.isNaN(deltaH))
			deltaH = 0;
		
		double sL = 1;
		double sC = 1+k1*c1;
		double sH = 1+k2*c1;
		
		
		// The chroma and hue terms use an implicit weighting factor of 1; only the lightness
		// factor kL can be set.
		return Math.sqrt(Math.pow(deltaL/(kL*sL), 2)+Math.pow(deltaC/(1*sC), 2)+Math.pow(deltaH/(1*sH), 2));

	}
	
	/**
	 * Calcula a diferença entre duas cores segundo CIEDE2000.
	 * @param lab1 'array' no formato (L*, a*, b*).
	 * @param lab2 'array' no formato (L*, a*, b*).
	 * @return diferença total.
	 */
	public static double ciede2000(float[] lab1, float[] lab2) {
		return ciede2000(lab1[0],lab1[1],lab1[2],lab2[0],lab2[1],lab2[2]);
	}
	
	/**
	 * Calcula a diferença entre duas cores segundo CIEDE2000.
	 * @param L1 da cor 1.
	 * @param a1 da cor 1.
	 * @param b1 da cor 1.
	 * @param L2 da cor 2.
	 * @param a2 da cor 2.
	 * @param b2 da cor 2.
	 * @return diferença total.
	 */
	public static double ciede2000(float L1, float a1, float b1, float L2, float a2, float b2) {

		
		double C1 = Math.sqrt(a1*a1 + b1*b1);
		double C2 = Math.sqrt(a2*a2 + b2*b2);
		
		double Cb = (C1+C2) / 2.0;
		
		// Step 1-2
		double Lb = (L1+L2) / 2.f;
		double dL_ = L2-L1;
		double Cb7 = Math.pow(Cb, 7)                               ;
		// g is 0.5 when the mean chroma is 0 and falls towards 0 as chroma grows, so a* is
		// stretched by up to 50 %.
		double g = 0.5 * (1 - Math.sqrt( Cb7 / (Cb7 + 6103515625.0) ))   ;
		double a1_ = a1 * (1 + g)  ;
		double a2_ = a2 * (1 + g)  ;
		double C1_ = Math.sqrt( a1_*a1_ + b1*b1)   ;
		double C2_ = Math.sqrt( a2_*a2_ + b2*b2)   ;
		double Cb_ = (C1_+C2_) / 2 ;
		double dC_ = C2_-C1_;
		
		// Step 1-3
		double h1_ = (a1_ == 0 && b1 == 0 ? 0 : ((Math.atan2(b1, a1_) * 180d / Math.PI) + 360) % 360);
		double h2_ = (a2_ == 0 && b2 == 0 ? 0 : ((Math.atan2(b2, a2_) * 180d / Math.PI) + 360) % 360);
		double deltah = Math.abs(h1_ - h2_);
		
		// Step 1-4
		double deltahb_;
		// If either chroma is zero, the hue is undefined, so the hue difference is taken as 0.
		if(C1_*C2_ == 0d) deltahb_ = 0;
		else if(deltah <= 180) {
			// These branches wrap the difference into [-180, 180]. For h1=350 and h2=10, deltah is
			// 340, which gives 10-350+360 = 20.
			deltahb_ = h2_-h1_;
		}
		else if(deltah > 180 && h2_ <= h1_) {
			deltahb_ = h2_-h1_+360d;
		}
		else {
			deltahb_ = h2_-h1_-360d;
		}

		// PI*deltahb_/360 is half the hue difference in radians, because the formula uses
		// sin(dh/2).
		double dH_ = 2*Math.sqrt(C1_*C2_) * Math.sin(Math.PI*deltahb_ / 360d);
		
		// Step 1-5
		double Hb_;
		
		// The mean hue follows the shorter arc. For h1=350 and h2=10 the sum is 360, so the last
		// branch yields 0 rather than 180.
		if(C1_*C2_ == 0d) Hb_ = 0;	
		else {
			if (deltah <= 180) {
				Hb_ = (h1_+h2_) / 2;
			} else if (deltah > 180 && h1_+h2_ < 360) {
				Hb_ = (h1_+h2_+360) / 2;
			} else {
				Hb_ = (h1_+h2_-360) / 2;
			}
		}
		
		double Lb50 = Lb-50;
		Lb50 *= Lb50;
		// SL is 1 at mean lightness 50 and grows towards both ends of the L* range.
		double SL = 1 + (0.015f * Lb50) / Math.sqrt(20 + Lb50);
		double SC = 1 + 0.045 * Cb_;
		double T = 1 
		- 0.17 * Math.cos(DEG_TO_RAD * (Hb_-30)) 
		+ 0.24 * Math.cos(DEG_TO_RAD * (2 * Hb_)) 
		+ 0.32 * Math.cos(DEG_TO_RAD * (3 * Hb_+6)) 
		- 0.2  * Math.cos(DEG_TO_RAD * (4 * Hb_-63));
		
		double SH = 1 + 0.015 * T * Cb_;
		
		// Step 2-2
		double deltaTheta = 30 * Math.exp(-Math.pow((Hb_ - 275) / 25, 2));
		double Cb_7 = Math.pow(Cb_, 7);
		// 6103515625 is 25^7, so RC tends to 2 as the mean chroma becomes large.
		double RC = 2 * Math.sqrt(Cb_7 / (Cb_7 + 6103515625.0));
		// RT couples the chroma and hue differences. It is the only term below that can reduce the
		// sum.
		double RT = -Math.sin(2 * DEG_TO_RAD * deltaTheta) * RC;
		
		// assuming kL = kc = kH = 1
		double kL = 1;
		double kC = 1;
		double kH = 1;
		
		// Eq. 49
		double _dLkLSL = dL_ / (kL * SL);
		double _dCkCSC = dC_ / (kC * SC);
		double _dHkHSH = dH_ / (kH * SH);
		double distance = _dLkLSL * _dLkLSL +
			_dCkCSC * _dCkCSC +
			_dHkHSH * _dHkHSH +
			RT * _dCkCSC * _dHkHSH;
		
		return Math.sqrt(distance);
	}

	/**
	 * Calculate the delta E of color difference using the CMC(2:1) equation
	 * @param lab1 o L*a*b* 1
	 * @param lab2 o L*a*b* 2
	 * @return o valor double do delta
	 */
	public static double cmc21(float[] lab1, float[] lab2) {
		// Lightness factor 2 and chroma factor 1.
		return cmc(lab1, lab2, 2, 1);
	}
	
	/**
	 * Calculate the delta E of color difference using the CMC(2:1) equation
	 * @param L1 o valor de L a* 1
	 * @param a1 o valor de a* 1
	 * @param b1 o valor de b* 1
	 * @param L2 o valor de L a* 2
	 * @param a2 o valor de a* 2
	 * @param b2 o valor de b* 2
	 * @return o valor double do delta
	 */
	public static double cmc21(float L1, float a1, float b1, float L2, float a2, float b2) {
		return cmc(L1, a1, b1, L2, a2, b2, 2, 1);
	}
	
	/**
	 * Calcula o delta do CMC.
	 * @param lab1 o L*a*b* 1
	 * @param lab2 o L*a*b* 2
	 * @return o valor double do delta
	 */
	public static double cmc(float[] lab1, float[] lab2, float L, float c) {
		return cmc(lab1[0], lab1[1], lab1[2],
				lab2[0], lab2[1], lab2[2], L, c);
	}
	
	/**
	 * Calculate the delta E of color difference using the CMC equation
	 * @param L1 o valor de L a* 1
	 * @param a1 o valor de a* 1
	 * @param b1 o valor de b* 1
	 * @param L2 o valor de L a* 2
	 * @param a2 o valor de a* 2
	 * @param b2 o valor de b* 2
	 * @return o valor double do delta
	 */
	public static double cmc(float L1, float a1, float b1, float L2, float a2, float b2, float L, float c)
	{
		double deltaL = L1 - L2;
		double h1 = Math.atan2(b1, a1);
		if (h1<0) {
			h1 = h1+2*Math.PI;
		}
		// Converts the hue from radians to degrees, because the hue thresholds and cosine offsets
		// below are in degrees.
		h1 = h1 / ((2*Math.PI)/360f); // The value is used in degree bellow, so we will use them direct
		double c1 = Math.sqrt(a1 * a1 + b1 * b1);
		double c2 = Math.sqrt(a2 * a2 + b2 * b2);
		double deltaC = c1 - c2;

		double deltaH = (a1 - a2) * (a1 - a2) + (b1 - b2) * (b1 - b2) - deltaC * deltaC;
		deltaH = Math.sqrt(Math.max(0, deltaH));
		double f, t, sL, sC, sH, c1_4, differences;
		
		c1_4 = c1 * c1;
		c1_4 *= c1_4;
		
		if (164 <= h1 && h1 <= 345) {
			t = 0.56 + Math.abs(0.2 * Math.cos((168 + h1) * ((2 * Math.PI) / 360f)));
		} else { // h1 < 164 or h1 > 345
			t = 0.36 + Math.abs(0.4 * Math.cos((35 + h1) * ((2 * Math.PI) / 360f)));
		}
		// f uses the fourth power of c1. At c1=0 it is 0, so sH reduces to sC.
		f = Math.sqrt(c1_4 / (c1_4 + 1900));
		// Below L* 16 the lightness weight is held at 0.511.
		sL = L1 < 16
				? 0.511 : ((0.040975 * L1) / (1 + 0.01765 * L1));
		sC = ((0.0638 * c1) / (1 + 0.0131 * c1)) + 0.638;
		// Every weight depends on colour 1 only, so the result is not symmetric in its arguments.
		sH = sC * (t * f + 1 - f);
		differences = Math.sqrt(Math.pow((deltaL / (L * sL)), 2) + Math.pow((deltaC / (c * sC)), 2) + Math.pow((deltaH / sH), 2));
		return differences;
	}
}
