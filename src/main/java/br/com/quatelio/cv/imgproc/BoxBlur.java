package br.com.quatelio.cv.imgproc;

import android.graphics.Bitmap;

import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.cv.util.ArrayAllocator;

/**
 * Box blur that uses the native library when it is supported and the Java fallback otherwise.
 */
public class BoxBlur {
	
	static {
		NativeLib.load();
	}
	
	private BoxBlur() {}
	
	public static int execute(byte[] src, byte[] dst, int width, int height,
			int numChannels, int hRadius, int vRadius, int iterations) throws IllegalArgumentException {
		if (width <= 0 || height <= 0 || numChannels <= 0) {
			throw new IllegalArgumentException("Invalid width/height/numChannels");
		}
		// Required byte count; for example, 100 × 50 × 4 = 20000.
		int minSize = width * height * numChannels;
		if (src == null || src.length < minSize) {
			throw new IllegalArgumentException("byte[] src is too small/null");
		}
		if (dst == null || dst.length < minSize) {
			throw new IllegalArgumentException("byte[] dst is too small/null");			
		}
		assertParams(hRadius, vRadius, iterations);
		
		if (NativeLib.isSupported()) {
			return nExecute(src, dst, width, height, numChannels, hRadius, vRadius, iterations);
		} else {
			return jExecute(src, dst, width, height, numChannels, hRadius, vRadius, iterations);
		}
	}
	
	public static int execute(Bitmap src, Bitmap dst,
			int hRadius, int vRadius, int iterations) {
		assertParams(hRadius, vRadius, iterations);
		if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
			throw new IllegalArgumentException("src.size != dst.size");
		}
		if (NativeLib.isSupported()) {
			return nExecuteBitmap(src, dst, hRadius, vRadius, iterations);
		} else {
			int w = src.getWidth();
			int h = src.getHeight();
			// The fallback copies both bitmaps to 4-channel byte arrays, blurs them, and writes
			// dst back.
			byte[] srcBytes = ArrayAllocator.toByteArray(src);
			byte[] dstBytes = ArrayAllocator.toByteArray(dst);
			int result = execute(srcBytes, dstBytes, w, h, 4, hRadius, vRadius, iterations);
			ArrayAllocator.toBitmap(dstBytes, dst);
			return result;
		}
	}
	
	/**
	 * A radius of 0 is allowed; at least one iteration is required.
	 */
	private static void assertParams(int hRadius, int vRadius, int iterations) {
		if (hRadius < 0 || vRadius < 0) {
			throw new IllegalArgumentException("Radius must be positive");
		}
		if (iterations < 1) {
			throw new IllegalArgumentException("Iterations must be greater than 1");
		}
	}
	
	private static native int nExecute(byte[] src, byte[] dst, int width, int height, 
			int numChannels, int hRadius, int vRadius, int iterations);
	private static native int nExecuteBitmap(Bitmap src, Bitmap dst,
			int hRadius, int vRadius, int iterations);
	
	private static int jExecute(byte[] src, byte[] dst,
			int width, int height, int numChannels, 
			int hRadius, int vRadius, int iterations) {
		// Holds the intermediate result. Each 1D pass writes its output transposed.
		byte[] aux = new byte[numChannels * width * height];

		// Primeira iteração, aplicar no dst.

		jBoxBlur1D(src, aux, width, height, numChannels, hRadius);
		jBoxBlur1D(aux, dst, height, width, numChannels, vRadius);

		// Demais iterações
		for (int i = 1; i < iterations; i++) {
			jBoxBlur1D(src, aux, width, height, numChannels, hRadius);
			jBoxBlur1D(aux, dst, height, width, numChannels, vRadius);
		}

		return 1;
	}
	
	private static void jBoxBlur1D(byte[] src, byte[] dst,
			int width, int height, int numChannels, int radius) {
		// Evita operação de divisão...
		// Utiliza uma tabela de lookups pra dividir por R..
		// A saída é gravada transposta.
		int widthMinus1 = width - 1;

		// Tamanho da Tabela de lookups
		int tablesize = (radius << 1) + 1;

		// divide[i] = i / tablesize for every possible window sum, up to 255 × tablesize. With
		// radius 2 the table has 1280 entries and divide[1275] = 255.
		final int[] divide = new int[tablesize << 8];

		// Preenche lookup table
		// [i / (radio)]

		int quocient = 0;
		int indexModulus = 0;
		
		for (int i = 0; i < tablesize << 8; i++) {
			divide[i] = quocient;

			indexModulus++;
			if (indexModulus == tablesize) {
				indexModulus = 0;
				quocient++;
			}
		}

		// Média deslizante: a cada pixel soma o valor que entra na janela
		// e subtrai o que sai, com índices limitados às bordas da linha.

		// Para cada Canal
		for (int channel = 0; channel < numChannels; channel++) {
			// Calcular índices
			int inIndex = 0;

			// Para cada linha
			for (int y = 0; y < height; y++) {
				// Reinicia índices e totais
				int outIndex = numChannels * y;
				int windowSum = 0;

				// Calcular a media inicial
				for (int i = -radius; i <= radius; i++) {
					int clampedX = (i < 0 ? 0
							: i > widthMinus1 ? widthMinus1
									: i);

					windowSum += (src[clampedX * numChannels + channel + inIndex] & 0xFF); // Positivar
				}

				// Divide por raio * 2 + 1

				// Calculo da média
				for (int x = 0; x < width; x++) {
					// Media um pixel
					int enteringX = x + radius + 1;
					int leavingX = x - radius;

					// Written before windowSum moves, so it is the average of the window
					// centred on x.
					dst[outIndex + channel] = (byte) divide[windowSum];

					// Sanitiza acesso
					if (enteringX > widthMinus1) {
						enteringX = widthMinus1;
					}

					if (leavingX < 0) {
						leavingX = 0;
					}

					// Obter PIPELINE e remover últimos valores
					windowSum = windowSum + (src[enteringX * numChannels + channel + inIndex] & 0xFF);
					windowSum = windowSum - (src[leavingX * numChannels + channel + inIndex] & 0xFF);

					// Moves one column on in the transposed output.
					outIndex += numChannels * height;
				}
				inIndex += numChannels * width;
			}
		}
	}
}
