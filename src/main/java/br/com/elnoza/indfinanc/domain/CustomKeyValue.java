/*
 * Holds one numeric value with its unit, filled by Gson from the VALUE and UNIT JSON keys.
 */
package br.com.elnoza.indfinanc.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomKeyValue implements Serializable {
    @SerializedName("VALUE")
    public double value;

    @SerializedName("UNIT")
    public String unit;
}
