/*
 * Holds one currency day-trading snapshot parsed from JSON: buy and sale prices, current change,
 * price change, and raw date and time strings. Nested objects map to upper-snake keys through
 * @SerializedName; DATE and TIME keep their field names as keys. Missing keys leave fields null.
 */
package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DAYTRADING {

    /**
     * PRICEBUY and PRICESALE store VALUE as a primitive double, so a price with no value reads as
     * 0.0 rather than null.
     */
    @Expose
    @SerializedName("PRICE_BUY")
    private PRICEBUY PRICEBUY;
    @Expose
    @SerializedName("PRICE_SALE")
    private PRICESALE PRICESALE;
    /**
     * This is the same CURRENTCHANGE type that the stock-market DAYTRADING imports from this
     * package.
     */
    @Expose
    @SerializedName("CURRENT_CHANGE")
    private CURRENTCHANGE CURRENTCHANGE;
    /**
     * CHANGEPRICE keeps VALUE as Object, so callers must check its runtime type before using it as
     * a number.
     */
    @Expose
    @SerializedName("CHANGE_PRICE")
    private CHANGEPRICE CHANGEPRICE;
    @Expose
    private String DATE;
    @Expose
    private String TIME;

    /**
     * 
     * @return
     *     The PRICEBUY
     */
    public PRICEBUY getPRICEBUY() {
        // Null if the payload lacked PRICE_BUY; the 0.0 default applies only inside an existing
        // PRICEBUY.
        return PRICEBUY;
    }

    /**
     * 
     * @param PRICEBUY
     *     The PRICE_BUY
     */
    public void setPRICEBUY(PRICEBUY PRICEBUY) {
        this.PRICEBUY = PRICEBUY;
    }

    /**
     * 
     * @return
     *     The PRICESALE
     */
    public PRICESALE getPRICESALE() {
        return PRICESALE;
    }

    /**
     * 
     * @param PRICESALE
     *     The PRICE_SALE
     */
    public void setPRICESALE(PRICESALE PRICESALE) {
        this.PRICESALE = PRICESALE;
    }

    /**
     * 
     * @return
     *     The CURRENTCHANGE
     */
    public CURRENTCHANGE getCURRENTCHANGE() {
        return CURRENTCHANGE;
    }

    /**
     * 
     * @param CURRENTCHANGE
     *     The CURRENT_CHANGE
     */
    public void setCURRENTCHANGE(CURRENTCHANGE CURRENTCHANGE) {
        this.CURRENTCHANGE = CURRENTCHANGE;
    }

    /**
     * 
     * @return
     *     The CHANGEPRICE
     */
    public CHANGEPRICE getCHANGEPRICE() {
        return CHANGEPRICE;
    }

    /**
     * 
     * @param CHANGEPRICE
     *     The CHANGE_PRICE
     */
    public void setCHANGEPRICE(CHANGEPRICE CHANGEPRICE) {
        this.CHANGEPRICE = CHANGEPRICE;
    }

    /**
     * 
     * @return
     *     The DATE
     */
    public String getDATE() {
        return DATE;
    }

    /**
     * 
     * @param DATE
     *     The DATE
     */
    public void setDATE(String DATE) {
        this.DATE = DATE;
    }

    /**
     * 
     * @return
     *     The TIME
     */
    public String getTIME() {
        return TIME;
    }

    /**
     * 
     * @param TIME
     *     The TIME
     */
    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

}
