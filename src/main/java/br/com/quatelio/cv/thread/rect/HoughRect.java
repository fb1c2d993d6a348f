/*
 * Holds the result of a rectangle search over one image of known size: candidate lines for each
 * side, the chosen line per side, four corners, a validity flag and a measured aspect ratio.
 * Fields are package-private, so code in this package fills them and other code reads them through
 * the getters. Parceling writes and reads every field in one fixed order, and clone builds a
 * separate copy.
 */
package br.com.quatelio.cv.thread.rect;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.quatelio.cv.gl.filter.features.HoughLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Ponto de referência para retangulo. A partir deste ponto,
 * pode ser iniciado a análise do retangulo. 
 */
public class HoughRect implements Parcelable {

	/**
	 * Required by Parcelable; rebuilds an instance through the Parcel constructor.
	 */
	public static final Parcelable.Creator<HoughRect> CREATOR =
			new Parcelable.Creator<HoughRect>() {

				@Override
				public HoughRect createFromParcel(Parcel in) {
					return new HoughRect(in);
				}

				@Override
				public HoughRect[] newArray(int size) {
					return new HoughRect[size];
				}
			};

	int mImageWidth;
	int mImageHeight;
	Rect mTargetRect;
	ArrayList<HoughLine> mLeftLines = new ArrayList<>();
	ArrayList<HoughLine> mTopLines = new ArrayList<>();
	ArrayList<HoughLine> mRightLines = new ArrayList<>();
	ArrayList<HoughLine> mBottomLines = new ArrayList<>();
	HoughLine mBestLeftLine;
	HoughLine mBestTopLine;
	HoughLine mBestRightLine;
	HoughLine mBestBottomLine;
	/**
	 * Corners start at (0,0); a NaN x marks a corner as missing for getCorners and hasAllCorners.
	 */
	PointF mP1 = new PointF();
	PointF mP2 = new PointF();
	PointF mP3 = new PointF();
	PointF mP4 = new PointF();
	boolean mIsQuadValid;
	double mMeasuredAspectRatio;

