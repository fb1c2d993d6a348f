/*
 * Snapshot of a symbol's trading day as Gson maps it. Date and time are strings. Each price or
 * points figure (opening, minimum, maximum, current, change, buy and sale) is a CustomKeyValue
 * pair of value and unit, and any figure absent from the JSON stays null.
 */
package br.com.elnoza.indfinanc.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DayTrading implements Serializable {
    @SerializedName("DATE")
    public String date;

    @SerializedName("TIME")
    public String time;

    @SerializedName("OPENING_PRICE")
    public CustomKeyValue openingPrice;

    @SerializedName("CHANGE_PRICE")
    public CustomKeyValue changePrice;

    @SerializedName("MINIMUM_PRICE")
    public CustomKeyValue minimumPrice;

    @SerializedName("CLOSE_POINTS")
    public CustomKeyValue closePoints;

    @SerializedName("MAXIMUM_PRICE")
    public CustomKeyValue maximumPrice;

    @SerializedName("CURRENT_PRICE")
    public CustomKeyValue currentPrice;

    @SerializedName("MINIMUM_POINTS")
    public CustomKeyValue minimumPoints;

    @SerializedName("OPEN_POINTS")
    public CustomKeyValue openPoints;

    @SerializedName("CHANGE_POINTS")
    public CustomKeyValue changePoints;

    @SerializedName("PRICE_BUY")
    public CustomKeyValue priceBuy;

    @SerializedName("MAXIMUM_POINTS")
    public CustomKeyValue maximumPoints;

    @SerializedName("PRICE_SALE")
    public CustomKeyValue priceSale;

    @SerializedName("CURRENT_CHANGE")
    public CustomKeyValue currentChange;

    @SerializedName("CURRENT_POINTS")
    public CustomKeyValue currentPoints;

    /**
     * Filled from the VALUES key, while CustomObject fills its Day list from DAY. The same row
     * type therefore arrives under two different JSON names.
     */
    @SerializedName("VALUES")
    public List<Day> days;

}
