package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.graphics.Point;
import android.graphics.PointF;

import br.com.quatelio.cv.imgproc.poly.DetectedPoly;
import br.com.quatelio.cv.math.Geom;
import br.com.quatelio.cv.thread.rect.PoseEstimation;

import java.util.List;

public class QuadSelector {

	/**
	 * Expected width-to-height ratio of a cheque, about 2.31 to 1.
	 */
	private static final float CHEQUE_ASPECT_RATIO = 2.3108108f;

	/**
	 * Relative error of the quad's estimated ratio, where 0 is a perfect match. A ratio of 2.0
	 * gives |1 - 2.0/2.3108| ≈ 0.13. temp is reused so each quad needs no new array.
	 */
	private static double quadDiff(final DetectedPoly quad, PointF[] temp) {
		final int w = quad.imageWidth;
		final int h = quad.imageHeight;
		final PointF[] ar = quad.points.toArray(temp == null ? new PointF[4]
				: temp);
		return Math.abs(1d - PoseEstimation.aspectRatio(ar, w, h)
				/ CHEQUE_ASPECT_RATIO);
	}

	/**
	 * Area of the largest rectangle with inputAspectRatio that fits the image. For 1280x720 at
	 * 2.31 it is width-bound: 1280 x 554 ≈ 709,000.
	 */
	private static float maxUsableArea(final float width, final float height,
			final float inputAspectRatio) {
		final float imageAspectRatio = width / height;
		final float usableWidth, usableHeight;
		if (inputAspectRatio > imageAspectRatio) {
			usableWidth = width;
			usableHeight = width / inputAspectRatio;
		} else {
			usableHeight = height;
			usableWidth = height * inputAspectRatio;
		}
		return usableWidth * usableHeight;
	}

	/**
	 * Select one of the given quads that most resembles our Cheque class.
	 *
	 * @param quads
	 *            A list of quads to select from
	 * @param outputDifference
	 *            Output array for what the difference is between the selected
	 *            quad and our cheque aspect ratio. You can use this to measure
	 *            confidence in the selected quad. Can be null if you don't want
	 *            this value.
	 * @param outputIndex
	 *            Output array for the index of the selected quad. Can be null
	 *            if you don't want this value.
	 * @return The selected quad, or null if none matches our cheque class.
	 */
	public static DetectedPoly selectQuad(final List<DetectedPoly> quads,
			final float[] outputDifference, final int[] outputIndex) {
		
		double smallestDiff = Double.POSITIVE_INFINITY;
		DetectedPoly bestQuad = null;
		int bestIndex = -1;

		final PointF[] pointsBuffer = new PointF[4];
		for (int i = 0; i < quads.size(); i++) {
			final DetectedPoly quad = quads.get(i);
			
			final float maxArea = maxUsableArea(quad.imageWidth,
					quad.imageHeight, CHEQUE_ASPECT_RATIO);
			final double diff = quadDiff(quad, pointsBuffer);
			// Quad area as a fraction of that maximum usable area.
			final float candidateArea = Geom.polyArea(quad.points, false) / maxArea;
			// A quad needs a ratio error under 0.7 and more than 30% of the usable area. Strict <
			// keeps the first of equal diffs.
			if (diff < smallestDiff && diff < 0.7d && candidateArea > 0.3f) {
				smallestDiff = diff;
				bestQuad = quad;
				bestIndex = i;
			}
		}
		
		// With no match, the difference is infinity and the index is -1.
		if (outputDifference != null) {
			outputDifference[0] = (float) smallestDiff;
		}
		if (outputIndex != null) {
			outputIndex[0] = bestIndex;
		}
		return bestQuad;
	}

	/**
	 * With no quad, all four points become NaN and the preview size becomes (-1, -1). Null slots
	 * are allocated first.
	 */
	public static void convertQuadToPointF(final DetectedPoly quad,
			final PointF[] quadOutput, final Point cameraPreviewSize) {
		if (quad != null) {
			PointFUtils.copyFromPoly(quad, quadOutput);
			cameraPreviewSize.set(quad.imageWidth, quad.imageHeight);
		} else {
			if (quadOutput[0] == null) {
				quadOutput[0] = new PointF();
			}
			if (quadOutput[1] == null) {
				quadOutput[1] = new PointF();
			}
			if (quadOutput[2] == null) {
				quadOutput[2] = new PointF();
			}
			if (quadOutput[3] == null) {
				quadOutput[3] = new PointF();
			}
			quadOutput[0].set(Float.NaN, Float.NaN);
			quadOutput[1].set(Float.NaN, Float.NaN);
			quadOutput[2].set(Float.NaN, Float.NaN);
			quadOutput[3].set(Float.NaN, Float.NaN);
			cameraPreviewSize.set(-1, -1);
		}
	}

}
