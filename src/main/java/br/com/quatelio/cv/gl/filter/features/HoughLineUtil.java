package br.com.quatelio.cv.gl.filter.features;

import android.graphics.PointF;

import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.math.CohenSutherland;
import br.com.quatelio.cv.math.LinearFunction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns the Hough accumulator image into lines and samples gradient data along them.
 */
class HoughLineUtil {

	/**
	 * 10 degrees in radians, about 0.1745. Nearly parallel lines below this angle are tested for
	 * merging.
	 */
	private static float ANGULAR_MERGE_THRESH = (float) (10 * Math.PI / 180);

	/**
	 * Orders lines by ascending slope. extract keeps the list in this order so binarySearch and
	 * the outward scans stay valid.
	 */
	private static final Comparator<HoughLine> HOUGH_LINE_COMPARATOR = new Comparator<HoughLine>() {
		public int compare(HoughLine lhs, HoughLine rhs) {
			// Comparar pois ORDEM IMPORTA
			float m1 = lhs.getSlope();
			float m2 = rhs.getSlope();
			return (m1 < m2) ? (-1)
					: (m1 > m2) ? (1)
							: (0);
		}
	};

	/**
	 * A NaN coordinate counts as outside.
	 */
	private static boolean isInside(float x, float y, float minWidth,
			float maxWidth, float minHeight, float maxHeight) {
		return !Float.isNaN(x) && !Float.isNaN(y) && x >= minWidth
				&& x <= maxWidth && y >= minHeight && y <= maxHeight;
	}

