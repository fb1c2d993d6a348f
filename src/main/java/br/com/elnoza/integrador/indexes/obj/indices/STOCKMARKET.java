package br.com.elnoza.integrador.indexes.obj.indices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class STOCKMARKET {

    /**
     * SYMBOL is a String here, while graphics INDEX holds SYMBOL as an Integer. Values do not move
     * between the two without conversion.
     */
    @Expose
    private String SYMBOL;
    @Expose
    private String NAME;
    /**
     * Typed as Object, so Gson fills it with whatever JSON shape arrives: a string, a number as
     * Double, a map or a list. Check the type before casting.
     */
    @Expose
    private Object DESCRIPTION;
    @Expose
    @SerializedName("DAY_TRADING")
    private DAYTRADING DAYTRADING;

    /**
     * 
     * @return
     *     The SYMBOL
     */
    public String getSYMBOL() {
        return SYMBOL;
    }

    /**
     * 
     * @param SYMBOL
     *     The SYMBOL
     */
    public void setSYMBOL(String SYMBOL) {
        this.SYMBOL = SYMBOL;
    }

    /**
     * 
     * @return
     *     The NAME
     */
    public String getNAME() {
        return NAME;
    }

    /**
     * 
     * @param NAME
     *     The NAME
     */
    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    /**
     * 
     * @return
     *     The DESCRIPTION
     */
    public Object getDESCRIPTION() {
        return DESCRIPTION;
    }

    /**
     * 
     * @param DESCRIPTION
     *     The DESCRIPTION
     */
    public void setDESCRIPTION(Object DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    /**
     * 
     * @return
     *     The DAYTRADING
     */
    public DAYTRADING getDAYTRADING() {
        return DAYTRADING;
    }

    /**
     * 
     * @param DAYTRADING
     *     The DAY_TRADING
     */
    public void setDAYTRADING(DAYTRADING DAYTRADING) {
        this.DAYTRADING = DAYTRADING;
    }

}
