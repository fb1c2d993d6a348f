/*
 * Binds the root JSON object whose STOCK_MARKETS array is read into a list of STOCKMARKET entries,
 * each with a symbol, name, description and DAY_TRADING snapshot.
 */
package br.com.elnoza.integrador.indexes.obj.indices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StockMarkets {

    @Expose
    @SerializedName("STOCK_MARKETS")
    private List<STOCKMARKET> STOCKMARKETS = new ArrayList<STOCKMARKET>();

    /**
     * 
     * @return
     *     The STOCKMARKETS
     */
    public List<STOCKMARKET> getSTOCKMARKETS() {
        return STOCKMARKETS;
    }

    /**
     * 
     * @param STOCKMARKETS
     *     The STOCK_MARKETS
     */
    public void setSTOCKMARKETS(List<STOCKMARKET> STOCKMARKETS) {
        this.STOCKMARKETS = STOCKMARKETS;
    }

}
