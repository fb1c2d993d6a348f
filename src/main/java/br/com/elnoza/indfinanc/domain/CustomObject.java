/*
 * Gson-mapped record for one symbol from the service. It holds identifiers and a description, plus
 * nested trading history, day trading figures and a list of daily quotes. Object fields missing
 * from the JSON stay null.
 */
package br.com.elnoza.indfinanc.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CustomObject implements Serializable {
    @SerializedName("SYMBOL")
    public String symbol;

    @SerializedName("NAME")
    public String name;

    @SerializedName("CODE")
    public String code;

    @SerializedName("DESCRIPTION")
    public String description;

    @SerializedName("TRADING_HISTORY")
    public TradingHistory tradingHistory;

    @SerializedName("DAY_TRADING")
    public DayTrading dayTrading;

    @SerializedName("DAY")
    public List<Day> days;
}
