package br.com.elnoza.integrador.indexes.obj.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class INDEX {

    @Expose
    private String DESCRIPTION;
    @Expose
    private Integer SYMBOL;
    /**
     * Starts empty, so an absent DAY key gives an empty list rather than null.
     */
    @Expose
    private List<DAY> DAY = new ArrayList<DAY>();

    /**
     * 
     * @return
     *     The SYMBOL
     */
    public Integer getSYMBOL() {
        return SYMBOL;
    }

    /**
     * 
     * @param SYMBOL
     *     The SYMBOL
     */
    public void setSYMBOL(Integer SYMBOL) {
        this.SYMBOL = SYMBOL;
    }

    /**
     * 
     * @return
     *     The DESCRIPTION
     */
    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    /**
     * 
     * @param DESCRIPTION
     *     The DESCRIPTION
     */
    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    /**
     * 
     * @return
     *     The DAY
     */
    public List<DAY> getDAY() {
        return DAY;
    }

    /**
     * 
     * @param DAY
     *     The DAY
     */
    public void setDAY(List<DAY> DAY) {
        this.DAY = DAY;
    }

}
