/*
 * Binds the root JSON object whose CURRENCIES array is read, by field name, into a list of
 * CURRENCy entries.
 */
package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Currencies {

    @Expose
    private List<CURRENCy> CURRENCIES = new ArrayList<CURRENCy>();

    /**
     * 
     * @return
     *     The CURRENCIES
     */
    public List<CURRENCy> getCURRENCIES() {
        return CURRENCIES;
    }

    /**
     * 
     * @param CURRENCIES
     *     The CURRENCIES
     */
    public void setCURRENCIES(List<CURRENCy> CURRENCIES) {
        this.CURRENCIES = CURRENCIES;
    }

}
