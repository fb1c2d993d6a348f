/*
 * Bundles what describes a barcode crop: the target aspect ratio, the view size, the padding and
 * how the surface is scaled. The shorter constructor sets the mode to FIT_XY.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Point;

import br.com.quatelio.android.camera.view.SurfaceViewModo;

public class BarcodeCropParams {
	public float aspectRatio;
	public Point viewSize;
	public int padding;
	public SurfaceViewModo surfaceViewModo;

	public BarcodeCropParams(float aspectRatio, Point viewSize, int padding) {
		this(aspectRatio, viewSize, padding, SurfaceViewModo.FIT_XY);
	}
	
	public BarcodeCropParams(float aspectRatio, Point viewSize, int padding,
			SurfaceViewModo surfaceViewModo) {
		super();
		this.aspectRatio = aspectRatio;
		// Copies the Point, so later changes to the caller's instance don't alter these params.
		this.viewSize = new Point(viewSize);
		this.padding = padding;
		this.surfaceViewModo = surfaceViewModo;
	}
}
