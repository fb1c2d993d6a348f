/*
 * Holds one stock-market day-trading snapshot read from JSON by Gson: seven nested point and
 * change objects plus raw date and time strings. Each nested field is matched to its upper-snake
 * JSON key through @SerializedName, while DATE and TIME use their field names as keys. Nothing is
 * computed or checked here, and any key absent from the payload leaves its field null. STOCKMARKET
 * reaches this object through its DAY_TRADING field.
 */
package br.com.elnoza.integrador.indexes.obj.indices;

import br.com.elnoza.integrador.indexes.obj.moedas.CURRENTCHANGE;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DAYTRADING {

    /**
     * CURRENT_CHANGE uses the currency package's CURRENTCHANGE class, so a change to that class
     * alters both stock and currency parsing.
     */
    @Expose
    @SerializedName("CURRENT_CHANGE")
    private CURRENTCHANGE CURRENTCHANGE;
    /**
     * Field and type share the name CHANGEPOINTS; inside this class that name in an expression
     * means the field, and in a declaration means the type.
     */
    @Expose
    @SerializedName("CHANGE_POINTS")
    private CHANGEPOINTS CHANGEPOINTS;
    @Expose
    @SerializedName("OPEN_POINTS")
    private OPENPOINTS OPENPOINTS;
    @Expose
    @SerializedName("CURRENT_POINTS")
    private CURRENTPOINTS CURRENTPOINTS;
    @Expose
    @SerializedName("MINIMUM_POINTS")
    private MINIMUMPOINTS MINIMUMPOINTS;
    @Expose
    @SerializedName("MAXIMUM_POINTS")
    private MAXIMUMPOINTS MAXIMUMPOINTS;
    @Expose
    @SerializedName("CLOSE_POINTS")
    private CLOSEPOINTS CLOSEPOINTS;
    /**
     * Date and time stay as the strings received; no format is parsed or checked here, so callers
     * must parse them themselves.
     */
    @Expose
    private String DATE;
    @Expose
    private String TIME;

    /**
     * 
     * @return
     *     The CURRENTCHANGE
     */
    public CURRENTCHANGE getCURRENTCHANGE() {
        // Returns null when the payload had no CURRENT_CHANGE key, so callers need to check before
        // reading into it.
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
     *     The CHANGEPOINTS
     */
    public CHANGEPOINTS getCHANGEPOINTS() {
        return CHANGEPOINTS;
    }

    /**
     * 
     * @param CHANGEPOINTS
     *     The CHANGE_POINTS
     */
    public void setCHANGEPOINTS(CHANGEPOINTS CHANGEPOINTS) {
        this.CHANGEPOINTS = CHANGEPOINTS;
    }

    /**
     * 
     * @return
     *     The OPENPOINTS
     */
    public OPENPOINTS getOPENPOINTS() {
        return OPENPOINTS;
    }

    /**
     * 
     * @param OPENPOINTS
     *     The OPEN_POINTS
     */
    public void setOPENPOINTS(OPENPOINTS OPENPOINTS) {
        this.OPENPOINTS = OPENPOINTS;
    }

    /**
     * 
     * @return
     *     The CURRENTPOINTS
     */
    public CURRENTPOINTS getCURRENTPOINTS() {
        return CURRENTPOINTS;
    }

    /**
     * 
     * @param CURRENTPOINTS
     *     The CURRENT_POINTS
     */
    public void setCURRENTPOINTS(CURRENTPOINTS CURRENTPOINTS) {
        this.CURRENTPOINTS = CURRENTPOINTS;
    }

    /**
     * 
     * @return
     *     The MINIMUMPOINTS
     */
    public MINIMUMPOINTS getMINIMUMPOINTS() {
        return MINIMUMPOINTS;
    }

    /**
     * 
     * @param MINIMUMPOINTS
     *     The MINIMUM_POINTS
     */
    public void setMINIMUMPOINTS(MINIMUMPOINTS MINIMUMPOINTS) {
        this.MINIMUMPOINTS = MINIMUMPOINTS;
    }

    /**
     * 
     * @return
     *     The MAXIMUMPOINTS
     */
    public MAXIMUMPOINTS getMAXIMUMPOINTS() {
        return MAXIMUMPOINTS;
    }

    /**
     * 
     * @param MAXIMUMPOINTS
     *     The MAXIMUM_POINTS
     */
    public void setMAXIMUMPOINTS(MAXIMUMPOINTS MAXIMUMPOINTS) {
        this.MAXIMUMPOINTS = MAXIMUMPOINTS;
    }

    /**
     * 
     * @return
     *     The CLOSEPOINTS
     */
    public CLOSEPOINTS getCLOSEPOINTS() {
        return CLOSEPOINTS;
    }

    /**
     * 
     * @param CLOSEPOINTS
     *     The CLOSE_POINTS
     */
    public void setCLOSEPOINTS(CLOSEPOINTS CLOSEPOINTS) {
        // Setters store the reference as given, null included, without copying the nested object.
        this.CLOSEPOINTS = CLOSEPOINTS;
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