	/**
	 * Clears houghLinesSet, then treats every pixel with a non-zero red byte as a candidate line.
	 * It stops once maxLines are kept, so candidates are taken in scan order, not by strength.
	 */
	public static void extract(GLImage houghOutputImage, byte[] houghRawPixels,
				  int originalWidth, int originalHeight,  // Para decidir se está dentro da imageem ou fora da imagem.
				  float scaleX, float scaleY, // Reescala o resultado da escala original do houghOutput e do pclines para o houghRawPixels.
				  boolean isNormalized, // Se o sistema de coordenadas de Retas finais está normalizado ou não.
				  int maxLines, // Quantidade de linhas aceitas.
				  HoughAcceptFunction acceptFunction,
				  List<HoughLine> houghLinesSet) {
		
		final int width = houghOutputImage.getWidth();
		final int height = houghOutputImage.getHeight();
		final int bytesPerLine = width * 4;
		final int bytesSize = width * height * 4;

		final float verticalThresh = 0.001f;

		houghLinesSet.clear();

		// Extract hough lines
		houghOutputImage.read(houghRawPixels, AxisY.GL);

		final byte[] pixels = houghRawPixels;

		// Calcular Limites
		final float minWidth = (isNormalized ? -1 : 0);
		final float maxWidth = (isNormalized ? +1 : originalWidth);
		final float minHeight = (isNormalized ? -1 : 0);
		final float maxHeight = (isNormalized ? +1 : originalHeight);

		// Variaveis internas
		final PointF p = new PointF();

		// Steps 4 bytes per RGBA pixel and reads only the first byte.
		for (int c = 0; c < bytesSize; c += 4) {
			
			// Obter a Função Whatever do pixel
			final byte pixel = pixels[c];
			final boolean isCandidate = pixel != 0;

			if (houghLinesSet.size() >= maxLines) {
				break;
			} else if (isCandidate) {
				// Converter pro sistema do GLHoughSpace. Majorando...
				final int x_i = c % bytesPerLine;
				final int y_i = c / bytesPerLine;

				// Normalizando =]
				final float x = -1 + ((float) (2 * x_i)) / bytesPerLine;
				// Row 0 maps to -1 and row height/2 maps to 0.
				final float y = -1 + ((float) (2 * y_i)) / height;

				// Obter um Ponto Pertencente à Função (Cache).
				float m1, b1, y0;

				// HoughLine input
				// y = mx + b
				if (x < 0) {
					if (x > -verticalThresh) {
						m1 = Float.POSITIVE_INFINITY;
						b1 = Float.POSITIVE_INFINITY;
						y0 = y;
					} else {
						m1 = (-1 - 1 / x);
						b1 = 1 * y / x;
						y0 = 0;
					}
				} else {
					if (x < verticalThresh) {
						m1 = Float.POSITIVE_INFINITY;
						b1 = Float.POSITIVE_INFINITY;
						y0 = y;
					} else {
						m1 = (1 - 1 / x);
						b1 = 1 * y / x;
						y0 = 0;
					}
				}

				// Corrigir coordenadas ao trabalhar com valores não normalizados (pixels da imagem)
				float a, b, c0;
				if (Float.isInfinite(m1)) {
					// No caso vertical, como 1 > 0, Ok =D
					if (!isNormalized) {
						// Maps y0 from [-1,1] onto [0, originalWidth]; y0 = 0 lands at
						// originalWidth / 2.
						y0 = ((1 + y0) / 2) * originalWidth;
					}
					a = 1; // coeficiente do x
					b = 0; // coeficiente do y
					c0 = -y0;
				} else {
					if (!isNormalized) {
						// Rescales slope and intercept to pixel units, then flips the y axis,
						// because image rows grow downward.
						m1 *= ((float) originalHeight) / originalWidth;
						b1 = ((1 + b1) * originalHeight - (originalWidth * m1)) / 2;
						m1 *= -1;
						b1 = originalHeight - b1;
					}
					a = m1; // coeficiente do x
					b = -1; // coeficiente do y
					c0 = b1;
				}

				HoughLine houghLine = new HoughLine(
						a, b, c0,
						pixels[c] & 0xFF);

				final int size = houghLinesSet.size();
				// When the slope is absent, binarySearch returns -(insertion point) - 1. The next
				// lines turn that into an index that keeps the list slope-sorted.
				int insertTo = Collections.binarySearch(houghLinesSet, houghLine, HOUGH_LINE_COMPARATOR);

				if (insertTo < 0) {
					insertTo = (-insertTo) - 1;
				}

				boolean canMerge = true;
				boolean shouldMerge = false;

				//HoughLine: AngularMerge && InsideMerge
				if (canMerge && size > 0) {
					final float m2 = houghLine.getSlope();

					// Scans toward larger slopes. Since the list is sorted, the first neighbour
					// past the angle threshold ends the scan. A nearly parallel pair merges only
					// when the two lines cross inside the bounds.
					for (int i = insertTo; i < size && !shouldMerge; i++) {
						HoughLine otherHoughLine = houghLinesSet.get(i);

						final float m3 = otherHoughLine.getSlope();

						// Evitar aceitar linhas paralelas...
						final float angBtw = LinearFunction.angleBetweenSlope(m2, m3);
						
						// Se a diferença entre os angulos for menor que X, tentar a interseção.
						if (angBtw < ANGULAR_MERGE_THRESH) {
							// Permitir adicionar se a intersecção estiver fora da imagem
							LinearFunction.intersection(houghLine, otherHoughLine, p);
							final boolean intersectionInside = isInside(p.x, p.y, minWidth, maxWidth, minHeight, maxHeight);

							if (intersectionInside) {
								// Intersecção dentro da imagem: mesclar com a linha existente
								shouldMerge = true;
							}
						} else {
							break; // Vai superar ainda mais.
						}
					}

					// Same test toward smaller slopes.
					for (int i = insertTo - 1; i >= 0 && !shouldMerge; i--) {
						HoughLine otherHoughLine = houghLinesSet.get(i);

						final float m3 = otherHoughLine.getSlope();

						final float angBtw = LinearFunction.angleBetweenSlope(m2, m3);
						// Se a diferença entre os angulos for menor que X, tentar a interseção.
						if (angBtw < ANGULAR_MERGE_THRESH) {
							LinearFunction.intersection(houghLine, otherHoughLine, p);
							final boolean intersectionInside = isInside(p.x, p.y, minWidth, maxWidth, minHeight, maxHeight);

							if (intersectionInside) {
								// Intersecção dentro da imagem: mesclar com a linha existente
								shouldMerge = true;
							}
						} else {
							break; // Vai superar ainda mais.
						}
					}
				}

				// calculateGradients fills these fields afterwards.
				houghLine.gradientMagnitude = Float.NaN;
				houghLine.gradientDirectionX = Float.NaN;
				houghLine.gradientDirectionY = Float.NaN;

				// A null acceptFunction accepts every line that is not merged.
				if (!shouldMerge && (acceptFunction == null || acceptFunction.accept(houghLine))) {
					houghLinesSet.add(insertTo, houghLine);
				}
			}
		}
	}

