/*
 * Parcelable record of one recognized character with its bounding RectF and confidence, plus a
 * helper that summarizes the confidences of an array.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CharData implements Parcelable {
	public static final Creator<CharData> CREATOR = new Creator<CharData>() {
		@Override
		public CharData createFromParcel(final Parcel in) {
			return new CharData(in);
		}

		@Override
		public CharData[] newArray(final int size) {
			return new CharData[size];
		}
	};
	public final char character;
	public final RectF location;
	public final float confidence;

	public CharData(final char character, final RectF location, final float confidence) {
		this.character = character;
		this.location = location;
		this.confidence = confidence;
	}

	private CharData(final Parcel in) {
		// Fields are read in the order writeToParcel writes them: character as an int, then
		// location, then confidence.
		this.character = (char) in.readInt();
		this.location = in.readParcelable(this.getClass().getClassLoader());
		this.confidence = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.character);
		dest.writeParcelable(this.location, flags);
		dest.writeFloat(this.confidence);
	}

	@Override
	public String toString() {
		// Gives only the character, so joining CharData values yields the read text.
		return String.valueOf(this.character);
	}

	/**
	 * Returns {average, population standard deviation, min, max}; for example, 0.5 and 0.9 give
	 * 0.7, 0.2, 0.5, 0.9. A null array gives all zeros, while an empty one divides 0 by 0 and
	 * gives a NaN average and deviation.
	 */
	public static float[] confidences(final CharData[] charData) {
		float[] result;

		if (charData != null) {
			float min = Float.MAX_VALUE;
			float max = Float.MIN_VALUE;
			float average = 0.0f;
			float stdDev = 0.0f;

			for (int i = 0; i < charData.length; i++) {
				average += charData[i].confidence;
				min = Math.min(min, charData[i].confidence);
				max = Math.max(max, charData[i].confidence);
			}

			average = average / charData.length;

			for (int i = 0; i < charData.length; i++) {
				stdDev += Math.pow(charData[i].confidence - average, 2.0);
			}

			stdDev = (float) Math.sqrt(stdDev / charData.length);

			result = new float[]{average, stdDev, min, max};
		} else {
			result = new float[]{0, 0, 0, 0};
		}

		return result;
	}
}
