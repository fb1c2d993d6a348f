/*
 * Carries the outcome of checking one cheque's CMC7 line: the clearing code, the city it maps to,
 * and two pass flags. FebrabanCMC7Validator builds it with the package-private constructor,
 * leaving compCity null when the code is not in its table. The Parcel constructor and
 * writeToParcel must keep the same field order so that instances can cross Android component
 * boundaries.
 */
package br.com.quatelio.chequeocr2.febraban;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.quatelio.chequeocr2.CMC7Validation;

public class FebrabanCMC7Validation implements CMC7Validation {

    private static final long serialVersionUID = 3951397010787570717L;

    /**
     * Android rebuilds Parcelable objects through a public static field that must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<FebrabanCMC7Validation> CREATOR = new Parcelable.Creator<FebrabanCMC7Validation>() {
        @Override
        public FebrabanCMC7Validation createFromParcel(Parcel in) {
            return new FebrabanCMC7Validation(in);
        }

        @Override
        public FebrabanCMC7Validation[] newArray(int size) {
            return new FebrabanCMC7Validation[size];
        }
    };

    public final String compNumber;
    public final String compCity;

    public final boolean isCompValid;
    public final boolean isAccountValid;

    FebrabanCMC7Validation(String compNumber, String compCity, boolean isCompValid, boolean isAccountValid) {
        this.compNumber = compNumber;
        this.compCity = compCity;
        this.isCompValid = isCompValid;
        this.isAccountValid = isAccountValid;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, with each boolean
     * stored as one byte where any nonzero value means true.
     */
    FebrabanCMC7Validation(Parcel parcel) {
        compNumber = parcel.readString();
        compCity = parcel.readString();
        isCompValid = parcel.readByte() != 0;
        isAccountValid = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(compNumber);
        dest.writeString(compCity);
        dest.writeByte(isCompValid ? (byte) 0x1 : 0x0);
        dest.writeByte(isAccountValid ? (byte) 0x1 : 0x0);
    }

    /**
     * The check passes only if the clearing code was found and the account check digit matched.
     */
    @Override
    public boolean isValid() {
        return isCompValid && isAccountValid;
    }

}
