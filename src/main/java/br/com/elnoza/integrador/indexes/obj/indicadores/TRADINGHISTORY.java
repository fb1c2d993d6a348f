package br.com.elnoza.integrador.indexes.obj.indicadores;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Each nested value object returns 0 when its VALUE is absent, so callers see an absent figure and
 * a real zero alike.
 */
public class TRADINGHISTORY {

    @Expose
    private String MONTH;
    @Expose
    @SerializedName("V_MES")
    private VMES VMES;
    @Expose
    @SerializedName("V_ANO")
    private VANO VANO;
    @Expose
    @SerializedName("V_12M")
    private V12M V12M;

    /**
     * 
     * @return
     *     The MONTH
     */
    public String getMONTH() {
        return MONTH;
    }

    /**
     * 
     * @param MONTH
     *     The MONTH
     */
    public void setMONTH(String MONTH) {
        this.MONTH = MONTH;
    }

    /**
     * 
     * @return
     *     The VMES
     */
    public VMES getVMES() {
        return VMES;
    }

    /**
     * 
     * @param VMES
     *     The V_MES
     */
    public void setVMES(VMES VMES) {
        this.VMES = VMES;
    }

    /**
     * 
     * @return
     *     The VANO
     */
    public VANO getVANO() {
        return VANO;
    }

    /**
     * 
     * @param VANO
     *     The V_ANO
     */
    public void setVANO(VANO VANO) {
        this.VANO = VANO;
    }

    /**
     * 
     * @return
     *     The V12M
     */
    public V12M getV12M() {
        return V12M;
    }

    /**
     * 
     * @param V12M
     *     The V_12M
     */
    public void setV12M(V12M V12M) {
        this.V12M = V12M;
    }

}
