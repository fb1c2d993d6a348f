/*
 * Result of reading a cheque back: id, images and points come from ChequeBaseResult, plus the
 * image validation and per-phase times indexed by TIME_PROCESSING, TIME_IO and TIME_VALIDATING.
 * Only the base data and the validation are written to a Parcel; the times are not, so an
 * unparcelled result reports zero for every phase.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class ChequeBackResult extends ChequeBaseResult {
    public static final int TIME_PROCESSING = 0;
    public static final int TIME_IO = 1;
    public static final int TIME_VALIDATING = 2;
    public static final Creator<ChequeBackResult> CREATOR = new Creator<ChequeBackResult>() {
        @Override
        public ChequeBackResult createFromParcel(final Parcel in) {
            return new ChequeBackResult(in);
        }

        @Override
        public ChequeBackResult[] newArray(final int size) {
            return new ChequeBackResult[size];
        }
    };

    public final ChequeImageValidatation validation;

    private long[] mTime;

    private ChequeBackResult(Parcel in) {
        super(in);
        validation = in.readParcelable(getClass().getClassLoader());
        // Four slots are allocated, but only indices 0 to 2 are set and summed.
        mTime = new long[4];
    }

    ChequeBackResult(String id, OutputImages images, PointF[] points, ChequeImageValidatation validation) {
        super(id, images, points);
        this.validation = validation;
        mTime = new long[4];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(validation, flags);
    }

    @Override
    public void release() {
        releaseOutputImages();
        // After release, mTime is null, so getTime, setTime and getTotalTime throw
        // NullPointerException and getTimes returns null.
        mTime = null;
    }

    void setTime(final int index, final long time) {
        mTime[index] = time;
    }

    void setTimes(final long... time) {
        setTime(TIME_PROCESSING, time[0]);
        setTime(TIME_IO, time[1]);
        setTime(TIME_VALIDATING, time[2]);
    }

    void setTimes(final long time0, final long time1, final long time2) {
        setTime(TIME_PROCESSING, time0);
        setTime(TIME_IO, time1);
        setTime(TIME_VALIDATING, time2);
    }

    public long getTime(final int index) {
        return mTime[index];
    }

    public long[] getTimes() {
        // Returns the internal array itself, so a caller's changes alter this result's times.
        return mTime;
    }

    public long getTotalTime() {
        return mTime[TIME_PROCESSING] + mTime[TIME_IO] + mTime[TIME_VALIDATING];
    }
}
