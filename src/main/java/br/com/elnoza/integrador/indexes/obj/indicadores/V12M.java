package br.com.elnoza.integrador.indexes.obj.indicadores;

import com.google.gson.annotations.Expose;

public class V12M {

    @Expose
    private String UNIT;
    @Expose
    private Double VALUE;

    /**
     * 
     * @return
     *     The VALUE
     */
    public Double getVALUE() {
        // An absent or null VALUE reads as 0, so callers cannot tell it from a real zero. The
        // field itself stays null.
        return VALUE == null? 0D: VALUE;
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
