package br.com.quatelio.cv.color;

import android.graphics.Bitmap;

import br.com.quatelio.cv.math.Rect;

/**
 * Converte uma imagem colorida no formato ARGB_8888 em tons de cinza, 
 * seja um array de bytes ou um bitmap, usando as distribuições de
 * luminância do padrão sRGB com base na análise do espectro visível.
 *
 * @deprecated classe obsoleta
 */
@Deprecated
public class Grayscale {
	
	/**
	 * Converte um Bitmap no formato ARGB_8888 para um array linearizado de bytes
	 * em tons de cinza.
	 * @param img a imagem
	 * @return o array de bytes em tons de cinza corre spondente a imagem.
	 */
	public static byte[] fromBitmap(Bitmap img) {
		// A null region means the whole bitmap is converted.
		return fromBitmap(img, null);
	}
	
	/**
	 * Converte uma Bitmap no formato ARGB_8888 para um array linearizado de bytes
	 * @param img a imagem
	 * @param rect a região de interesse (Padrão: null). Se rect for nulo retorna a imagem completa.
	 * @return O array de bytes correspondente a região definida por rect.
	 */
	public static byte[] fromBitmap(Bitmap img, Rect rect) {
		return fromBitmap(img, rect, null);
	}
	
	/**
	 * Converte uma Bitmap no formato ARGB_8888 para um array linearizado de bytes.
	 * @param img a imagem
	 * @param rect a região de interesse (Padrão: null). Se rect for nulo retorna a imagem completa.
	 * @param output onde a imagem será escrita. Se nulo, será criado um outro array internamente.
	 * @return O array de bytes correspondente a região definida por rect.
	 */
	public static byte[] fromBitmap(Bitmap img, Rect rect, byte[] output) {
		int x0, x1, y0, y1, w, h;
		
		// Without a region, the bounds cover the full bitmap, and the last index is inclusive
		// (size - 1).
		if (rect == null) {
			x0 = 0;
			x1 = img.getWidth()-1;
			y0 = 0;
			y1 = img.getHeight()-1;
			w = img.getWidth();
			h = img.getHeight();
		} else {
		
			x0 = rect.getX();
			x1 = rect.getX() + rect.getWidth()-1;
			y0 = rect.getY();
			y1 = rect.getY() + rect.getHeight()-1;
			w = rect.getWidth();
			h = rect.getHeight();
		}
		
		int[] pixels = new int[w*h];
		
		// The stride is w, so the region lands packed row by row at index 0 of pixels.
		img.getPixels(pixels, 0, w, x0, y0, w, h);
		
		// A caller-supplied buffer is reused and must hold at least w*h bytes.
		if (output == null) {
			output = new byte[w*h];
		}
		
		for (int y= y0; y<=y1; y++) {
			for (int x = x0; x<=x1; x++) {
				// Luminance 0..1 is scaled to 0..255. Values above 127 wrap to negative bytes
				// (white 255 becomes -1), so readers must mask with 0xFF.
				byte lum = (byte)(luminancia(pixels[(y-y0)*w + (x-x0)]) * 255);
				output[(y-y0)*w + (x-x0)] = lum;
			}
		}
		return output;
	}
	
	/**
	 * Reads three consecutive bytes per pixel with no alpha. img must hold at least width*height*3
	 * bytes.
	 */
	public static byte[] fromBytesARGB(byte[] img, int width, int height) {
		
		byte[] gray = new byte[width*height];
		
		
		for (int i=0; i<height; i++) {
			for (int j=0; j<width; j++) {
				gray[i*width + j] = (byte) (
						(img[i*3*width + j*3 + 0] & 0xFF) * LUM_R 
						+ (img[i*3*width + j*3 + 1] & 0xFF) * LUM_G
						+ (img[i*3*width + j*3 + 2] & 0xFF) * LUM_B);

				
			}
		}
		
		return gray;
	}
	
	public static byte[] fromBinary(boolean[] bin, int width, int height) {
		
		byte[] bytes = new byte[width * height];
		
		for (int i=0; i<bin.length; i++) {
			// true becomes black (0) and false becomes white (255). bin must not be longer than
			// width*height.
			bytes[i] = bin[i] ? (byte) 0 : (byte)255;
		}
		return bytes;
	}
	
	public static byte[] fromBinary(byte[] bin, int width, int height) {
		
		byte[] bytes = new byte[width * height];
		
		for (int i=0; i<bin.length; i++) {
			// Zero stays 0 and any other value becomes 255.
			bytes[i] = bin[i] == 0 ? (byte) 0 : (byte)255;
		}
		return bytes;
	}
	
