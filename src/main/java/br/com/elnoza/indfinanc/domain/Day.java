/*
 * One quote row as Gson maps it from upper-case JSON keys. Only close is parsed as a double, so a
 * missing CLOSE leaves 0.0. The other figures stay strings.
 */
package br.com.elnoza.indfinanc.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Day implements Serializable {
    @SerializedName("OPEN")
    public String open;

    @SerializedName("HIGH")
    public String high;

    @SerializedName("CLOSE")
    public double close;

    @SerializedName("LOW")
    public String low;

    @SerializedName("TIME")
    public String time;

    @SerializedName("VOLUME")
    public String volume;

    @SerializedName("TRADES")
    public String trades;

    @SerializedName("DATE")
    public String date;
}
