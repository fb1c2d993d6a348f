/*
 * Gson wrapper for a JSON object whose "Shares" key holds an array of Share entries; the list
 * starts empty, so a missing key yields an empty list.
 */
package br.com.elnoza.integrador.indexes.obj.cotacoes;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Shares {

    @Expose
    private List<Share> Shares = new ArrayList<Share>();

    /**
     * 
     * @return
     *     The Shares
     */
    public List<Share> getShares() {
        return Shares;
    }

    /**
     * 
     * @param Shares
     *     The Shares
     */
    public void setShares(List<Share> Shares) {
        this.Shares = Shares;
    }

}
