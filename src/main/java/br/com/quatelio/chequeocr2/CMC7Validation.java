/*
 * Result of validating a CMC7 reading, both Serializable and Parcelable.
 */
package br.com.quatelio.chequeocr2;

import android.os.Parcelable;

import java.io.Serializable;

public interface CMC7Validation extends Serializable, Parcelable
{
	boolean isValid();
}
