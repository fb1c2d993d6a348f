/*
 * Holds the per-image measurements and pass flags that FebrabanImageValidator.validateImage
 * produces: size, dark-pixel fraction, four border widths, four corner darkness values and skew.
 * The validator sets the package-private fields directly after using the empty constructor, and
 * callers read them through the getters. The object can be carried through a Parcel as well.
 * isValid combines the five flags, and log prints each measurement beside its flag.
 */
package br.com.quatelio.chequeocr2.febraban;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.quatelio.chequeocr2.ChequeImageValidatation;

import java.util.Locale;

public class FebrabanImageValidation implements ChequeImageValidatation {

    private static final long serialVersionUID = 2554111711579416667L;

    public static final Parcelable.Creator<FebrabanImageValidation> CREATOR = new Parcelable.Creator<FebrabanImageValidation>() {
        @Override
        public FebrabanImageValidation createFromParcel(Parcel in) {
            return new FebrabanImageValidation(in);
        }

        @Override
        public FebrabanImageValidation[] newArray(int size) {
            return new FebrabanImageValidation[size];
        }
    };

    Point mSize;
    float mDarkness;
    /**
     * Four border widths in pixels; the validator's Java path fills them in the order left, top,
     * right, bottom.
     */
    int[] mBorders;
    /**
     * Dark-pixel fraction of each corner square, ordered top-left, top-right, bottom-right,
     * bottom-left.
     */
    float[] mCornerFolds;
    double mSkew;
    boolean mIsSizeValid;
    boolean mIsDarknessValid;
    boolean mIsBorderValid;
    boolean mIsCornerValid;
    boolean mIsSkewValid;

    /**
     * Leaves every field unset; the validator in this package fills them before the object is
     * used.
     */
    FebrabanImageValidation() {
    }

    /**
     * The arrays are allocated with four elements before reading because readIntArray and
     * readFloatArray fill an existing array and require the written length to match, so every
     * writer must supply exactly four elements.
     */
    FebrabanImageValidation(Parcel parcel) {
        mBorders = new int[4];
        mCornerFolds = new float[4];

        mSize = new Point(parcel.readInt(), parcel.readInt());
        mDarkness = parcel.readFloat();
        parcel.readIntArray(mBorders);
        parcel.readFloatArray(mCornerFolds);
        mSkew = parcel.readDouble();

        mIsSizeValid = parcel.readByte() != 0;
        mIsDarknessValid = parcel.readByte() != 0;
        mIsBorderValid = parcel.readByte() != 0;
        mIsCornerValid = parcel.readByte() != 0;
        mIsSkewValid = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor; mSize and both
     * arrays must already be set, because they are dereferenced directly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSize.x);
        dest.writeInt(mSize.y);
        dest.writeFloat(mDarkness);
        dest.writeIntArray(mBorders);
        dest.writeFloatArray(mCornerFolds);
        dest.writeDouble(mSkew);

        dest.writeByte(mIsSizeValid ? (byte) 0x1 : 0x0);
        dest.writeByte(mIsDarknessValid ? (byte) 0x1 : 0x0);
        dest.writeByte(mIsBorderValid ? (byte) 0x1 : 0x0);
        dest.writeByte(mIsCornerValid ? (byte) 0x1 : 0x0);
        dest.writeByte(mIsSkewValid ? (byte) 0x1 : 0x0);
    }

    /**
     * The image passes only when all five checks passed; one failure is enough to reject it.
     */
    @Override
    public boolean isValid() {
        return mIsSizeValid && mIsBorderValid && mIsCornerValid && mIsDarknessValid && mIsSkewValid;
    }

    public Point getSize() {
        return mSize;
    }

    public float getDarkness() {
        return mDarkness;
    }

    @Override
    public int[] getBorders() {
        // Returns the stored array itself, so a caller that changes its elements also changes this
        // result.
        return mBorders;
    }

    public float[] getCornerFolds() {
        return mCornerFolds;
    }

    public double getSkew() {
        return mSkew;
    }

    public boolean isSizeValid() {
        return mIsSizeValid;
    }

    public boolean isDarknessValid() {
        return mIsDarknessValid;
    }

    @Override
    public boolean isBorderValid() {
        return mIsBorderValid;
    }

    public boolean isCornerValid() {
        return mIsCornerValid;
    }

    @Override
    public boolean isSkewValid() {
        return mIsSkewValid;
    }

    /**
     * Each measurement is formatted with Locale.US so decimal points stay stable; darkness is
     * shown as a percentage, so a value of 0.123 prints as 12.3%.
     */
    public void log(String tag) {
        String size = String.format(Locale.US, "%d x %d px", mSize.x, mSize.y);
        String darkness = String.format(Locale.US, "%.1f%%", mDarkness * 100);
        String borders = String.format(Locale.US, "%d | %d | %d | %d px", mBorders[0], mBorders[1], mBorders[2], mBorders[3]);
        String folds = String.format(Locale.US, "%f | %f | %f | %f", mCornerFolds[0], mCornerFolds[1], mCornerFolds[2], mCornerFolds[3]);
        String skew = String.format(Locale.US, "%.2f deg", mSkew);

        logItem(tag, "Size", size, mIsSizeValid);
        logItem(tag, "Darkness", darkness, mIsDarknessValid);
        logItem(tag, "Borders", borders, mIsBorderValid);
        logItem(tag, "Folds", folds, mIsCornerValid);
        logItem(tag, "Skew", skew, mIsSkewValid);
    }

    /**
     * Writes one info line in the form "name: value | ok" or "name: value | failed".
     */
    private void logItem(String tag, String name, Object value, boolean isValid) {
        String s = isValid ? "ok" : "failed";
        Log.i(tag, String.format(Locale.US, "%s: %s | %s", name, value.toString(), s));
    }
}
