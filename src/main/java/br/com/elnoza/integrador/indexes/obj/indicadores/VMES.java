package br.com.elnoza.integrador.indexes.obj.indicadores;

import com.google.gson.annotations.Expose;

public class VMES {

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
        // Getter never returns null: an absent VALUE reads as 0, the same as a genuine zero
        // figure.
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
