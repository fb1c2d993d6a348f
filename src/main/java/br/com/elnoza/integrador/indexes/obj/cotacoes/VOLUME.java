/*
 * Gson model for the nested volume object of a DAYTRADING snapshot. It maps the JSON keys
 * TRADING_SHARES, TRADING_NUMBER and TOTAL_TRADING onto three nested object fields of matching
 * types. The accessors only read and write these fields.
 */
package br.com.elnoza.integrador.indexes.obj.cotacoes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VOLUME {

    /**
     * Each field stays null when its key is missing, so callers must check before reading the
     * nested values.
     */
    @SerializedName("TRADING_SHARES")
    @Expose
    private TRADINGSHARES TRADINGSHARES;
    @SerializedName("TRADING_NUMBER")
    @Expose
    private TRADINGNUMBER TRADINGNUMBER;
    @SerializedName("TOTAL_TRADING")
    @Expose
    private TOTALTRADING TOTALTRADING;

    /**
     * 
     * @return
     *     The TRADINGSHARES
     */
    public TRADINGSHARES getTRADINGSHARES() {
        return TRADINGSHARES;
    }

    /**
     * 
     * @param TRADINGSHARES
     *     The TRADING_SHARES
     */
    public void setTRADINGSHARES(TRADINGSHARES TRADINGSHARES) {
        // Stores the object as given; passing null clears it, which the getter then returns.
        this.TRADINGSHARES = TRADINGSHARES;
    }

    /**
     * 
     * @return
     *     The TRADINGNUMBER
     */
    public TRADINGNUMBER getTRADINGNUMBER() {
        return TRADINGNUMBER;
    }

    /**
     * 
     * @param TRADINGNUMBER
     *     The TRADING_NUMBER
     */
    public void setTRADINGNUMBER(TRADINGNUMBER TRADINGNUMBER) {
        this.TRADINGNUMBER = TRADINGNUMBER;
    }

    /**
     * 
     * @return
     *     The TOTALTRADING
     */
    public TOTALTRADING getTOTALTRADING() {
        return TOTALTRADING;
    }

    /**
     * 
     * @param TOTALTRADING
     *     The TOTAL_TRADING
     */
    public void setTOTALTRADING(TOTALTRADING TOTALTRADING) {
        this.TOTALTRADING = TOTALTRADING;
    }

}
