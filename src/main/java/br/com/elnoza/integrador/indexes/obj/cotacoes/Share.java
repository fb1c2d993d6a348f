package br.com.elnoza.integrador.indexes.obj.cotacoes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one share in the quotes response.
 */
public class Share {

    @Expose
    private String SYMBOL;
    @Expose
    private String NAME;
    @Expose
    private String TYPE;
    @Expose
    private String INDUSTRY;
    @Expose
    private String ABSTRACT;
    /**
     * The nested trading data comes from the key "DAY_TRADING" and is null when the key is absent.
     */
    @SerializedName("DAY_TRADING")
    @Expose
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
     *     The TYPE
     */
    public String getTYPE() {
        return TYPE;
    }

    /**
     * 
     * @param TYPE
     *     The TYPE
     */
    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }

    /**
     * 
     * @return
     *     The INDUSTRY
     */
    public String getINDUSTRY() {
        return INDUSTRY;
    }

    /**
     * 
     * @param INDUSTRY
     *     The INDUSTRY
     */
    public void setINDUSTRY(String INDUSTRY) {
        this.INDUSTRY = INDUSTRY;
    }

    /**
     * 
     * @return
     *     The ABSTRACT
     */
    public String getABSTRACT() {
        return ABSTRACT;
    }

    /**
     * 
     * @param ABSTRACT
     *     The ABSTRACT
     */
    public void setABSTRACT(String ABSTRACT) {
        this.ABSTRACT = ABSTRACT;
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
