/*
 * Variation figures for a symbol: a MONTH label plus monthly, yearly and twelve-month
 * value-and-unit pairs.
 */
package br.com.elnoza.indfinanc.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TradingHistory implements Serializable {
    @SerializedName("MONTH")
    public String month;

    @SerializedName("V_MES")
    public CustomKeyValue valueMonth;

    @SerializedName("V_ANO")
    public CustomKeyValue valueYear;

    @SerializedName("V_12M")
    public CustomKeyValue value12Months;
}
