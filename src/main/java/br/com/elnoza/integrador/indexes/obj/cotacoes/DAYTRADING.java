/*
 * Gson model of a share's trading snapshot. @SerializedName maps each underscored JSON key onto a
 * field; the unannotated fields VOLUME, BETA, DATE and TIME need JSON keys spelled exactly like
 * their names. Every field carries @Expose, so none is skipped even when Gson is built with
 * excludeFieldsWithoutExposeAnnotation. Accessors only read and write the fields, with no checks
 * or conversions.
 */
package br.com.elnoza.integrador.indexes.obj.cotacoes;

import br.com.elnoza.integrador.indexes.obj.moedas.CHANGEPRICE;
import br.com.elnoza.integrador.indexes.obj.moedas.CURRENTCHANGE;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DAYTRADING {

    /**
     * Nested object type from this package; like every object field here, it stays null when the
     * JSON lacks the key.
     */
    @SerializedName("CURRENT_PRICE")
    @Expose
    private CURRENTPRICE CURRENTPRICE;
    /**
     * CURRENTCHANGE and CHANGEPRICE are types imported from the moedas package rather than defined
     * alongside this class.
     */
    @SerializedName("CURRENT_CHANGE")
    @Expose
    private CURRENTCHANGE CURRENTCHANGE;
    @SerializedName("CHANGE_PRICE")
    @Expose
    private CHANGEPRICE CHANGEPRICE;
    /**
     * OPENING_PRICE, MINIMUM_PRICE and MAXIMUM_PRICE each map to their own nested type from this
     * package.
     */
    @SerializedName("OPENING_PRICE")
    @Expose
    private OPENINGPRICE OPENINGPRICE;
    @SerializedName("MINIMUM_PRICE")
    @Expose
    private MINIMUMPRICE MINIMUMPRICE;
    @SerializedName("MAXIMUM_PRICE")
    @Expose
    private MAXIMUMPRICE MAXIMUMPRICE;
    @Expose
    private VOLUME VOLUME;
    /**
     * The JSON value is an array of WEEKSINDEX52 objects. The initializer means an absent key
     * leaves an empty list, not null.
     */
    @SerializedName("WEEKS_INDEX_52")
    @Expose
    private List<WEEKSINDEX52> WEEKSINDEX52 = new ArrayList<WEEKSINDEX52>();
    /**
     * BETA, DATE and TIME are kept as raw strings; nothing here parses them into numbers or dates.
     */
    @Expose
    private String BETA;
    @Expose
    private String DATE;
    @Expose
    private String TIME;

    /**
     * 
     * @return
     *     The CURRENTPRICE
     */
    public CURRENTPRICE getCURRENTPRICE() {
        return CURRENTPRICE;
    }

    /**
     * 
     * @param CURRENTPRICE
     *     The CURRENT_PRICE
     */
    public void setCURRENTPRICE(CURRENTPRICE CURRENTPRICE) {
        this.CURRENTPRICE = CURRENTPRICE;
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
     *     The OPENINGPRICE
     */
    public OPENINGPRICE getOPENINGPRICE() {
        return OPENINGPRICE;
    }

    /**
     * 
     * @param OPENINGPRICE
     *     The OPENING_PRICE
     */
    public void setOPENINGPRICE(OPENINGPRICE OPENINGPRICE) {
        this.OPENINGPRICE = OPENINGPRICE;
    }

    /**
     * 
     * @return
     *     The MINIMUMPRICE
     */
    public MINIMUMPRICE getMINIMUMPRICE() {
        return MINIMUMPRICE;
    }

    /**
     * 
     * @param MINIMUMPRICE
     *     The MINIMUM_PRICE
     */
    public void setMINIMUMPRICE(MINIMUMPRICE MINIMUMPRICE) {
        this.MINIMUMPRICE = MINIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The MAXIMUMPRICE
     */
    public MAXIMUMPRICE getMAXIMUMPRICE() {
        return MAXIMUMPRICE;
    }

    /**
     * 
     * @param MAXIMUMPRICE
     *     The MAXIMUM_PRICE
     */
    public void setMAXIMUMPRICE(MAXIMUMPRICE MAXIMUMPRICE) {
        this.MAXIMUMPRICE = MAXIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The VOLUME
     */
    public VOLUME getVOLUME() {
        return VOLUME;
    }

    /**
     * 
     * @param VOLUME
     *     The VOLUME
     */
    public void setVOLUME(VOLUME VOLUME) {
        this.VOLUME = VOLUME;
    }

    /**
     * 
     * @return
     *     The WEEKSINDEX52
     */
    public List<WEEKSINDEX52> getWEEKSINDEX52() {
        // Returns the list held by this object, so changes made through it alter this snapshot.
        return WEEKSINDEX52;
    }

    /**
     * 
     * @param WEEKSINDEX52
     *     The WEEKS_INDEX_52
     */
    public void setWEEKSINDEX52(List<WEEKSINDEX52> WEEKSINDEX52) {
        // Stores the given reference as is, so passing null makes the getter return null.
        this.WEEKSINDEX52 = WEEKSINDEX52;
    }

    /**
     * 
     * @return
     *     The BETA
     */
    public String getBETA() {
        return BETA;
    }

    /**
     * 
     * @param BETA
     *     The BETA
     */
    public void setBETA(String BETA) {
        this.BETA = BETA;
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