	public HoughRect() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
	 * the other shifts every later value.
	 */
	public HoughRect(Parcel parcel) {
		mImageWidth = parcel.readInt();
		mImageHeight = parcel.readInt();
		mTargetRect = parcel.readParcelable(getClass().getClassLoader());
		parcel.readList(mLeftLines, getClass().getClassLoader());
		parcel.readList(mTopLines, getClass().getClassLoader());
		parcel.readList(mRightLines, getClass().getClassLoader());
		parcel.readList(mBottomLines, getClass().getClassLoader());
		mBestLeftLine = parcel.readParcelable(getClass().getClassLoader());
		mBestTopLine = parcel.readParcelable(getClass().getClassLoader());
		mBestRightLine = parcel.readParcelable(getClass().getClassLoader());
		mBestBottomLine = parcel.readParcelable(getClass().getClassLoader());
		mP1 = parcel.readParcelable(getClass().getClassLoader());
		mP2 = parcel.readParcelable(getClass().getClassLoader());
		mP3 = parcel.readParcelable(getClass().getClassLoader());
		mP4 = parcel.readParcelable(getClass().getClassLoader());
		// The flag travels as one byte, 1 for true and 0 for false.
		mIsQuadValid = parcel.readByte() != 0;
		mMeasuredAspectRatio = parcel.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mImageWidth);
		dest.writeInt(mImageHeight);
		dest.writeParcelable(mTargetRect, 0);
		dest.writeList(mLeftLines);
		dest.writeList(mTopLines);
		dest.writeList(mRightLines);
		dest.writeList(mBottomLines);
		dest.writeParcelable(mBestLeftLine, 0);
		dest.writeParcelable(mBestTopLine, 0);
		dest.writeParcelable(mBestRightLine, 0);
		dest.writeParcelable(mBestBottomLine, 0);
		dest.writeParcelable(mP1, 0);
		dest.writeParcelable(mP2, 0);
		dest.writeParcelable(mP3, 0);
		dest.writeParcelable(mP4, 0);
		dest.writeByte((byte) (mIsQuadValid ? 1 : 0));
		dest.writeDouble(mMeasuredAspectRatio);

	}

	public int getImageWidth() {
		return mImageWidth;
	}
	public int getImageHeight() {
		return mImageHeight;
	}
	public Rect getTargetRect() {
		return mTargetRect;
	}
	public List<HoughLine> getLeftLines() {
		return mLeftLines;
	}
	public List<HoughLine> getTopLines() {
		return mTopLines;
	}

	public List<HoughLine> getRightLines() {
		return mRightLines;
	}

	public List<HoughLine> getBottomLines() {
		return mBottomLines;
	}

	public HoughLine getLeftLine() {
		return mBestLeftLine;
	}

	public HoughLine getTopLine() {
		return mBestTopLine;
	}

	public HoughLine getRightLine() {
		return mBestRightLine;
	}

	public HoughLine getBottomLine() {
		return mBestBottomLine;
	}

	/**
	 * A null output gets a new 4-element array, and a shorter array throws. Each corner found is
	 * returned as a new PointF, so callers cannot change the stored corners; missing corners
	 * become null.
	 */
	public PointF[] getCorners(PointF[] output) {
		if (output == null) output = new PointF[4];
		if (output.length < 4) throw new IllegalArgumentException("output.length < 4");
		output[0] = Float.isNaN(mP1.x)? null : new PointF(mP1.x, mP1.y);
		output[1] = Float.isNaN(mP2.x) ? null : new PointF(mP2.x, mP2.y);
		output[2] = Float.isNaN(mP3.x) ? null : new PointF(mP3.x, mP3.y);
		output[3] = Float.isNaN(mP4.x) ? null : new PointF(mP4.x, mP4.y);
		return output;
	}

	public boolean hasAllCorners() {
		boolean isQuad = true;
		// Only the x coordinate is tested, so a corner counts as missing when its x is NaN.
		isQuad &= !Float.isNaN(mP1.x);
		isQuad &= !Float.isNaN(mP2.x);
		isQuad &= !Float.isNaN(mP3.x);
		isQuad &= !Float.isNaN(mP4.x);
		return isQuad;
	}

	public boolean isQuadValid() {
		return mIsQuadValid;
	}

	public double getMeasuredAspectRatio() {
		return mMeasuredAspectRatio;
	}

	/**
	 * Relative error of the measured ratio: for measured 1.5 and real 1.6, |1 - 1.5/1.6| = 0.0625.
	 */
	public double getDifferenceAspectRatio(double realAspectRatio) {
		if (mMeasuredAspectRatio > 0) {
			return Math.abs( 1 - mMeasuredAspectRatio / realAspectRatio );
		} else {
			// A measured ratio of zero or less gives infinity, which compares larger than any
			// finite difference.
			return Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Builds a new HoughRect with a new Rect, new corner points and each line passed through
	 * HoughLine.clone, keeping the order of the line lists.
	 */
	@Override
	protected HoughRect clone() {
		HoughRect r = new HoughRect();
		r.mImageWidth = mImageWidth;
		r.mImageHeight = mImageHeight;
		r.mTargetRect = new Rect(mTargetRect);
		r.mBestLeftLine = cloneLine(mBestLeftLine);
		r.mBestTopLine = cloneLine(mBestTopLine);
		r.mBestRightLine = cloneLine(mBestRightLine);
		r.mBestBottomLine = cloneLine(mBestBottomLine);
		cloneLines(mLeftLines, r.mLeftLines);
		cloneLines(mTopLines, r.mTopLines);
		cloneLines(mRightLines, r.mRightLines);
		cloneLines(mBottomLines, r.mBottomLines);
		r.mP1 = clonePoint(mP1);
		r.mP2 = clonePoint(mP2);
		r.mP3 = clonePoint(mP3);
		r.mP4 = clonePoint(mP4);
		r.mIsQuadValid = mIsQuadValid;
		r.mMeasuredAspectRatio = mMeasuredAspectRatio;
		return r;
	}

	private static HoughLine cloneLine(HoughLine line) {
		return line != null ? line.clone() : null;
	}

	/**
	 * Appends to dst without clearing it, so dst needs to start empty, as it does in clone; null
	 * entries stay null.
	 */
	private static void cloneLines(List<HoughLine> src, List<HoughLine> dst) {
		for(HoughLine line : src) {
			dst.add(cloneLine(line));
		}
	}

	/**
	 * NaN coordinates are copied as they are, so a missing corner stays missing in the copy.
	 */
	private static PointF clonePoint(PointF p) {
		return p != null ? new PointF(p.x, p.y) : null;
	}

}