	/**
	 * Cria um bitmap a partir de um array linearizado de bytes. Níveis de cinza.
	 * @param bytes a imagem.
	 * @param width a largura da imagem.
	 * @param height a altura da imagem.
	 * @return o bitmap correspondente.
	 */
	public static Bitmap toBitmap(byte[] bytes, int width, int height) {
		return toBitmap(bytes, width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Cria um bitmap a partir de um array linearizado de bytes. Níveis de cinza.
	 * @param bytes a imagem.
	 * @param width a largura da imagem.
	 * @param height a altura da imagem.
	 * @param config a configuração de cores do bitmap
	 * @return o bitmap correspondente.
	 */
	public static Bitmap toBitmap(byte[] bytes, int width, int height, Bitmap.Config config) {
		
		Bitmap img = Bitmap.createBitmap(width, height, config);
		
		int[] pixels = new int[width * height];

		img.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for (int y = 0; y<height; y++) {
			for (int x = 0; x<width; x++) {
				int index = y*width + x;
				byte b = bytes[index];
				// b is sign-extended when shifted, and the masks keep only its 8 bits. For
				// example, (byte)200 becomes 0xFFC8C8C8.
				int color = 0xFF000000 | ((b << 16) & 0xFF0000) | ((b << 8) & 0xFF00) | (b & 0xFF);
				pixels[index] = color;
			}
		}
		
		img.setPixels(pixels, 0, width, 0, 0, width, height);

		return img;
	}
	
	/**
	 * Writes into the given bitmap in place and returns that same object. It needs a mutable
	 * bitmap, and bytes must cover width*height.
	 */
	public static Bitmap toBitmap(byte[] bytes, Bitmap bitmap) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int[] pixels = new int[width * height];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for (int y = 0; y<height; y++) {
			for (int x = 0; x<width; x++) {
				int index = y*width + x;
				byte b = bytes[index];
				int color = 0xFF000000 | ((b << 16) & 0xFF0000) | ((b << 8) & 0xFF00) | (b & 0xFF);
				pixels[index] = color;
			}
		}
		
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap;
	}
	
	public static Bitmap toBinaryBitmap(boolean[] binary, int width, int height) {
		return toBinaryBitmap(binary, width, height, Bitmap.Config.ARGB_8888);
	}
	
	public static Bitmap toBinaryBitmap(boolean[] binary, int width, int height, Bitmap.Config config) {
		
		Bitmap img = Bitmap.createBitmap(width, height, config);
		
		int[] pixels = new int[width * height];
		
		img.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for (int y = 0; y<height; y++) {
			for (int x = 0; x<width; x++) {
				int index = y*width + x;					
				// true is drawn black, matching fromBinary(boolean[], ...).
				int color = binary[index] ? 0xFF000000 // preto
						: 0xFFFFFFFF; // branco
				pixels[index] = color;
			}
		}
		
		img.setPixels(pixels, 0, width, 0, 0, width, height);
		
		System.gc();

		return img;

	}

	/**
	 * The weights sum to 1.0, so pure white yields luminance 1.0.
	 */
	public static final double LUM_R = 0.2126;
	public static final double LUM_G = 0.7152;
	public static final double LUM_B = 0.0722;
	
	/**
	 * Retorna o nível de luminância do pixel no intervalo [0.0 , 1.0], usando
	 * a distribuição de luminância.
	 * @param rgb o valor inteiro do pixel
	 * @return o nível de luminância
	 */
	public static double luminancia(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		return (LUM_R * r + LUM_G * g + LUM_B * b) / 255.0;
	}
	
	public static int luminancia255(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// Truncates to an int in 0..255 instead of rounding.
		return (int) (LUM_R * r + LUM_G * g + LUM_B * b);
	}
	
	/**
	 * Retorna o nível de luminância do pixel no intervalo [0.0 , 1.0], usando
	 * as 3 componentes de acordo com os percentuais informados.
	 * @param rgb o valor inteiro do pixel
	 * @param pr % do vermelho que será usado no calculo
	 * @param pg % do verde que será usado no calculo
	 * @param pb % do azul que será usado no calculo
	 * @return o nível de luminância
	 */
	public static double luminancia(int rgb, double pr, double pg, double pb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		double t = pr + pg + pb;
		// Dividing by the weight sum lets the weights be any scale. With pr=pg=pb=1, gray 128
		// gives 384/765 ≈ 0.502. A zero sum yields NaN or infinity.
		return (r*pr+g*pg+b*pb) / (255 * t);
	}
	
	/**
	 * Retorna o nível de saturação do pixel no intervalo [0.0 , 1.0].
	 * @param rgb o valor inteiro do pixel
	 * @return o nível de saturação (0 a 1).
	 */
	public static double saturacao(int rgb) {
		double s = 0;
		
		double r = ((rgb>>16) & 0xFF);
		double g = ((rgb>>8) & 0xFF);
		double b = (rgb & 0xFF);

		double max = r;
		if (max < g) max = g;
		if (max < b) max = b;
		double min = r;
		if (min > g) min = g;
		if (min > b) min = b;
		
		// Black has max 0; skipping the division leaves its saturation at 0.
		if (max != 0) {
			s = (max - min) / max;
		}
		return s;
	}
	
	
}
