package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;

public class PRICEBUY {

    @Expose
    private String UNIT;
    /**
     * Primitive, so an absent key leaves 0.0. setVALUE(null) throws NullPointerException while
     * unboxing the Double argument.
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
