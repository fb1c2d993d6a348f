/*
 * Holds one detected polygon with its channel, strength and image size. The points start as a flat
 * float array, convertPoints turns them into PointF objects, and clone deep-copies that list.
 */
package br.com.quatelio.cv.imgproc.poly;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DetectedPoly {
	public int channel;
	public double strength;
	public int imageWidth;
	public int imageHeight;
	public List<PointF> points;
	public long creationTime;

	float[] pointsNative;

	public DetectedPoly() {
		this.creationTime = System.currentTimeMillis();
	}

	/**
	 * Reads pointsNative as x,y pairs, so entries i and i+1 form one point; a null array yields an
	 * empty list.
	 */
	void convertPoints() {
		this.points = new ArrayList<PointF>();
		if (this.pointsNative != null) {
			for(int i=0; i<pointsNative.length; i+=2) {
				float x = pointsNative[i];
				float y = pointsNative[i + 1];
				points.add(new PointF(x, y));
			}
		}
	}

	@Override
	public DetectedPoly clone() {
		DetectedPoly clone = new DetectedPoly();
		clone.channel = this.channel;
		clone.strength = this.strength;
		clone.imageWidth = this.imageWidth;
		clone.imageHeight = this.imageHeight;
		clone.points = new ArrayList<PointF>();
		for (int i = 0; i < this.points.size(); ++i) {
			PointF point = this.points.get(i);
			clone.points.add(new PointF(point.x, point.y));
		}
		clone.creationTime = this.creationTime;
		return clone;
	}
}
