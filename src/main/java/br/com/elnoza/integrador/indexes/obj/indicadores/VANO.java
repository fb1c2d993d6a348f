package br.com.elnoza.integrador.indexes.obj.indicadores;

import com.google.gson.annotations.Expose;

public class VANO {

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
        // Null becomes 0 here only. The stored field keeps the null, and setVALUE(null) is
        // accepted as given.
        return VALUE == null ? 0D : VALUE ;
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
