/*
 * Parcelable result for a read cheque front: the cleaned band bitmap, the parsed line, OCR text
 * and confidence, character data, both validations, and the attempt number. The private
 * constructor reads the fields in the same order writeToParcel writes them, so the two must change
 * together. The four time slots are not written to the parcel, so a copy read back has all four at
 * zero.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.quatelio.cmc7.CMC7;

public class ChequeFrontResult extends ChequeBaseResult {
    public static final int TIME_PROCESSING = 0;
    public static final int TIME_CMC7 = 1;
    public static final int TIME_IO = 2;
    public static final int TIME_VALIDATING = 3;

    public final Bitmap cmc7Image;
    public final CMC7 cmc7;
    public final ChequeImageValidatation validation;
    public final CMC7Validation cmc7validation;
    public final String text;
    public final int cmc7Confidence;
    public final CharData[] characters;
    public final CharData[] validCharacters;
    /**
     * The zero-based number of the attempt that produced this result, not a count of retries.
     */
    public final int retries;

    private long[] mTime = new long[4];

    public static final Parcelable.Creator<ChequeFrontResult> CREATOR = new Parcelable.Creator<ChequeFrontResult>() {
        @Override
        public ChequeFrontResult createFromParcel(Parcel in) {
            return new ChequeFrontResult(in);
        }

        @Override
        public ChequeFrontResult[] newArray(int size) {
            return new ChequeFrontResult[size];
        }
    };

    private ChequeFrontResult(Parcel parcel) {
        super(parcel);
        cmc7Image = parcel.readParcelable(getClass().getClassLoader());
        validation = parcel.readParcelable(getClass().getClassLoader());
        cmc7validation = parcel.readParcelable(getClass().getClassLoader());
        cmc7 = (CMC7) parcel.readSerializable();
        text = parcel.readString();
        cmc7Confidence = parcel.readInt();
        characters = parcel.createTypedArray(CharData.CREATOR);
        validCharacters = parcel.createTypedArray(CharData.CREATOR);
        retries = parcel.readInt();
    }

    ChequeFrontResult(String id, OutputImages images, PointF[] points, Bitmap cmc7Image, OCRResult ocrResult, ChequeImageValidatation validation, CMC7Validation cmc7validation) {
        super(id, images, points);
        this.cmc7Image = cmc7Image;
        this.validation = validation;
        this.cmc7validation = cmc7validation;
        // A null ocrResult, as when the line is ignored, leaves the text and character fields null
        // and the numbers at 0.
        this.cmc7 = ocrResult != null ? ocrResult.cmc7 : null;
        this.text = ocrResult != null ? ocrResult.text : null;
        this.cmc7Confidence = ocrResult != null ? ocrResult.confidence : 0;
        this.characters = ocrResult != null ? ocrResult.characters : null;
        this.validCharacters = ocrResult != null ? ocrResult.validCharacters : null;
        this.retries = ocrResult != null ? ocrResult.ocrIndex : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(cmc7Image, flags);
        dest.writeParcelable(validation, flags);
        dest.writeParcelable(cmc7validation, flags);
        dest.writeSerializable(cmc7);
        dest.writeString(text);
        dest.writeInt(cmc7Confidence);
        dest.writeTypedArray(characters, flags);
        dest.writeTypedArray(validCharacters, flags);
        dest.writeInt(retries);
    }

    /**
     * After release, mTime is null, so getTime and getTimes must not be called again.
     */
    @Override
    public void release() {
        releaseOutputImages();
        mTime = null;
    }

    void setTime(int type, long time) {
        mTime[type] = time;
    }

    /**
     * Needs at least four values, in slot order.
     */
    void setTimes(long... times) {
        setTime(TIME_PROCESSING, times[0]);
        setTime(TIME_CMC7, times[1]);
        setTime(TIME_IO, times[2]);
        setTime(TIME_VALIDATING, times[3]);
    }

    void setTimes(long rect, long cmc7, long io, long validation) {
        setTime(TIME_PROCESSING, rect);
        setTime(TIME_CMC7, cmc7);
        setTime(TIME_IO, io);
        setTime(TIME_VALIDATING, validation);
    }

    public long getTime(int type) {
        return mTime[type];
    }

    public long[] getTimes() {
        return mTime;
    }

    /**
     * The validating time is left out of the total.
     */
    public long getTotalTime() {
        return mTime[TIME_PROCESSING] + mTime[TIME_CMC7] + mTime[TIME_IO];
    }

    public ChequeImageValidatation getValidation() {
        return validation;
    }
}
