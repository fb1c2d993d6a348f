/*
 * Gson model for one element of the WEEKS_INDEX_52 array inside DAYTRADING, mapping five
 * underscored JSON keys onto nested objects. Its minimum and maximum fields use the types
 * MINIMUMPRICE_ and MAXIMUMPRICE_. These differ from the MINIMUMPRICE and MAXIMUMPRICE types in
 * DAYTRADING, even though the JSON keys MINIMUM_PRICE and MAXIMUM_PRICE are spelled the same in
 * both places.
 */
package br.com.elnoza.integrador.indexes.obj.cotacoes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WEEKSINDEX52 {

    /**
     * Same JSON key as the DAYTRADING field, but a different Java type, so objects read from the
     * two places cannot be assigned to each other.
     */
    @SerializedName("MINIMUM_PRICE")
    @Expose
    private MINIMUMPRICE_ MINIMUMPRICE;
    @SerializedName("MAXIMUM_PRICE")
    @Expose
    private MAXIMUMPRICE_ MAXIMUMPRICE;
    /**
     * BELOW_MINIMUM_PRICE and BELOW_MAXIMUM_PRICE map to their own types; like every field here,
     * they stay null when the key is absent.
     */
    @SerializedName("BELOW_MINIMUM_PRICE")
    @Expose
    private BELOWMINIMUMPRICE BELOWMINIMUMPRICE;
    @SerializedName("BELOW_MAXIMUM_PRICE")
    @Expose
    private BELOWMAXIMUMPRICE BELOWMAXIMUMPRICE;
    /**
     * The key ABOVE_OR_BELOW_AVERAGE_VOLUME has no counterpart in DAYTRADING.
     */
    @SerializedName("ABOVE_OR_BELOW_AVERAGE_VOLUME")
    @Expose
    private ABOVEORBELOWAVERAGEVOLUME ABOVEORBELOWAVERAGEVOLUME;

    /**
     * 
     * @return
     *     The MINIMUMPRICE
     */
    public MINIMUMPRICE_ getMINIMUMPRICE() {
        // Returns a MINIMUMPRICE_, not the MINIMUMPRICE type that DAYTRADING.getMINIMUMPRICE
        // returns.
        return MINIMUMPRICE;
    }

    /**
     * 
     * @param MINIMUMPRICE
     *     The MINIMUM_PRICE
     */
    public void setMINIMUMPRICE(MINIMUMPRICE_ MINIMUMPRICE) {
        this.MINIMUMPRICE = MINIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The MAXIMUMPRICE
     */
    public MAXIMUMPRICE_ getMAXIMUMPRICE() {
        return MAXIMUMPRICE;
    }

    /**
     * 
     * @param MAXIMUMPRICE
     *     The MAXIMUM_PRICE
     */
    public void setMAXIMUMPRICE(MAXIMUMPRICE_ MAXIMUMPRICE) {
        // Stores the given MAXIMUMPRICE_ reference unchanged, null included.
        this.MAXIMUMPRICE = MAXIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The BELOWMINIMUMPRICE
     */
    public BELOWMINIMUMPRICE getBELOWMINIMUMPRICE() {
        return BELOWMINIMUMPRICE;
    }

    /**
     * 
     * @param BELOWMINIMUMPRICE
     *     The BELOW_MINIMUM_PRICE
     */
    public void setBELOWMINIMUMPRICE(BELOWMINIMUMPRICE BELOWMINIMUMPRICE) {
        this.BELOWMINIMUMPRICE = BELOWMINIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The BELOWMAXIMUMPRICE
     */
    public BELOWMAXIMUMPRICE getBELOWMAXIMUMPRICE() {
        return BELOWMAXIMUMPRICE;
    }

    /**
     * 
     * @param BELOWMAXIMUMPRICE
     *     The BELOW_MAXIMUM_PRICE
     */
    public void setBELOWMAXIMUMPRICE(BELOWMAXIMUMPRICE BELOWMAXIMUMPRICE) {
        this.BELOWMAXIMUMPRICE = BELOWMAXIMUMPRICE;
    }

    /**
     * 
     * @return
     *     The ABOVEORBELOWAVERAGEVOLUME
     */
    public ABOVEORBELOWAVERAGEVOLUME getABOVEORBELOWAVERAGEVOLUME() {
        return ABOVEORBELOWAVERAGEVOLUME;
    }

    /**
     * 
     * @param ABOVEORBELOWAVERAGEVOLUME
     *     The ABOVE_OR_BELOW_AVERAGE_VOLUME
     */
    public void setABOVEORBELOWAVERAGEVOLUME(ABOVEORBELOWAVERAGEVOLUME ABOVEORBELOWAVERAGEVOLUME) {
        this.ABOVEORBELOWAVERAGEVOLUME = ABOVEORBELOWAVERAGEVOLUME;
    }

}
