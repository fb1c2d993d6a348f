/*
 * Binds a JSON object whose INDEXES array holds this package's INDEX entries, each with a
 * description, numeric symbol and DAY list.
 */
package br.com.elnoza.integrador.indexes.obj.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Indexes {

    @Expose
    private List<INDEX> INDEXES = new ArrayList<INDEX>();

    /**
     * 
     * @return
     *     The INDEXES
     */
    public List<INDEX> getINDEXES() {
        // Returns the live list, so edits made through it change this object.
        return INDEXES;
    }

    /**
     * 
     * @param INDEXES
     *     The INDEXES
     */
    public void setINDEXES(List<INDEX> INDEXES) {
        this.INDEXES = INDEXES;
    }

}