	/**
	 * Clips the line to the bounds; if nothing remains, the gradient fields are left untouched. It
	 * steps one unit along the longer axis and averages over all samples, counting zero-magnitude
	 * pixels in the divisor. Bytes 0, 1 and 2 of each pixel hold magnitude, x direction and y
	 * direction.
	 */
	private static void calculateGradient(HoughLine houghLine, float minWidth,
			float maxWidth, float minHeight, float maxHeight,
			int width, int height, // Tamanho do pclines
			float scaleX, float scaleY, // Fatores de escala pclines,
			byte[] pclineBytes) {
		
		int magnitudeIndex;
		int directionXIndex;
		int directionYIndex;
		
		final PointF p1 = new PointF();
		final PointF p2 = new PointF();

		final boolean clip = CohenSutherland.clip(houghLine, minWidth, minHeight, maxWidth, maxHeight, p1, p2);

		final float x1 = p1.x;
		final float y1 = p1.y;
		final float x2 = p2.x;
		final float y2 = p2.y;

		if (clip) {
			float magnitude = 0;
			float x = 0, y = 0;
			int samples = 0;
			
			final float xdiff = Math.abs(x1 - x2);
			final float ydiff = Math.abs(y1 - y2);
			
			// Calcular o gradiente acumulado
			if (xdiff > ydiff) {
				final float minx = Math.min(x1, x2);
				final float maxx = Math.max(x1, x2);
				
				for (float p_x = minx; p_x < maxx; p_x++) {
					float p_y = LinearFunction.getY(houghLine, p_x);

					int i_x = (int) (scaleX * p_x);
					// Flips y into buffer rows and clamps it to 0..height-1.
					int i_y = height - (int) (scaleY * p_y) - 1;
					i_x = Math.max(Math.min(width - 1, i_x), 0);

					i_y = Math.max(Math.min(height - 1, i_y), 0);

					magnitudeIndex = ((i_y * width + i_x) * 4 + 0);
					directionXIndex = ((i_y * width + i_x) * 4 + 1);
					directionYIndex = ((i_y * width + i_x) * 4 + 2);

					int magnitude_i = pclineBytes[magnitudeIndex] & 0xFF;
					if (magnitude_i != 0)
					{
						float direcx_i = pclineBytes[directionXIndex] & 0xFF;
						float direcy_i = pclineBytes[directionYIndex] & 0xFF;
	
						// [-1,1]
						direcx_i = (direcx_i / 255f) * 2 - 1;
						direcy_i = (direcy_i / 255f) * 2 - 1;
	
						magnitude += magnitude_i;
						x += direcx_i;
						y += direcy_i;
					}
					samples++;
				}
			} else {
				final float miny = Math.min(y1, y2);
				final float maxy = Math.max(y1, y2);

				for (float p_y = miny; p_y < maxy; p_y++) {
					float p_x = LinearFunction.getX(houghLine, p_y);
					
					int i_x = (int) (scaleX * p_x);
					int i_y = height - (int) (scaleY * p_y) - 1;
					i_x = Math.max(Math.min(width - 1, i_x), 0);

					i_y = Math.max(Math.min(height - 1, i_y), 0);

					magnitudeIndex = ((i_y * width + i_x) * 4 + 0);
					directionXIndex = ((i_y * width + i_x) * 4 + 1);
					directionYIndex = ((i_y * width + i_x) * 4 + 2);

					int magnitude_i = pclineBytes[magnitudeIndex] & 0xFF;

					if (magnitude_i != 0)
					{
						float direcx_i = pclineBytes[directionXIndex] & 0xFF;
						float direcy_i = pclineBytes[directionYIndex] & 0xFF;
	
						// [-1,1]
						direcx_i = (direcx_i / 255f) * 2 - 1;
						direcy_i = (direcy_i / 255f) * 2 - 1;
						
						magnitude += magnitude_i;
						x += direcx_i;
						y += direcy_i;
					}
					samples++;
				}
			}

			// If the clipped segment has zero length along the chosen axis, samples is 0 and these
			// float divisions give NaN.
			houghLine.gradientMagnitude = (magnitude / samples);
			houghLine.gradientDirectionX = (x / samples);
			houghLine.gradientDirectionY = (y / samples);
		}
	}

	public static void calculateGradients(
			List<HoughLine> houghLines, int originalWidth, int originalHeight,
			boolean isNormalized,
			float scaleX, float scaleY, // Pclines
			byte[] pclinePixels
	) {
		// Calcular Limites
		final float minWidth = (isNormalized ? -1 : 0);
		final float maxWidth = (isNormalized ? +1 : originalWidth);
		final float minHeight = (isNormalized ? -1 : 0);
		final float maxHeight = (isNormalized ? +1 : originalHeight);

		// lembrar que a escala é relativo as bounds originais =]
		final int width = (int) (originalWidth * scaleX);
		final int height = (int) (originalHeight * scaleY);

		// calcular gradientes
		for (int i = 0; i < houghLines.size(); i++) {
			HoughLine houghLine = houghLines.get(i);

			calculateGradient(houghLine, minWidth, maxWidth, minHeight, maxHeight, width, height, scaleX, scaleY, pclinePixels);
		}
	}
}
