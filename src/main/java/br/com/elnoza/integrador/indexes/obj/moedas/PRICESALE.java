package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;

public class PRICESALE {

    @Expose
    private String UNIT;
    /**
     * A primitive double cannot hold null. An absent key reads as 0.0, and passing null to
     * setVALUE fails on unboxing.
     */
    @Expose
    private double VALUE;

    /**
     * 
     * @return
     *     The VALUE
     */
    public double getVALUE() {
        return VALUE;
    }

    /**
     * 
     * @param VALUE
     *     The VALUE
     */
    public void setVALUE(Double VALUE) {
        this.VALUE = VALUE;
    }

    /**
     * 
     * @return
     *     The UNIT
     */
    public String getUNIT() {
        return UNIT;
    }

    /**
     * 
     * @param UNIT
     *     The UNIT
     */
    public void setUNIT(String UNIT) {
        this.UNIT = UNIT;
    }

}
