package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;

public class CHANGEPRICE {

    @Expose
    private String UNIT;
    /**
     * Object rather than a number type: Gson stores JSON numbers as Double and quoted values as
     * String. Check the type before casting.
     */
    @Expose
    private Object VALUE;

    /**
     * 
     * @return
     *     The VALUE
     */
    public Object getVALUE() {
        return VALUE;
    }

    /**
     * 
     * @param VALUE
     *     The VALUE
     */
    public void setVALUE(Object VALUE) {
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
