/*
 * Holds a line whose coefficients a, b and c live in LinearFunction, plus an integer vote strength
 * and three gradient fields that start as NaN. Lines order by strength and travel as Parcels, with
 * the parent's fields first and strength after them.
 */
package br.com.quatelio.cv.gl.filter.features;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.quatelio.cv.math.LinearFunction;

public class HoughLine extends LinearFunction implements
		Comparable<HoughLine> {

	private static final long serialVersionUID = 4615818304434856491L;
	
	public static final Parcelable.Creator<HoughLine> CREATOR = new Parcelable.Creator<HoughLine>() {
		public HoughLine createFromParcel(Parcel in) {
			return new HoughLine(in);
		}

		public HoughLine[] newArray(int size) {
			return new HoughLine[size];
		}
	};
	
	public static LinearFunction fromPoints(float x1, float y1, float x2, float y2) {
		return createFromPoints(x1, y1, x2, y2);
	}

	
	/**
	 * NaN marks a gradient not yet computed. The Parcel constructor leaves all three at NaN
	 * because writeToParcel does not write them.
	 */
	public float gradientMagnitude = Float.NaN;
	public float gradientDirectionX = Float.NaN;
	public float gradientDirectionY = Float.NaN;

	public int strength;

	public HoughLine(float a, float b, float c, int strength) {
		super(a, b, c);
		this.strength = strength;
	}

	public HoughLine(Parcel parcel) {
		super(parcel);
		strength = parcel.readInt();
	}

	public HoughLine(HoughLine line) {
		this(line.a, line.b, line.c, line.strength);
		gradientMagnitude = line.gradientMagnitude;
		gradientDirectionX = line.gradientDirectionX;
		gradientDirectionY = line.gradientDirectionY;
	}

	public static HoughLine createFromPoints(float x1, float y1, float x2, float y2) {
		// A strength of 0xFF makes getStrength return 1.0.
		HoughLine line = new HoughLine(0f, 0f, 0f, 0xFF);
		fromPoints(line, x1, y1, x2, y2);
		return line;
	}
	
	public float getSlope() {
		return slope(this);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This must stay after the parent's fields to match the read order in the Parcel
		// constructor.
		dest.writeInt(strength);
	}
	
	public float getStrength() {
		return strength / 255.0f;
	}

	/**
	 * Sorts ascending by strength; for example, 10 against 200 gives -190.
	 */
	public int compareTo(HoughLine another) {
		return strength - another.strength;
	}

	@Override
	public HoughLine clone() {
		return new HoughLine(this);
	}
}
