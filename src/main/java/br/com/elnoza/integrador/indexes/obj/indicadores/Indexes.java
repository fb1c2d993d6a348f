/*
 * Binds a JSON object whose INDEXES array holds INDEX entries; INDEX here resolves to this
 * package's type, not the graphics type of the same name.
 */
package br.com.elnoza.integrador.indexes.obj.indicadores;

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
